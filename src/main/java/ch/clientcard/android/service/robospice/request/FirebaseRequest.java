/*
 * Sends the user token, the push token and the platform as given, and returns the server's status
 * and message without checking them.
 */
package ch.clientcard.android.service.robospice.request;

import ch.clientcard.android.service.robospice.RestService;
import ch.clientcard.android.service.robospice.data.FirebaseData;
import ch.clientcard.android.service.robospice.result.BaseResult;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Registers the device's push token for the user (POST /setFireBaseToken).
 */
public class FirebaseRequest extends RetrofitSpiceRequest<BaseResult, RestService> {

    /**
     * Body built by the caller.
     */
    private FirebaseData mData;

    public FirebaseRequest(FirebaseData data) {
        super(BaseResult.class, RestService.class);
        mData = data;
    }

    @Override
    public BaseResult loadDataFromNetwork() throws Exception {
        // A thrown exception is reported by RoboSpice as a failed request.
        return getService().setFireBaseToken(mData);
    }
}
