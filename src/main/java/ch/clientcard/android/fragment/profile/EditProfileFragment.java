/*
 * Screen for editing the signed-in user's profile: it loads the first stored user for the current
 * settings version, fills the name, surname, email, phone, birthday, gender and avatar views, and
 * sends the edited values to the server on save. initData calls updateData, which writes into the
 * views set up in mapViews, so those views must be mapped before initData runs. Email and phone
 * changes happen in separate activities whose results return through onActivityResult. Gender
 * comes back from a dialog callback, and the birthday is held in mBirthdayDate. On save, the
 * request is built from what the views currently show; a successful response is written to the
 * database, the avatar is reloaded, and onSaveSuccess posts an update event and leaves the screen.
 */
package ch.clientcard.android.fragment.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ch.clientcard.android.EditEmailActivity;
import ch.clientcard.android.PhoneVerificationActivity;
import ch.clientcard.android.R;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.dialog.GenderDialog;
import ch.clientcard.android.events.ProfileEvent;
import ch.clientcard.android.models.Gender;
import ch.clientcard.android.popup.EditPhotoPopup;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.service.robospice.data.EditProfileRequestData;
import ch.clientcard.android.service.robospice.data.UpdateUserProfileRequestData;
import ch.clientcard.android.service.robospice.request.UpdateUserProfileFullRequest;
import ch.clientcard.android.service.robospice.result.UpdateUserProfileResult;
import ch.clientcard.android.service.robospice.result.data.UpdateUserProfileData;
import ch.clientcard.android.utils.AsyncImageLoader;
import ch.clientcard.android.utils.DialogUtil;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the click listener for every tappable row and button, and as the listener for the
 * gender dialog's result; mAvatar, mAvatarImageView and mEditPhotoPopup are fields inherited from
 * EditAvatarFragment.
 */
public class EditProfileFragment extends EditAvatarFragment implements View.OnClickListener, GenderDialog.GenderDialogListener {

    private ImageView mDeleteBirthday;
    private EditText mName;
    private EditText mSurname;
    private View mEmailView;
    private ConstraintLayout mPhoneView;
    private ConstraintLayout mBirthdayView;
    private ConstraintLayout mGenderView;

    private TextView mProfileEmail;
    private TextView mPhoneText;
    private TextView mPhoneVerified;
    private TextView mBirthdayText;
    private TextView mGenderText;

    private TextView mSaveAccountButton;
    private TextView mCancelButton;

    /**
     * Holds the elapsedRealtime of the last click that clickTime accepted; starting at 0 lets the
     * first click through once the device has been up longer than the prevent duration.
     */
    private long mLastClickTime = 0;
    /**
     * A stored birthday equal to this value means no birthday and is skipped rather than parsed.
     */
    private static final String EMPTY_DATE = "0000-00-00";

    /**
     * Null means no birthday is chosen, which makes the save request send an empty birthday
     * string. It is set from the stored value or the date picker and cleared by deleteBirthday.
     */
    private Calendar mBirthdayDate = null;
    /**
     * Stays null until a stored gender or the dialog sets it, and is passed unchanged into the
     * save request.
     */
    private Gender mGender = null;

    /**
     * The user row loaded by updateData; after a successful save, updateUserDB replaces it with
     * the stored row rewritten from the server response.
     */
    private User mUser;

    @Override
    protected void initData(Bundle savedInstanceState) {
        String title = getActivity().getResources().getString(R.string.edit_profile);
        setTitle(title);

        // The popup gets this fragment as its callback target, and showSelectPhotoPopup later
        // shows it.
        mEditPhotoPopup = new EditPhotoPopup(getActivity(), this);

        // The boolean result is ignored; when no user is stored, the views keep their layout
        // defaults.
        updateData(savedInstanceState, mSettings.getCurrentVersion());
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_edit_profile;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the typed name and surname go into the saved state; every other field is rebuilt
        // from the stored user when the fragment is recreated.
        String userName = mName.getText().toString();
        String userSurname = mSurname.getText().toString();
        outState.putString("KEY_USER_NAME", userName);
        outState.putString("KEY_USER_SURNAME", userSurname);

        super.onSaveInstanceState(outState);
    }

    protected boolean updateData(Bundle savedInstanceState, long version) {
        // Reads the users for the given settings version; only the first one is edited.
        List<User> users = DaoServiceFactory.getInstance().getService(UserDBService.class).readAll(version);
        if (users.isEmpty()) {
            return false;
        }

        mUser = users.get(0);

        // Replacing null names with empty strings means the edit fields start empty and the
        // saved-state fallback in initImageEnd is never null.
        if (mUser.getFirstName() == null) {
            mUser.setFirstName("");
        }

        if (mUser.getLastName() == null) {
            mUser.setLastName("");
        }

        // initImage only starts the avatar load asynchronously, and initImageEnd fills the text
        // fields while that load runs.
        initImage();
        initImageEnd(savedInstanceState);

        return true;
    }

