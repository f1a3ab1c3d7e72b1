/*
 * Shows the locally stored user's profile: email, phone with a verified badge, birthday, gender,
 * and either an avatar or initials. updateData reads the users for a version through
 * UserDBService, takes the first one and fills the views. It runs from initData, from
 * refresh(version), and when a ProfileEvent.UPDATE arrives on the main thread. The edit button
 * opens EditProfileFragment, with the same click debounce as the phone screen.
 */
package ch.clientcard.android.fragment.profile;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.events.ProfileEvent;
import ch.clientcard.android.models.Gender;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.utils.AsyncImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Birthday value meaning "no date"; it is treated like null or empty and clears the birthday
     * text.
     */
    private static final String EMPTY_DATE = "0000-00-00";
    private long mLastClickTime = 0;

    private User mUser;

    private TextView mEditAccountBtn;
    private TextView mInitialsText;
    private TextView mProfileTextView;
    private TextView mProfileEmail;
    private TextView mProfilePhone;
    private TextView mProfilePhoneVerified;
    private TextView mBirthday;
    private TextView mGender;
    private ImageView mAvatarImageView;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_profile;
    }

    @Override
    protected void mapViews(View rootView) {
        mAvatarImageView = (ImageView) rootView.findViewById(R.id.avatarImageView);
        mInitialsText = (TextView) rootView.findViewById(R.id.initialsTextView);
        mProfileTextView = (TextView) rootView.findViewById(R.id.myProfileTextView);
        mProfileEmail = (TextView) rootView.findViewById(R.id.profileEmail);
        mProfilePhone = (TextView) rootView.findViewById(R.id.phone);
        mProfilePhoneVerified = (TextView) rootView.findViewById(R.id.phoneVerified);
        mBirthday = (TextView) rootView.findViewById(R.id.birthday);
        mGender = (TextView) rootView.findViewById(R.id.gender);
        mEditAccountBtn = (TextView) rootView.findViewById(R.id.editAccountBtn);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(getActivity().getResources().getString(R.string.my_profile));
        updateData(mSettings.getCurrentVersion());
    }

    @Override
    protected void initActions() {
        mEditAccountBtn.setOnClickListener(this);
    }

    /**
     * Returns false without touching any view when no user is stored for the version, which
     * refresh passes on; otherwise it returns true.
     */
    protected boolean updateData(long version) {
        List<User> users = DaoServiceFactory.getInstance().getService(UserDBService.class).readAll(version);
        if(users.isEmpty()) {
            return false;
        }
        this.mUser = users.get(0);
        mProfileEmail.setText(mUser.getEmail());

        boolean isVerify = getResources().getBoolean(R.bool.needPhoneVerification);
        // The badge shows only when verification is required and the flag is true; a null flag
        // counts as unverified.
        boolean verifyPhone = mUser.getPhoneVerified() != null && isVerify && mUser.getPhoneVerified();
        // Under verification, an unverified phone is never written, so the view keeps whatever
        // text an earlier update left in it.
        if (mUser.getPhone() !=null && !mUser.getPhone().isEmpty()) {
            if(isVerify) {
                if (verifyPhone) {
                    mProfilePhone.setText(mUser.getPhone());
                }
            } else {
                mProfilePhone.setText(mUser.getPhone());
            }
        }

        mProfilePhoneVerified.setVisibility(verifyPhone ? View.VISIBLE : View.GONE);
        String birthday = mUser.getBirthday();
        if (birthday != null && !birthday.equals(EMPTY_DATE) && !birthday.equals("")) {
            // Reformats, for example "1990-03-07" into "07.03.1990"; on ParseException the stack
            // trace is printed and the old birthday text stays.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Date birthdayDate = sdf.parse(birthday);
                Calendar cal = Calendar.getInstance();
                cal.setTime(birthdayDate);
                String formattedDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(cal.getTime());
                mBirthday.setText(formattedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            mBirthday.setText("");
        }

        // A null or empty gender leaves the previous gender text unchanged.
        if (mUser.getGender() != null && !mUser.getGender().isEmpty()) {
            // valueOf on the upper-cased string turns "male" into MALE; a value matching no
            // constant throws IllegalArgumentException.
            Gender gender = Gender.valueOf(mUser.getGender().toUpperCase());
            switch (gender) {
                case MALE:
                    mGender.setText(getString(R.string.male));
                    break;
                case FEMALE:
                    mGender.setText(getString(R.string.female));
                    break;
                case OTHER:
                    mGender.setText("");
                    break;
            }
        }
        initImage();
        return true;
    }

    /**
     * A profile image URL takes priority. Otherwise the first letters of the first and last name
     * are used, so "Jane"/"Doe" gives "JD". With neither name, the default drawable is shown.
     */
    private void initImage() {
        if (mUser.getProfileImage() != null && !mUser.getProfileImage().isEmpty()) {
            AsyncImageLoader.getInstance(getActivity()).loadAvatarImage(mUser.getProfileImage(), mAvatarImageView);

            mAvatarImageView.setVisibility(View.VISIBLE);
            mInitialsText.setVisibility(View.GONE);
        } else {
            String text = "";
            String firstName = mUser.getFirstName();
            String lastName = mUser.getLastName();

            if (firstName != null && !firstName.isEmpty()) {
                text += firstName.charAt(0);
            }

            if (lastName != null && !lastName.isEmpty()) {
                text += lastName.charAt(0);
            }

            if (text.isEmpty()) {
                mAvatarImageView.setImageResource(R.drawable.user_default);
                mAvatarImageView.setVisibility(View.VISIBLE);
                mInitialsText.setVisibility(View.GONE);

            } else {
                mInitialsText.setText(text);
                mAvatarImageView.setVisibility(View.GONE);
                mInitialsText.setVisibility(View.VISIBLE);
            }
        }

        // Nulls are replaced with "" on the in-memory user only, so the isEmpty checks below
        // cannot fail on null.
        mUser.setFirstName(mUser.getFirstName() == null ? "" : mUser.getFirstName());
        mUser.setLastName(mUser.getLastName() == null ? "" : mUser.getLastName());

        if(mUser.getFirstName().isEmpty() && mUser.getLastName().isEmpty()) {
            mProfileTextView.setText(getResources().getString(R.string.my_profile));
        } else {
            // First "Jane" with an empty last name yields "Jane " with a trailing space; an empty
            // first name with "Doe" yields "Doe".
            StringBuilder stringBuilder = new StringBuilder(mUser.getFirstName());
            if( !mUser.getFirstName().isEmpty()){
                stringBuilder.append(" ");
            }
            stringBuilder.append(mUser.getLastName());
            mProfileTextView.setText(stringBuilder.toString());
        }
    }

    @Override
    public String getPopBakStackTag() {
        return getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        return  ProfileFragment.class.getName() + hashCode();
    }

    public static  String getGlobalTag() {
        return ProfileFragment.class.getName();
    }

    @Override
    public void onClick(View view) {
        // Same debounce as EnterPhoneFragment: taps inside the configured duration after the last
        // accepted tap are ignored.
        if(SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration)){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if(view.getId() == R.id.editAccountBtn){
            ((BaseActivity)getActivity()).openFragment(EditProfileFragment.class, true, null);
        }
    }

    /**
     * Reports whether any user data existed for the version, using updateData's return value.
     */
    @Override
    public boolean refresh(long version){
        return updateData(version);
    }

    /**
     * MAIN delivery runs the handler on the UI thread, so updateData may touch views; any event
     * other than UPDATE is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ProfileEvent event) {
        if(event.equals(ProfileEvent.UPDATE)) {
            updateData(mSettings.getCurrentVersion());
        }
    }
}
