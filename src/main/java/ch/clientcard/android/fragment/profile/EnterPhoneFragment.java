/*
 * Collects a phone number either for a new profile (registration) or for an edit of an existing
 * one, chosen by which argument key the fragment receives. The continue button copies the typed
 * text into the request data being held. When the boolean resource needPhoneVerification is false,
 * it returns the number to the calling activity as a result and finishes. Otherwise it sends a
 * register or edit request through spiceManager, and on success it stores the user locally and
 * opens VerifyPhoneFragment with the number. Taps that come too soon after the previous accepted
 * tap are ignored.
 */
package ch.clientcard.android.fragment.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.service.robospice.data.EditProfileRequestData;
import ch.clientcard.android.service.robospice.data.UpdateUserProfileRequestData;
import ch.clientcard.android.service.robospice.request.EditUserProfileFullRequest;
import ch.clientcard.android.service.robospice.request.RegisterRequest;
import ch.clientcard.android.service.robospice.result.EditUserProfileResult;
import ch.clientcard.android.service.robospice.result.RegisterResponse;
import ch.clientcard.android.utils.AsyncImageLoader;
import ch.clientcard.android.utils.DialogUtil;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class EnterPhoneFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Key for the phone number, used both in the result intent and in the bundle handed to
     * VerifyPhoneFragment.
     */
    public static final String PHONE_NUMBER = "PHONE_NUMBER";
    /**
     * Argument key for registration data; when present, the fragment runs in register mode.
     */
    public static final String USER_PROFILE = "USER_PROFILE";
    public static final String IS_VERIFIED = "IS_VERIFIED";
    /**
     * Argument key for profile-edit data; initData checks it after USER_PROFILE, so it wins if
     * both are given.
     */
    public static final String EDIT_PROFILE = "EDIT_PROFILE";

    /**
     * Time of the last accepted click, in elapsedRealtime milliseconds; starting at 0 lets the
     * first click through.
     */
    private long mLastClickTime = 0;

    private EditText mPhoneNumberText;
    private ImageView mClearTextButton;
    private TextView mContinueButton;

    private UpdateUserProfileRequestData mUserProfile;
    private EditProfileRequestData mEditUserProfile;
    /**
     * Decides which of the two data objects onClick writes to; only the object matching the given
     * argument is set, so the other stays null.
     */
    private Boolean isEdit = false;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_enter_phone;
    }

    @Override
    protected void mapViews(View rootView) {
        mPhoneNumberText = (EditText) rootView.findViewById(R.id.phoneNumber);
        mClearTextButton = (ImageView) rootView.findViewById(R.id.clearText);
        mContinueButton = (TextView) rootView.findViewById(R.id.continueButton);
        addToFocusListener(mPhoneNumberText);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(getActivity().getResources().getString(R.string.enter_phone_number));
        // The two checks are independent; with both keys present, the second overwrites the text
        // field and leaves isEdit true.
        if (getArguments() != null && getArguments().containsKey(USER_PROFILE)){
            mUserProfile = getArguments().getParcelable(USER_PROFILE);
            mPhoneNumberText.setText(mUserProfile.getPhone());
            isEdit=false;
        }
        if (getArguments() != null && getArguments().containsKey(EDIT_PROFILE)){
            mEditUserProfile = getArguments().getParcelable(EDIT_PROFILE);
            mPhoneNumberText.setText(mEditUserProfile.getPhone());
            isEdit=true;
        }
    }

    @Override
    protected void initActions() {
        mClearTextButton.setOnClickListener(this);
        mContinueButton.setOnClickListener(this);
        showSoftKeyboard(mPhoneNumberText);
    }

    @Override
    public void onClose() {
        // Hides the keyboard from whichever view holds focus before the base class closes the
        // fragment.
        hideSoftKeyboard(getFocusedView());
        super.onClose();
    }

    @Override
    public void onResumeFromBackStack() {
        showSoftKeyboard(mPhoneNumberText);
    }

    @Override
    public String getPopBakStackTag() {
        return getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        // Adding hashCode gives each instance a distinct name, while getGlobalTag is shared by
        // every instance for back-stack popping.
        return EnterPhoneFragment.class.getName() + hashCode();
    }

    public static String getGlobalTag() {
        return  EnterPhoneFragment.class.getName();
    }

    @Override
    public void onClick(View view) {
        // Debounce: with a duration of 500 ms, a tap 300 ms after the last accepted one is
        // dropped; dropped taps do not move mLastClickTime.
        if(SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration)){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (view.getId() == R.id.clearText) {
            mPhoneNumberText.getText().clear();
        }

        if (view.getId() == R.id.continueButton) {
            // The resource chooses between handing the number straight back and a server round
            // trip followed by the verification screen.
            boolean isVerify = getResources().getBoolean(R.bool.needPhoneVerification);
            if(isEdit) {
                // The text is stored before validation runs, so an empty number is written into
                // the data even when editPhone then rejects it.
                mEditUserProfile.setPhone(mPhoneNumberText.getText().toString());
                if (isVerify) {
                    editPhone();
                } else {
                    // No request is sent here; the number goes back under PHONE_NUMBER with
                    // RESULT_OK and the host activity closes.
                    Intent intent = new Intent();
                    intent.putExtra(PHONE_NUMBER, mEditUserProfile.getPhone());
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            } else {
                mUserProfile.setPhone(mPhoneNumberText.getText().toString());
                if (isVerify) {
                    register();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(PHONE_NUMBER, mUserProfile.getPhone());
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        }
    }

    private String validation(){
        // Only emptiness is checked; any non-empty text, of any format, yields an empty error
        // string.
        String phoneError = (mPhoneNumberText.getText().toString().isEmpty() ? getActivity().getResources().getString(R.string.phone_is_empty) : "");

        // An empty string stays empty, and callers treat "" as valid input.
        return phoneError.replaceFirst("\n", "");
    }

    private void register() {
        String errors = validation();
        if (!errors.isEmpty()) {
            showError(errors);
            return;
        }

        // The progress dialog is cancelled in both listener callbacks, so every finished request
        // removes it.
        DialogUtil.showProgressDialog(getFragmentManager());

        RegisterRequest request = new RegisterRequest(mUserProfile);
        hideSoftKeyboard(getFocusedView());
        // The request's own hashCode serves as the RoboSpice cache key.
        spiceManager.execute(request, request.hashCode(), -1L, new RequestListener<RegisterResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                DialogUtil.cancelProgressDialog(getFragmentManager());
                showError(spiceException.getMessage());
            }

            @Override
            public void onRequestSuccess(RegisterResponse registerResponse) {
                DialogUtil.cancelProgressDialog(getFragmentManager());
                // checkStatus decides whether the response reports success; otherwise the server's
                // message is shown as an error.
                if (checkStatus(registerResponse)) {
                    // The guard tests the avatar response, but the URL loaded is the user's
                    // profile image, preloaded with no target view.
                    if (registerResponse.getUserAvatarResponse() != null) {
                        AsyncImageLoader.getInstance(getActivity()).loadImage(registerResponse.getUser().getProfileImage(), null, null);
                    }
                    // Old data for this user id is deleted before the fresh record is saved, so
                    // the same user is not stored twice.
                    DaoServiceFactory.getInstance().getService(UserDBService.class).deleteOldUserData(registerResponse.getUser().getMId());
                    DaoServiceFactory.getInstance().getService(UserDBService.class).save(registerResponse.getUser());

                    Bundle bundle = new Bundle();
                    // The number passed on is the typed one held in mUserProfile, not a value from
                    // the response.
                    bundle.putString(PHONE_NUMBER, mUserProfile.getPhone());
                    ((BaseActivity) getActivity()).openFragment(VerifyPhoneFragment.class, true, bundle);
                } else {
                    showError(registerResponse.getMessage());
                }
            }
        });
    }

    /**
     * Mirrors register, but sends the edit request and updates the existing stored user instead of
     * replacing it.
     */
    private void editPhone() {
        String errors = validation();
        if (!errors.isEmpty()) {
            showError(errors);
            return;
        }

        DialogUtil.showProgressDialog(getFragmentManager());
        EditUserProfileFullRequest request = new EditUserProfileFullRequest(mEditUserProfile);
        hideSoftKeyboard(getFocusedView());
        spiceManager.execute(request, request.hashCode(), -1L, new RequestListener<EditUserProfileResult>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                DialogUtil.cancelProgressDialog(getFragmentManager());
                showError(spiceException.getMessage());
            }

            @Override
            public void onRequestSuccess(EditUserProfileResult editUserProfileResult) {
                DialogUtil.cancelProgressDialog(getFragmentManager());
                if (checkStatus(editUserProfileResult)) {
                    // Takes the first user stored for the current version; an empty list makes
                    // get(0) throw IndexOutOfBoundsException.
                    User user = DaoServiceFactory.getInstance().getService(UserDBService.class).readAll(mSettings.getCurrentVersion()).get(0);
                    // Phone and verified flag come from the server's response data, not from the
                    // text field.
                    user.setPhone(editUserProfileResult.getData().getPhone());
                    user.setPhoneVerified(editUserProfileResult.getData().isPhoneVerified());
                    DaoServiceFactory.getInstance().getService(UserDBService.class).save(user);
                    DaoServiceFactory.getInstance().getService(UserDBService.class).clear();
                    Bundle bundle = new Bundle();
                    bundle.putString(EnterPhoneFragment.PHONE_NUMBER, mEditUserProfile.getPhone());
                    ((BaseActivity) getActivity()).openFragment(VerifyPhoneFragment.class, true, bundle);
                } else {
                    showError(editUserProfileResult.getMessage());
                }
            }
        });
    }

}
