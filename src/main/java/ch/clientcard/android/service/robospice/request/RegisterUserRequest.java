/*
 * Posts the registration body as given and returns the answer, whose data holds the new token when
 * registration succeeds. Checking the status and keeping the token are left to the caller.
 */
package ch.clientcard.android.service.robospice.request;

import ch.clientcard.android.service.robospice.RestService;
import ch.clientcard.android.service.robospice.data.RegisterRequestData;
import ch.clientcard.android.service.robospice.result.LoginResponse;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Creates the account (POST /Register); the answer carries the new user's token.
 */
public class RegisterUserRequest extends RetrofitSpiceRequest<LoginResponse, RestService> {

    /**
     * Built by the caller with email, password, its confirmation, company, installation id and
     * locale.
     */
    private RegisterRequestData mData;

    public RegisterUserRequest(RegisterRequestData data) {
        super(LoginResponse.class, RestService.class);
        mData = data;
    }

    @Override
    public LoginResponse loadDataFromNetwork() throws Exception {
        // A thrown exception is reported by RoboSpice as a failed request.
        return getService().register(mData);
    }
}
