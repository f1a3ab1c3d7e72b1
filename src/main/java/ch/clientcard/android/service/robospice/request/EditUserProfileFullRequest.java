/*
 * Wraps one profile-edit call as a RoboSpice request: the constructor stores the payload, and
 * loadDataFromNetwork, run by the spice service, passes it to RestService.editUserProfile and
 * returns the parsed EditUserProfileResult as received.
 */
package ch.clientcard.android.service.robospice.request;

import ch.clientcard.android.service.robospice.RestService;
import ch.clientcard.android.service.robospice.data.EditProfileRequestData;
import ch.clientcard.android.service.robospice.result.BaseResult;
import ch.clientcard.android.service.robospice.result.EditUserProfileResult;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class EditUserProfileFullRequest extends RetrofitSpiceRequest<EditUserProfileResult, RestService> {

    private EditProfileRequestData mEditUserProfileRequestData;

    public EditUserProfileFullRequest(EditProfileRequestData editUserProfileRequestData) {
        super(EditUserProfileResult.class, RestService.class);
        mEditUserProfileRequestData = editUserProfileRequestData;
    }

    /**
     * Returns true only for a non-null result whose status is exactly 200; null or any other code,
     * such as 201, gives false.
     */
    protected boolean checkStatus(BaseResult baseResult) {

        return baseResult != null && baseResult.getStatus() == 200;
    }

    @Override
    public EditUserProfileResult loadDataFromNetwork() throws Exception {

        return getService().editUserProfile(mEditUserProfileRequestData);

    }

}
