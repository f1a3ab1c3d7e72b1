/*
 * Turns a profile-update call into a RegisterResponse for the registration flow.
 * loadDataFromNetwork sends the stored UpdateUserProfileRequestData through
 * RestService.updateUserProfile and checks the reply with checkStatus. On failure it returns a 400
 * response that carries the server message. On success it copies the returned profile into a new
 * User attached to the response.
 */
package ch.clientcard.android.service.robospice.request;

import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.service.robospice.RestService;
import ch.clientcard.android.service.robospice.data.UpdateUserProfileRequestData;
import ch.clientcard.android.service.robospice.result.BaseResult;
import ch.clientcard.android.service.robospice.result.RegisterResponse;
import ch.clientcard.android.service.robospice.result.UpdateUserProfileResult;
import ch.clientcard.android.service.robospice.result.data.UpdateUserProfileData;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class RegisterRequest extends RetrofitSpiceRequest<RegisterResponse, RestService> {

    private UpdateUserProfileRequestData mUpdateUserProfileRequestData;

    public RegisterRequest(
            UpdateUserProfileRequestData updateUserProfileRequestData
    ) {
        super(RegisterResponse.class, RestService.class);
        mUpdateUserProfileRequestData = updateUserProfileRequestData;
    }

    protected boolean checkStatus(BaseResult baseResult) {

        return baseResult != null && baseResult.getStatus() == 200;
    }

    @Override
    public RegisterResponse loadDataFromNetwork() throws Exception {
        RegisterResponse registerResponse = new RegisterResponse();

        // Status starts at 200 and changes to 400 only when the check fails, so callers can branch
        // on this field alone.
        registerResponse.setStatus(200);
        UpdateUserProfileResult result = getService().updateUserProfile(mUpdateUserProfileRequestData);
        if (!checkStatus(result)) {
            registerResponse.setStatus(400);
            // A null reply also fails the check; the response then keeps status 400 with no
            // message.
            if (result != null) {
                registerResponse.setMessage(result.getMessage());
            }
            return registerResponse;
        }
        User user = new User();
        registerResponse.setUser(user);
        UpdateUserProfileData data = result.getData();
        user.setMId(data.getId());
        user.setFirstName(data.getFirstName());
        user.setLastName(data.getLastName());
        user.setProfileImage(data.getProfileImage());
        user.setEmail(data.getEmail());
        user.setPhone(data.getPhone());
        user.setPhoneVerified(data.isPhoneVerified());
        user.setBirthday(data.getBirthday());
        user.setGender(data.getGender());
        user.setPoints(data.getPoints());
        // The JSON flags arrive as boxed Booleans that may be null; both fall back to false so the
        // User never gets null, e.g. a missing sendPush field yields false.
        user.setSendPush(data.getSendPush() == null?false:data.getSendPush());
        user.setRewardBanner(data.getRewardBanner() != null? data.getRewardBanner(): false);

        return registerResponse;
    }

}
