/*
 * Wraps the token in a LogoutData body when RoboSpice runs it, and returns the status and message
 * to the caller without checking them.
 */
package ch.clientcard.android.service.robospice.request;

import ch.clientcard.android.service.robospice.RestService;
import ch.clientcard.android.service.robospice.data.LogoutData;
import ch.clientcard.android.service.robospice.result.BaseResult;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Ends the user's session on the server (POST /logout).
 */
public class LogoutRequest extends RetrofitSpiceRequest<BaseResult, RestService> {

    private String mToken;

    public LogoutRequest(String token) {
        super(BaseResult.class, RestService.class);
        mToken = token;
    }

    @Override
    public BaseResult loadDataFromNetwork() throws Exception {
        // The body is built only now, on the worker thread. A network error surfaces as a failed
        // request.
        return getService().logout(new LogoutData(mToken));
    }
}
