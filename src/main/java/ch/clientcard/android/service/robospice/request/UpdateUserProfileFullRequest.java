package ch.clientcard.android.service.robospice.request;

import ch.clientcard.android.service.robospice.RestService;
import ch.clientcard.android.service.robospice.data.UpdateUserProfileRequestData;
import ch.clientcard.android.service.robospice.result.UpdateUserProfileResult;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Saves the whole profile (POST /SetProfile) and hands back the server's result unchanged; the
 * caller checks the status.
 */
public class UpdateUserProfileFullRequest extends RetrofitSpiceRequest<UpdateUserProfileResult, RestService> {

    private UpdateUserProfileRequestData mData;

    public UpdateUserProfileFullRequest(UpdateUserProfileRequestData data) {
        super(UpdateUserProfileResult.class, RestService.class);
        mData = data;
    }

    @Override
    public UpdateUserProfileResult loadDataFromNetwork() throws Exception {
        // mData is read when the request runs, so changes made to it after the request is built
        // but before it runs are sent too.
        return getService().updateUserProfile(mData);
    }
}
