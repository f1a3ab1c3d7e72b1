/*
 * Drives the profile form shown during sign-up, then registers the user. Arguments or saved state
 * supply the email and token, and the user fills in name, surname, birthday, gender and avatar. A
 * verified phone number arrives back from PhoneVerificationActivity. The create button validates
 * the form and sends a RegisterRequest through spiceManager. On success the token and user record
 * are stored locally, the push token is sent, and the app restarts at SplashActivity. Birthday and
 * gender live only in fields until getUpdateUserProfileRequestData turns the form into request
 * data, both for registration and for the phone screen.
 */
package ch.clientcard.android.fragment.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ch.clientcard.android.PhoneVerificationActivity;
import ch.clientcard.android.R;
import ch.clientcard.android.SplashActivity;
import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.dialog.GenderDialog;
import ch.clientcard.android.fragment.WebViewFragment;
import ch.clientcard.android.models.Gender;
import ch.clientcard.android.popup.EditPhotoPopup;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.service.robospice.data.FirebaseData;
import ch.clientcard.android.service.robospice.data.UpdateUserProfileRequestData;
import ch.clientcard.android.service.robospice.request.FirebaseRequest;
import ch.clientcard.android.service.robospice.request.RegisterRequest;
import ch.clientcard.android.service.robospice.result.BaseResult;
import ch.clientcard.android.service.robospice.result.RegisterResponse;
import ch.clientcard.android.utils.AsyncImageLoader;
import ch.clientcard.android.utils.Constants;
import ch.clientcard.android.utils.DialogUtil;

