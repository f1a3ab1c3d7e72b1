/*
 * Declares the server endpoints for the Retrofit 1 client: each method issues a POST to its path,
 * relative to the configured base URL, with its single argument as the request body, and returns
 * the response converted to the declared result type. Because the methods return results directly
 * instead of taking callbacks, Retrofit runs them synchronously, so they block the calling thread
 * and belong off the main thread. Paths are sent exactly as written, including their mixed case.
 */
package ch.clientcard.android.service.robospice;

import ch.clientcard.android.service.robospice.clientcard.AllDataResult;
import ch.clientcard.android.service.robospice.data.ChangePasswordRequestData;
import ch.clientcard.android.service.robospice.data.EditProfileRequestData;
import ch.clientcard.android.service.robospice.data.FirebaseData;
import ch.clientcard.android.service.robospice.data.LoginRequestData;
import ch.clientcard.android.service.robospice.data.LogoutData;
import ch.clientcard.android.service.robospice.data.NewsSeenData;
import ch.clientcard.android.service.robospice.data.RegisterRequestData;
import ch.clientcard.android.service.robospice.data.RestorePasswordData;
import ch.clientcard.android.service.robospice.data.RewardSeenData;
import ch.clientcard.android.service.robospice.data.TokenData;
import ch.clientcard.android.service.robospice.data.UpdateUserProfileRequestData;
import ch.clientcard.android.service.robospice.data.UserTokenData;
import ch.clientcard.android.service.robospice.data.ValidatePhoneCodeData;
import ch.clientcard.android.service.robospice.result.BaseResult;
import ch.clientcard.android.service.robospice.result.EditUserProfileResult;
import ch.clientcard.android.service.robospice.result.LoginResponse;
import ch.clientcard.android.service.robospice.result.SmsVerifyPhoneCodeResult;
import ch.clientcard.android.service.robospice.result.UpdateUserProfileResult;
import ch.clientcard.android.service.robospice.result.data.Feedback;

import retrofit.http.Body;
import retrofit.http.POST;

public interface RestService {

    @POST("/Login")
    LoginResponse login(@Body LoginRequestData loginRequestData);

    @POST("/Register")
    LoginResponse register(@Body RegisterRequestData registerRequestData);

    @POST("/logout")
    BaseResult logout(@Body LogoutData logoutData);

    @POST("/NewsSeen")
    BaseResult newsSeen(@Body NewsSeenData newsSeenData);

    @POST("/Forgot")
    BaseResult restorePassword(@Body RestorePasswordData restorePasswordData);

    /**
     * Same /SetProfile path as updateUserProfile; the two send different body types and parse the
     * reply into different result types.
     */
    @POST("/SetProfile")
    EditUserProfileResult editUserProfile(@Body EditProfileRequestData editProfileRequestData);

    @POST("/Feedback")
    BaseResult feedback(@Body Feedback feedback);

    @POST("/ChangePassword")
    BaseResult changePassword(@Body ChangePasswordRequestData changePasswordRequestData);

    @POST("/SetProfile")
    UpdateUserProfileResult updateUserProfile(@Body UpdateUserProfileRequestData updateUserProfileRequestData);

    @POST("/All")
    AllDataResult getAll(@Body TokenData tokenData);

    @POST("/RewardSeen")
    BaseResult rewardSeen(@Body RewardSeenData rewardSeenData);

    @POST("/setFireBaseToken")
    BaseResult setFireBaseToken(@Body FirebaseData firebaseData);

    /**
     * The result's status, message and data timeresend drive VerifyPhoneFragment's try-again
     * dialog and resend countdown.
     */
    @POST("/SendSmsVerifyPhoneCode")
    SmsVerifyPhoneCodeResult sendSmsVerifyPhoneCode(@Body UserTokenData userTokenData);

    /**
     * A reply parsed with status 400 is how VerifyPhoneFragment learns the code was rejected.
     */
    @POST("/ValidatePhoneCode")
    BaseResult validatePhoneCode(@Body ValidatePhoneCodeData validatePhoneCodeData);
}