    private void initImage() {
        String profileImage = mUser.getProfileImage();
        if (profileImage != null && !profileImage.isEmpty()) {
            AsyncImageLoader.getInstance(getActivity()).loadAvatarImage(mUser.getProfileImage(), mAvatarImageView, new AsyncImageLoader.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onSuccess(Bitmap loadedImage) {
                    // The loaded bitmap is kept in mAvatar; a non-null mAvatar is what makes
                    // showSelectPhotoPopup offer a remove action.
                    mAvatar = Bitmap.createBitmap(loadedImage);
                }

                @Override
                public void onFailure() {
                    // On a failed load, or when there is no image URL, mAvatar is null and the
                    // view is cleared, so the popup offers no removal.
                    mAvatar = null;
                    mAvatarImageView.setImageResource(android.R.color.transparent);
                }
            });
        } else {
            mAvatar = null;
            mAvatarImageView.setImageResource(android.R.color.transparent);
        }
    }

    private void initImageEnd(Bundle savedInstanceState) {
        String userName = mUser.getFirstName();
        String userSurname = mUser.getLastName();
        // Values saved before recreation take priority over the stored user, so unsaved typing
        // survives a rotation; the stored name is used when a key is missing.
        if (savedInstanceState != null) {
            userName = savedInstanceState.getString("KEY_USER_NAME", userName);
            userSurname = savedInstanceState.getString("KEY_USER_SURNAME", userSurname);
        }

        mName.setText(userName);
        mSurname.setText(userSurname);
        mProfileEmail.setText(mUser.getEmail());

        boolean needPhoneVerification = getResources().getBoolean(R.bool.needPhoneVerification);
        // A null stored flag counts as not verified, and when the verification setting is off this
        // is always false, so the verified badge stays hidden.
        boolean isVerified = mUser.getPhoneVerified() != null && needPhoneVerification && mUser.getPhoneVerified();

        // When verification is required and the phone is unverified, the number is not shown. The
        // phone view then stays empty, and because the save request reads that view, an empty
        // phone is sent.
        if (mUser.getPhone() != null && !mUser.getPhone().isEmpty()) {
            if (needPhoneVerification && isVerified) {
                mPhoneText.setText(mUser.getPhone());
            } else if (!needPhoneVerification) {
                mPhoneText.setText(mUser.getPhone());
            }
        }

        mPhoneVerified.setVisibility(isVerified ? View.VISIBLE : View.GONE);

        String birthday = mUser.getBirthday();
        // The stored value is parsed as yyyy-MM-dd. A parse failure is only logged, which leaves
        // mBirthdayDate null and the birthday view empty.
        if (birthday != null && !birthday.equals(EMPTY_DATE)) {

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            try {
                Date date = format.parse(birthday);
                mBirthdayDate = Calendar.getInstance();
                mBirthdayDate.setTime(date);
                formatDate();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        if (mUser.getGender() != null && !mUser.getGender().isEmpty()) {
            // The stored string is upper-cased to match the enum constants, so "female" becomes
            // FEMALE; a string matching no constant makes valueOf throw IllegalArgumentException.
            // OTHER shows an empty label.
            mGender = Gender.valueOf(mUser.getGender().toUpperCase());
            switch (mGender) {
                case FEMALE:
                    mGenderText.setText(getString(R.string.female));
                    break;
                case MALE:
                    mGenderText.setText(getString(R.string.male));
                    break;
                case OTHER:
                    mGenderText.setText("");
                    break;
            }

        }
    }

    @Override
    protected void mapViews(View view) {

        // The avatar view is assigned to the field inherited from the superclass; the rest are
        // this fragment's own fields.
        mAvatarImageView = (ImageView) view.findViewById(R.id.avatarImageView);
        mName = (EditText) view.findViewById(R.id.userName);
        mSurname = (EditText) view.findViewById(R.id.surname);
        mEmailView = view.findViewById(R.id.emailContainer);
        mProfileEmail = (TextView) view.findViewById(R.id.profileEmail);
        mPhoneView = (ConstraintLayout) view.findViewById(R.id.phoneContainer);
        mPhoneText = (TextView) view.findViewById(R.id.phone);
        mPhoneVerified = (TextView) view.findViewById(R.id.phoneVerified);
        mBirthdayView = (ConstraintLayout) view.findViewById(R.id.birthdayContainer);
        mBirthdayText = (TextView) view.findViewById(R.id.birthday);
        mDeleteBirthday = (ImageView) view.findViewById(R.id.deleteBirthday);
        mGenderView = (ConstraintLayout) view.findViewById(R.id.genderContainer);
        mGenderText = (TextView) view.findViewById(R.id.gender);
        mSaveAccountButton = (TextView) view.findViewById(R.id.saveAccountButton);
        mCancelButton = (TextView) view.findViewById(R.id.cancelButton);

        addToFocusListener(mName, mSurname);
    }

    @Override
    protected void initActions() {
        mAvatarImageView.setOnClickListener(this);
        mEmailView.setOnClickListener(this);
        mPhoneView.setOnClickListener(this);
        mBirthdayView.setOnClickListener(this);
        mDeleteBirthday.setOnClickListener(this);
        mGenderView.setOnClickListener(this);
        mSaveAccountButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        // Opens the keyboard on the name field on first show; onResumeFromBackStack does the same
        // when the screen returns.
        showSoftKeyboard(mName);
    }

    @Override
    public void onClose() {
        // Hides the keyboard before the superclass closes the fragment, so it does not stay open
        // over the previous screen.
        hideSoftKeyboard(getFocusedView());
        super.onClose();
    }

    @Override
    public void onResumeFromBackStack() {
        showSoftKeyboard(mName);
    }

    @Override
    public String getPopBakStackTag() {
        // Every instance shares this class-name tag, whereas getFragmentName appends hashCode so
        // that each instance gets a distinct name.
        return getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        return EditProfileFragment.class.getName() + hashCode();
    }

    public static String getGlobalTag() {
        return EditProfileFragment.class.getName();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result leaves the email and phone views exactly as they were.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Request codes PHONE_VERIFICATION_ACTIVITY and 1235 must match the codes passed to
        // startActivityForResult in moveToEnterPhone and moveToEditEmail. Both are started through
        // the host activity, so the result arrives here only if that activity passes it on to this
        // fragment.
        if (requestCode == PhoneVerificationActivity.PHONE_VERIFICATION_ACTIVITY) {
            // The phone screen returns the number and a verification flag; a missing IS_VERIFIED
            // extra counts as false and hides the badge.
            String phone = data.getStringExtra("PHONE_NUMBER");
            mPhoneText.setText(phone);
            boolean isVerified = data.getBooleanExtra("IS_VERIFIED", false);
            mPhoneVerified.setVisibility(isVerified ? View.VISIBLE : View.GONE);
        } else if (requestCode == 1235) {
            String email = data.getStringExtra("EDIT_EMAIL");
            mProfileEmail.setText(email);
        }
    }

    // Returns true when the click comes too soon after the previous one
    private boolean clickTime() {
        // Example: with a duration resource of 500 and the last accepted click at 10000 ms, a
        // click at 10300 gives 300 < 500 and is ignored without moving mLastClickTime, so the
        // window is measured from the last accepted click.
        if ((SystemClock.elapsedRealtime() - mLastClickTime) < getContext().getResources().getInteger(R.integer.double_click_prevent_duration)) {
            return true;
        } else {
            mLastClickTime = SystemClock.elapsedRealtime();
        }
        return false;
    }


    @Override
    public void onClick(View view) {
        // Only the rows that open another screen or dialog are debounced; the avatar,
        // delete-birthday, save and cancel actions run on every click.
        switch (view.getId()) {
            case R.id.avatarImageView:
                checkPermissions();
                break;
            case R.id.emailContainer:
                if (clickTime()) {
                    return;
                }
                moveToEditEmail();
                break;
            case R.id.phoneContainer:
                if (clickTime()) {
                    return;
                }
                moveToEnterPhone();
                break;
            case R.id.birthdayContainer:
                if (clickTime()) {
                    return;
                }
                showDatePicker();
                break;
            case R.id.deleteBirthday:
                deleteBirthday();
                break;
            case R.id.genderContainer:
                if (clickTime()) {
                    return;
                }
                showGenderPicker();
                break;
            case R.id.saveAccountButton:
                saveUserProfile();
                break;
            case R.id.cancelButton:
                // Cancel goes back without sending or storing anything.
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    protected void showSelectPhotoPopup() {

        hideSoftKeyboard(getFocusedView());

        // The listener stays null when there is no avatar, so the popup gets no remove action.
        // Removing only clears mAvatar and the image view; nothing is sent until save.
        View.OnClickListener removePhoto = null;

        if (mAvatar != null) {
            removePhoto = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAvatar = null;
                    mAvatarImageView.setImageResource(android.R.color.transparent);
                }
            };
        }

        mEditPhotoPopup.show(removePhoto);
    }


    private void saveUserProfile() {

        hideSoftKeyboard(getFocusedView());
        // The progress dialog is cancelled on each outcome: request failure, rejected status, or
        // in onSaveSuccess after the avatar reload.
        DialogUtil.showProgressDialog(getFragmentManager());

        // isPhotoChanged is passed as true on every save, whether or not the avatar was touched.
        UpdateUserProfileRequestData updateUserProfileRequestData = getUpdateUserProfileRequestData(true);
        UpdateUserProfileFullRequest request = new UpdateUserProfileFullRequest(updateUserProfileRequestData);

        // The request's hash code is used as its cache key.
        spiceManager.execute(request, request.hashCode(), -1L, new RequestListener<UpdateUserProfileResult>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                DialogUtil.cancelProgressDialog(getFragmentManager());
                showError(spiceException.getMessage());
            }

            @Override
            public void onRequestSuccess(UpdateUserProfileResult updateUserProfileResult) {

                // checkStatus decides whether the server accepted the update; on rejection the
                // server's message is shown and the screen stays open for another try.
                if (!checkStatus(updateUserProfileResult)) {
                    DialogUtil.cancelProgressDialog(getFragmentManager());
                    showError(updateUserProfileResult.getMessage());
                    return;
                }

                // The server's response, not the typed values, becomes the stored user, and the
                // avatar is reloaded from the returned image URL before the screen closes.
                updateUserDB(updateUserProfileResult.getData());
                loadAvatarImage();
            }
        });
    }

    private void loadAvatarImage() {
        // mUser here has just been rewritten by updateUserDB, so the URL is the server's value.
        // Success and failure both end in onSaveSuccess, so a failed image load does not keep the
        // user on this screen.
        String profileImage = mUser.getProfileImage();
        if (profileImage != null && !profileImage.isEmpty()) {
            AsyncImageLoader.getInstance(getActivity()).loadAvatarImage(mUser.getProfileImage(), mAvatarImageView, new AsyncImageLoader.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onSuccess(Bitmap loadedImage) {
                    onSaveSuccess();
                }

                @Override
                public void onFailure() {
                    onSaveSuccess();
                }
            });
        } else {
            onSaveSuccess();
        }
    }

    private void onSaveSuccess() {
        DialogUtil.cancelProgressDialog(getFragmentManager());
        // Posting ProfileEvent.UPDATE on the default bus lets subscribers refresh the profile
        // before the back navigation removes this screen.
        EventBus.getDefault().post(ProfileEvent.UPDATE);
        getActivity().onBackPressed();
    }

    private void moveToEditEmail() {
        // Both the email and phone screens receive the token plus the email and phone currently
        // shown, but under different extra keys: USER_PROFILE here and EDIT_PROFILE for the phone
        // screen.
        EditProfileRequestData editProfileRequestData = getUserProfileEditData();
        Intent intent = new Intent(this.getActivity(), EditEmailActivity.class);
        intent.putExtra("USER_PROFILE", editProfileRequestData);
        getActivity().startActivityForResult(intent, 1235);
    }

    private void moveToEnterPhone() {
        EditProfileRequestData editProfileRequestData = getUserProfileEditData();
        Intent intent = new Intent(this.getActivity(), PhoneVerificationActivity.class);
        intent.putExtra("EDIT_PROFILE", editProfileRequestData);
        getActivity().startActivityForResult(intent, PhoneVerificationActivity.PHONE_VERIFICATION_ACTIVITY);
    }

    private void showDatePicker() {
        DatePickerDialog datePicker;
        // The picker opens on the current birthday or, when none is set, on 1 January 2000,
        // because Calendar months start at 0. A new Calendar keeps the current time of day, and
        // only year, month and day are overwritten.
        datePicker = new DatePickerDialog(getContext(),
                (view, year, monthOfYear, dayOfMonth) -> {

                    if (mBirthdayDate == null) {
                        mBirthdayDate = Calendar.getInstance();
                    }

                    mBirthdayDate.set(Calendar.YEAR, year);
                    mBirthdayDate.set(Calendar.MONTH, monthOfYear);
                    mBirthdayDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    formatDate();
                }, mBirthdayDate == null ? 2000 : mBirthdayDate.get(Calendar.YEAR), mBirthdayDate == null ? 0 : mBirthdayDate.get(Calendar.MONTH),
                mBirthdayDate == null ? 1 : mBirthdayDate.get(Calendar.DAY_OF_MONTH));


        datePicker.getDatePicker().setBackgroundColor(getResources().getColor(R.color.white));
        // The latest selectable date is now, so a future birthday cannot be picked.
        datePicker.getDatePicker().setMaxDate(new Date().getTime());

        datePicker.show();
    }

    private void formatDate() {
        if (mBirthdayDate != null) {
            // Display uses dd.MM.yyyy in the device locale, while the request builds its own
            // yyyy-MM-dd string.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            mBirthdayText.setText(simpleDateFormat.format(mBirthdayDate.getTime()));
            // The delete icon is shown only while a date is displayed; deleteBirthday hides it
            // again.
            mDeleteBirthday.setVisibility(View.VISIBLE);
        }
    }

    private void deleteBirthday() {
        // Clearing to null makes the next save send an empty birthday string.
        mBirthdayDate = null;
        mBirthdayText.setText("");
        mDeleteBirthday.setVisibility(View.GONE);
    }

    @Override
    public void onGenderDialogResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result keeps the previous mGender. The labels match those set in initImageEnd,
        // with OTHER shown as an empty label.
        if (resultCode == Activity.RESULT_OK) {
            mGender = (Gender) data.getSerializableExtra("GENDER_EXTRA");
            switch (mGender) {
                case FEMALE:
                    mGenderText.setText(getString(R.string.female));
                    break;
                case MALE:
                    mGenderText.setText(getString(R.string.male));
                    break;
                case OTHER:
                    mGenderText.setText("");
                    break;
            }
        }
    }

    private void showGenderPicker() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("FROM_ACTIVITY_TAG", false);
        // GENDER_REQUEST is the request code handed to the gender dialog. The chosen gender comes
        // back through onGenderDialogResult.
        DialogUtil.showDialogGender(bundle, this, GenderDialog.GENDER_REQUEST);
    }

    private void updateUserDB(UpdateUserProfileData updateUserProfileData) {
        // Re-reads the stored user for the current version and takes index 0, which needs a
        // non-empty list. If that slot is null, the in-memory user is reused with its id cleared.
        List<User> list = DaoServiceFactory.getInstance().getService(UserDBService.class).readAll(mSettings.getCurrentVersion());
        User user = list.get(0);
        if (user == null) {
            user = mUser;
            user.setId(null);
        }

        mUser = user;
        // Every editable field, including the phone-verified flag, is overwritten from the server
        // response before the row is saved.
        mUser.setFirstName(updateUserProfileData.getFirstName());
        mUser.setLastName(updateUserProfileData.getLastName());
        mUser.setProfileImage(updateUserProfileData.getProfileImage());
        mUser.setEmail(updateUserProfileData.getEmail());
        mUser.setPhone(updateUserProfileData.getPhone());
        mUser.setPhoneVerified(updateUserProfileData.isPhoneVerified());
        mUser.setBirthday(updateUserProfileData.getBirthday());
        mUser.setGender(updateUserProfileData.getGender());

        DaoServiceFactory.getInstance().getService(UserDBService.class).save(mUser);
        DaoServiceFactory.getInstance().getService(UserDBService.class).clear();
    }

    protected UpdateUserProfileRequestData getUpdateUserProfileRequestData(Boolean isPhotoChanged) {

        // Everything is read from what the views show, so the phone and email include any results
        // delivered through onActivityResult, and an empty view is sent as "".
        String firstName = mName.getText().toString();
        String lastName = mSurname.getText().toString();
        String phone = mPhoneText.getText().toString();
        String email = mProfileEmail.getText().toString();
        String birthday = "";

        if (mBirthdayDate != null) {
            // The request uses yyyy-MM-dd, the same pattern used to parse the stored birthday, so
            // 5 March 1990 is sent as "1990-03-05". The display format is dd.MM.yyyy, giving
            // "05.03.1990". Latin digits whatever the device locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            birthday = simpleDateFormat.format(mBirthdayDate.getTime());
        }

        // initUpdateUser, inherited from the superclass, combines these values with the photo flag
        // into the request data.
        return initUpdateUser(email, firstName, lastName, phone, birthday, mGender, isPhotoChanged);
    }

    private EditProfileRequestData getUserProfileEditData() {

        String phone = mPhoneText.getText().toString();
        String email = mProfileEmail.getText().toString();

        EditProfileRequestData editProfileRequestData = new EditProfileRequestData();
        // getToken supplies the token that the email and phone screens receive alongside the shown
        // contact values.
        editProfileRequestData.setToken(getToken());
        editProfileRequestData.setEmail(email);
        editProfileRequestData.setPhone(phone);

        return editProfileRequestData;
    }

}