import com.google.firebase.iid.FirebaseInstanceId;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CreateProfileFragment extends EditAvatarFragment implements View.OnClickListener, GenderDialog.GenderDialogListener {

    /**
     * These keys serve both the fragment arguments and the saved-state bundle; the two name keys
     * are read only from saved state.
     */
    public static final String KEY_EMAIL = "KEY_EMAIL";
    public static final String KEY_TOKEN = "KEY_TOKEN";
    public static final String KEY_USER_NAME = "KEY_USER_NAME";
    public static final String KEY_USER_SURNAME = "KEY_USER_SURNAME";

    private String mEmail;
    private String mToken;
    /**
     * Starts at 0, so the first guarded click passes unless the device booted within the prevent
     * duration.
     */
    private long mLastClickTime = 0;

    protected EditText mNameEditText;
    protected EditText mSurnameEditText;
    protected TextView mEmailText;
    protected TextView mPhoneText;
    protected ConstraintLayout mPhoneView;
    protected TextView mPhoneVerified;
    protected ConstraintLayout mBirthdayView;
    protected TextView mBirthdayText;
    protected ImageView mDeleteBirthday;
    private View mCreateAccountButton;
    protected ConstraintLayout mGenderView;
    protected TextView mGenderText;
    /**
     * Null means no birthday is chosen; the server then gets an empty string and the picker opens
     * at its default date.
     */
    private Calendar birthdayDate = null;
    /**
     * Stays null until the gender dialog returns RESULT_OK.
     */
    private Gender gender = null;

    @Override
    protected void initData(Bundle savedInstanceState) {

        setTitle(getString(R.string.create_profile_title));

        mEditPhotoPopup = new EditPhotoPopup(getActivity(), this);

        // getArguments must not be null; a missing key becomes an empty string.
        mEmail = getArguments().getString(KEY_EMAIL, "");
        mToken = getArguments().getString(KEY_TOKEN, "");

        String userName = "";
        String surname = "";
        // Saved state wins over the arguments. The name fields come only from saved state, so a
        // fresh start shows them empty.
        if (savedInstanceState != null) {
            mEmail = savedInstanceState.getString(KEY_EMAIL, mEmail);
            mToken = savedInstanceState.getString(KEY_TOKEN, mToken);
            userName = savedInstanceState.getString(KEY_USER_NAME, "");
            surname = savedInstanceState.getString(KEY_USER_SURNAME, "");
        }

        // These views are dereferenced here, so mapViews must already have bound them.
        mEmailText.setText(mEmail);
        mNameEditText.setText(userName);
        mSurnameEditText.setText(surname);

        // mAvatar belongs to the avatar base class; without a bitmap the image view is cleared to
        // transparent.
        if (mAvatar == null) {
            mAvatarImageView.setImageResource(android.R.color.transparent);
        } else {
            mAvatarImageView.setImageBitmap(mAvatar);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        final String name = mNameEditText.getText().toString();
        final String surname = mSurnameEditText.getText().toString();

        outState.putString(KEY_EMAIL, mEmail);
        outState.putString(KEY_TOKEN, mToken);
        outState.putString(KEY_USER_NAME, name);
        outState.putString(KEY_USER_SURNAME, surname);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void mapViews(final View rootView) {

        mNameEditText = (EditText) rootView.findViewById(R.id.userName);
        mSurnameEditText = (EditText) rootView.findViewById(R.id.surname);
        mEmailText = (TextView) rootView.findViewById(R.id.profileEmail);
        mCreateAccountButton = rootView.findViewById(R.id.createAccountBtn);
        mAvatarImageView = (ImageView) rootView.findViewById(R.id.avatarImageView);
        mPhoneView = (ConstraintLayout) rootView.findViewById(R.id.phoneContainer);
        mPhoneText = (TextView) rootView.findViewById(R.id.phone);
        mPhoneVerified = (TextView) rootView.findViewById(R.id.phoneVerified);
        mBirthdayView = (ConstraintLayout) rootView.findViewById(R.id.birthdayContainer);
        mBirthdayText = (TextView) rootView.findViewById(R.id.birthday);
        mDeleteBirthday = (ImageView) rootView.findViewById(R.id.deleteBirthday);
        mGenderView = (ConstraintLayout) rootView.findViewById(R.id.genderContainer);
        mGenderText = (TextView) rootView.findViewById(R.id.gender);

        addToFocusListener(mNameEditText, mSurnameEditText);
    }

    @Override
    protected void initActions() {
        mCreateAccountButton.setOnClickListener(this);
        mAvatarImageView.setOnClickListener(this);
        mPhoneView.setOnClickListener(this);
        mBirthdayView.setOnClickListener(this);
        mDeleteBirthday.setOnClickListener(this);
        mGenderView.setOnClickListener(this);
        // The name field takes focus and the keyboard on entry, and again on return from the back
        // stack.
        showSoftKeyboard(mNameEditText);
    }

    @Override
    public void onClose() {
        hideSoftKeyboard(getFocusedView());

        super.onClose();
    }

    @Override
    public void onResumeFromBackStack() {
        showSoftKeyboard(mNameEditText);
    }

    @Override
    public String getPopBakStackTag() {
        // Every instance shares this back-stack tag, while getFragmentName appends hashCode so
        // each instance gets its own name.
        return CreateProfileFragment.getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        return CreateProfileFragment.getGlobalTag() + hashCode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so data is read only after RESULT_OK.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // A missing IS_VERIFIED extra counts as not verified, which hides the verified label.
        if (requestCode == PhoneVerificationActivity.PHONE_VERIFICATION_ACTIVITY) {
            String phoneNumber = data.getStringExtra("PHONE_NUMBER");
            mPhoneText.setText(phoneNumber);
            boolean isVerified = data.getBooleanExtra("IS_VERIFIED", false);
            mPhoneVerified.setVisibility(isVerified ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_create_profile;
    }

    public static String getGlobalTag() {
        return CreateProfileFragment.class.getName();
    }

    private void register() {
        // An empty string means every enabled check passed.
        final String error = validation();
        if (!error.isEmpty()) {
            showError(error);
            return;
        }

        DialogUtil.showProgressDialog(getFragmentManager());

        // true marks the request data as a registration, unlike the phone screen, which gets
        // false.
        final UpdateUserProfileRequestData updateUserProfileRequestData = getUpdateUserProfileRequestData(true);
        final RegisterRequest request = new RegisterRequest(updateUserProfileRequestData);

        // The progress dialog stays up until one of the listener callbacks cancels it.
        hideSoftKeyboard(getFocusedView());
        spiceManager.execute(request, request.hashCode(), -1L, new RequestListener<RegisterResponse>() {

            @Override
            public void onRequestFailure(final SpiceException spiceException) {
                // A transport failure closes the progress dialog and shows the exception message
                // as is.
                DialogUtil.cancelProgressDialog(getFragmentManager());
                CreateProfileFragment.this.showError(spiceException.getMessage());
            }

            @Override
            public void onRequestSuccess(final RegisterResponse response) {
                CreateProfileFragment.this.onSuccess(response);
            }
        });

    }

    private void moveToEnterPhone() {
        // The token is written to settings before the verification screen opens, and it is written
        // again on registration success.
        mSettings.setUserToken(mToken);
        mSettings.save();
        final UpdateUserProfileRequestData updateUserProfileRequestData = getUpdateUserProfileRequestData(false);
        final Intent intent = new Intent(getActivity(), PhoneVerificationActivity.class);
        intent.putExtra("USER_PROFILE", updateUserProfileRequestData);
        // The result returns through onActivityResult under the same request code.
        getActivity().startActivityForResult(intent, PhoneVerificationActivity.PHONE_VERIFICATION_ACTIVITY);
    }

    /**
     * The progress dialog closes first, so the user is never left behind it whether the server
     * accepts or rejects the request.
     */
    private void onSuccess(final RegisterResponse response) {
        DialogUtil.cancelProgressDialog(getFragmentManager());

        if (!checkStatus(response)) {
            showError(response.getMessage());
            return;
        }

        // The token must be in settings before setFirebaseToken, which reads it back from
        // mSettings.
        mSettings.setUserToken(mToken);
        mSettings.save();
        mSettings.setShowIntro(true);
        mSettings.setLastPush("");

        if (response.getUserAvatarResponse() != null) {
            // Only warms the image loader's cache for the returned profile image; no view is
            // given.
            AsyncImageLoader.getInstance(getActivity()).loadImage(response.getUser().getProfileImage(), null, null);
        }
        // Old data stored for this user id is deleted before the fresh user record is saved.
        DaoServiceFactory.getInstance().getService(UserDBService.class).deleteOldUserData(response.getUser().getMId());
        DaoServiceFactory.getInstance().getService(UserDBService.class).save(response.getUser());
        setFirebaseToken();

        // Registration ends by restarting at SplashActivity and finishing the host activity, so
        // back does not return to the form.
        Intent splashActivity = new Intent(getActivity(), SplashActivity.class);
        getActivity().startActivity(splashActivity);
        getActivity().finish();
    }

    protected UpdateUserProfileRequestData getUpdateUserProfileRequestData(Boolean isRegistration) {
        final String name = mNameEditText.getText().toString();
        final String surname = mSurnameEditText.getText().toString();
        // The phone comes from the label, so it is empty unless the verification screen returned a
        // number.
        final String phone = mPhoneText.getText().toString();
        // When no birthday was picked, the server gets an empty string. Otherwise it is sent as
        // yyyy-MM-dd in Latin digits, for example 2000-01-01.
        String sBirthdayDate = "";
        if (birthdayDate != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            sBirthdayDate = format.format(birthdayDate.getTime());
        }
        return initUpdateUser(mEmailText.getText().toString(), name, surname, phone, sBirthdayDate, gender, isRegistration);
    }

    /**
     * Builds one error text from the checks the resource flags enable, with the name check and the
     * phone check switched separately.
     */
    private String validation() {
        StringBuilder stringBuilder = new StringBuilder();
        if (getResources().getBoolean(R.bool.isOptionName)) {
            if (mNameEditText.getText().toString().isEmpty()) {
                stringBuilder.append(getActivity().getResources().getString(R.string.first_name_is_empty));
                // Only the first-name message is followed by " \n"; the other messages are
                // appended directly.
                stringBuilder.append(" \n");
            }
            if (mSurnameEditText.getText().toString().isEmpty()) {
                stringBuilder.append(getActivity().getResources().getString(R.string.last_name_is_empty));
            }
        }
        if (getResources().getBoolean(R.bool.isOptionPhone)) {
            if (mPhoneText.getText().toString().isEmpty()) {
                stringBuilder.append(getActivity().getResources().getString(R.string.phone_is_empty));

            }
        }
        // replaceFirst strips the only newline the builder can hold. For example "A \nB" for both
        // names missing becomes "A B", and only the surname missing gives just "B".
        return stringBuilder.toString().replaceFirst("\n", "");
    }

    /**
     * The host activity must be a BaseActivity, because the cast below fails otherwise.
     */
    private void openWeb(String title, String url) {
        Bundle map = new Bundle();
        map.putString("TITLE_KEY", title);
        map.putString("URL_KEY", url);

        ((BaseActivity) getActivity()).openFragment(WebViewFragment.class, true, map);
    }

    @Override
    public void onClick(final View v) {
        // Every branch except birthday deletion passes through clickTime, which swallows repeated
        // taps.
        switch (v.getId()) {
            case R.id.avatarImageView:
                if (clickTime()) return;
                checkPermissions();
                break;
            case R.id.conditionsTextView:
                openWeb(getString(R.string.terms_and_conditions_title), Constants.getLocalizedUrl(
                        Constants.getBaseUrl() + getResources().getString(R.string.TermsURL_VALUE),
                        getString(R.string.CompanyIdValue),
                        getResources().getString(R.string.locale)));
                break;
            case R.id.createAccountBtn:
                if (clickTime()) return;
                register();
                break;
            case R.id.phoneContainer:
                if (clickTime()) return;
                moveToEnterPhone();
                break;
            case R.id.birthdayContainer:
                if (clickTime()) return;
                showDatePicker();
                break;
            case R.id.deleteBirthday:
                deleteBirthday();
                break;
            case R.id.genderContainer:
                if (clickTime()) return;
                showGenderPicker();
                break;
        }
    }


    /**
     * One timestamp is shared by all guarded buttons, and it moves only on accepted clicks. With a
     * duration of 1000 ms and an accepted tap at 5000, a tap at 5600 is dropped and a tap at 6100
     * passes.
     */
    private boolean clickTime() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration)) {
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }

    /**
     * With no birthday set, the picker opens at January 1, 2000, since month 0 is January.
     * Otherwise it opens at the chosen date.
     */
    private void showDatePicker() {
        DatePickerDialog dialog;
        dialog = new DatePickerDialog(getContext(),
                (datePicker, year, month, dayOfMonth) -> {
                    // The Calendar is created lazily from the current instant, so only its year,
                    // month and day are overwritten.
                    if (birthdayDate == null) {
                        birthdayDate = Calendar.getInstance();
                    }
                    birthdayDate.set(Calendar.YEAR, year);
                    birthdayDate.set(Calendar.MONTH, month);
                    birthdayDate.set(Calendar.DATE, dayOfMonth);

                    formatDate();
                }, birthdayDate == null ? 2000 : birthdayDate.get(Calendar.YEAR),
                birthdayDate == null ? 0 : birthdayDate.get(Calendar.MONTH),
                birthdayDate == null ? 1 : birthdayDate.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setBackgroundColor(getResources().getColor(R.color.white));
        // The max date is now, which rules out future birthdays.
        dialog.getDatePicker().setMaxDate((new Date()).getTime());
        dialog.show();
    }


    private void formatDate() {
        if (birthdayDate != null) {
            // The display uses day.month.year in the device locale, unlike the yyyy-MM-dd US form
            // sent to the server; for example 01.01.2000.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            mBirthdayText.setText(format.format(birthdayDate.getTime()));
            mDeleteBirthday.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onGenderDialogResult(int dialogId, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            gender = (Gender) data.getSerializableExtra("GENDER_EXTRA");
            switch (gender) {
                case MALE:
                    mGenderText.setText(getString(R.string.male));
                    break;
                case FEMALE:
                    mGenderText.setText(getString(R.string.female));
                    break;
                case OTHER:
                    // OTHER leaves the label blank but still keeps OTHER in the gender field for
                    // the request.
                    mGenderText.setText("");
                    break;
            }
        }
    }

    /**
     * Resetting to null makes the next request send an empty birthday and makes the picker reopen
     * at its default date.
     */
    private void deleteBirthday() {
        birthdayDate = null;
        mBirthdayText.setText("");
        mDeleteBirthday.setVisibility(View.GONE);
    }

    private void showGenderPicker() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("FROM_ACTIVITY_TAG", false);
        // GENDER_REQUEST is the dialog id passed back to onGenderDialogResult. The bundle flag marks
        // this as opened from a fragment, not from an activity.
        DialogUtil.showDialogGender(bundle, this, GenderDialog.GENDER_REQUEST);
    }

    @Override
    protected void showSelectPhotoPopup() {
        hideSoftKeyboard(getFocusedView());
        View.OnClickListener removeClickListener = mAvatar == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing clears both the bitmap field and the image view, so a later request has
                // no avatar.
                mAvatar = null;
                AsyncImageLoader.getInstance(CreateProfileFragment.this.getActivity()).clearImageView(mAvatarImageView);
            }
        };
        mEditPhotoPopup.show(removeClickListener);
    }

    @Override
    protected String getToken() {
        return mToken;
    }

    /**
     * Sends the push token with the stored user token and the platform string "android". The empty
     * listeners make this fire-and-forget, so a failure here does not affect the finished
     * registration.
     */
    private void setFirebaseToken() {
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        FirebaseData data = new FirebaseData(mSettings.getUserToken(), refreshedToken, "android");
        FirebaseRequest request = new FirebaseRequest(data);
        spiceManager.execute(request, request.hashCode(), -1L, new RequestListener<BaseResult>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }

            @Override
            public void onRequestSuccess(BaseResult firebaseResponse) {

            }
        });
    }
}
