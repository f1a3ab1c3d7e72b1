/*
 * Builds the "More" menu screen: a profile header with an avatar or initials, buttons that open
 * other fragments, a share mail, the bonus web page and logout. initData sets the title, fills the
 * profile and shows the app version name. updateProfile reads the first stored company and the
 * first stored user for a data version; it runs from initData, from refresh and on each
 * ProfileEvent.UPDATE. Every button routes through one onClick, which drops taps that come too
 * soon after the last accepted one.
 */
package ch.clientcard.android.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ch.clientcard.android.MainActivity;
import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.Company;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.events.ProfileEvent;
import ch.clientcard.android.fragment.profile.ProfileFragment;
import ch.clientcard.android.service.db.CompanyDBService;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.utils.AsyncImageLoader;
import ch.clientcard.android.utils.Constants;
import ch.clientcard.android.utils.LinkUtil;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MoreFragment extends BaseFragment implements View.OnClickListener {

    private View mLayoutProfileMore;

    private ImageView mImgProfile;

    private TextView mInitialsText;

    private TextView mMyProfileTextView;

    private View mShareBtn;

    private View mHelpBtn;

    private View mBonusBtn;

    private View mApplicationBtn;

    private View companyBtn;

    private View bookingBtn;

    private View mSettingsBtn;

    private View mLogout;

    private TextView mVersion;

    /**
     * Company name and store links set by updateProfile and used in the share mail body; they stay
     * null if no company is stored.
     */
    private String compName;
    private String appUrlAnd;
    private String appUrlIos;

    /**
     * Milliseconds
     */
    private long mLastClickTime = 0;


    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_more;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(getActivity().getResources().getString(R.string.more));

        // The boolean result is ignored here; views simply keep their layout defaults when data is
        // missing.
        updateProfile(mSettings.getCurrentVersion());

        // If the package lookup fails, the error is logged and the version field shows an empty
        // text.
        String versionName = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(MoreFragment.class.getName(), e.getMessage(), e);
        }

        mVersion.setText(versionName);
    }

    /**
     * Returns false when no company or no user is stored for the version. Company-driven buttons
     * are set before the user check, so they update even when no user exists.
     */
    private boolean updateProfile(long version) {
        List<Company> listCompany = DaoServiceFactory.getInstance().getService(CompanyDBService.class)
                .readAll(version);
        if (listCompany.isEmpty()) {
            return false;
        }

        appUrlAnd = listCompany.get(0).getGooglePlay();
        appUrlIos = listCompany.get(0).getAppStore();
        compName = listCompany.get(0).getName();
        boolean isBooking = listCompany.get(0).getBooking();
        boolean isMecMobileUrl = listCompany.get(0).getMecMobileUrl() != null
                && !listCompany.get(0).getMecMobileUrl().isEmpty();
        // The booking button needs both a non-empty MEC URL and the booking flag. With a URL but
        // booking off, it is hidden while the company button stays visible.
        bookingBtn.setVisibility(isMecMobileUrl && isBooking ? View.VISIBLE : View.GONE);
        // The company button is hidden only when both the URL and the booking flag are missing;
        // either one alone keeps it visible.
        companyBtn.setVisibility(!isMecMobileUrl && !isBooking ? View.GONE : View.VISIBLE);

        List<User> listUser = DaoServiceFactory.getInstance().getService(UserDBService.class)
                .readAll(version);
        if (listUser.isEmpty()) {
            return false;
        }

        User user = listUser.get(0);

        if (user.getProfileImage() != null && !user.getProfileImage().isEmpty()) {
            AsyncImageLoader.getInstance(getActivity()).loadAvatarImage(user.getProfileImage(), mImgProfile);
            mImgProfile.setVisibility(View.VISIBLE);
            mInitialsText.setVisibility(View.GONE);
        } else {
            // Initials take the first character of each non-empty name: "Anna" and "Meier" give
            // "AM", and a last name alone gives "M". With neither name the default avatar image is
            // shown instead.
            String initials = "";
            String firstName = user.getFirstName();
            String lastName = user.getLastName();

            if (firstName != null && !firstName.isEmpty()) {
                initials = initials + firstName.charAt(0);
            }
            if (lastName != null && !lastName.isEmpty()) {
                initials = initials + lastName.charAt(0);
            }
            if (initials.isEmpty()) {
                mImgProfile.setImageResource(R.drawable.user_default);
                mImgProfile.setVisibility(View.VISIBLE);
                mInitialsText.setVisibility(View.GONE);
            } else {
                mInitialsText.setText(initials);
                mImgProfile.setVisibility(View.GONE);
                mInitialsText.setVisibility(View.VISIBLE);
            }
        }

        // Null names become empty strings on the loaded user object so the isEmpty checks below
        // cannot throw.
        if (user.getFirstName() == null) {
            user.setFirstName("");
        }
        if (user.getLastName() == null) {
            user.setLastName("");
        }

        if (user.getFirstName().isEmpty() && user.getLastName().isEmpty()) {
            mMyProfileTextView.setText(getResources().getString(R.string.my_profile));
        } else {
            // A space is added only after a non-empty first name, so a last name alone shows as
            // "Meier" without a leading space.
            StringBuilder sb = new StringBuilder(user.getFirstName());
            if (!user.getFirstName().isEmpty()) {
                sb.append(" ");
            }
            sb.append(user.getLastName());
            mMyProfileTextView.setText(sb.toString());
        }

        return true;
    }

    @Override
    protected void mapViews(View mRoot) {
        mLayoutProfileMore = mRoot.findViewById(R.id.layoutProfileMore);
        mImgProfile = mRoot.findViewById(R.id.avatarImageView);
        mInitialsText = mRoot.findViewById(R.id.initialsTextView);
        mMyProfileTextView = mRoot.findViewById(R.id.myProfileTextView);
        mShareBtn = mRoot.findViewById(R.id.shareBtn);
        mHelpBtn = mRoot.findViewById(R.id.helpBtn);
        mBonusBtn = mRoot.findViewById(R.id.bonusBtn);
        mApplicationBtn = mRoot.findViewById(R.id.applicationBtn);
        companyBtn = mRoot.findViewById(R.id.companyBtn);
        bookingBtn = mRoot.findViewById(R.id.bookingBtn);

        mSettingsBtn = mRoot.findViewById(R.id.settingsBtn);
        mLogout = mRoot.findViewById(R.id.logOut);

        mVersion = mRoot.findViewById(R.id.version);
    }

    @Override
    public void initToolbar(View mRoot) {
        mToolbar = mRoot.findViewById(R.id.toolbar);
    }

    @Override
    public String getPopBakStackTag() {
        // The same tag for every instance, unlike getFragmentName, which adds the hash code so
        // that each instance gets its own name.
        return MoreFragment.class.getName();
    }

    @Override
    public String getFragmentName() {
        return MoreFragment.class.getName() + hashCode();
    }

    @Override
    protected void initActions() {
        mLayoutProfileMore.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        mHelpBtn.setOnClickListener(this);
        mBonusBtn.setOnClickListener(this);
        companyBtn.setOnClickListener(this);
        bookingBtn.setOnClickListener(this);
        mApplicationBtn.setOnClickListener(this);
        mSettingsBtn.setOnClickListener(this);
        mLogout.setOnClickListener(this);
    }

    private void logout() {
        ((MainActivity) getActivity()).logout();
    }

    @Override
    public void onClick(View v) {
        // Taps inside the debounce window are dropped before any navigation happens.
        if (clickTime()) {
            return;
        }

        switch (v.getId()) {
            case R.id.layoutProfileMore:
                ((BaseActivity) getActivity()).openFragment(ProfileFragment.class, true, null);
                break;
            case R.id.helpBtn:
                ((BaseActivity) getActivity()).openFragment(FeedbackFragment.class, true, null);
                break;
            case R.id.applicationBtn:
                ((BaseActivity) getActivity()).openFragment(ApplicationFragment.class, true, null);
                break;
            case R.id.bonusBtn:
                onBonus();
                break;
            case R.id.companyBtn:
                openCompany();
                break;
            case R.id.bookingBtn:
                openBooking();
                break;
            case R.id.shareBtn:
                // Sends a mail with empty strings for the two middle arguments and a body built
                // from the company name and both store links.
                LinkUtil.sendMail(getActivity(),
                        "",
                        "",
                        getString(R.string.body_mail, compName, appUrlAnd, appUrlIos));
                break;
            case R.id.settingsBtn:
                ((BaseActivity) getActivity()).openFragment(SettingsFragment.class, true, null);
                break;
            case R.id.logOut:
                logout();
                break;
        }
    }

    private void openBooking() {
        ((BaseActivity) getActivity()).openFragment(BookingFragment.class, true, null);
    }

    private void openCompany() {
        ((BaseActivity) getActivity()).openFragment(CompanyFragment.class, true, null);
    }

    private void onBonus() {
        Bundle args = new Bundle();
        args.putString("TITLE_KEY", getResources().getString(R.string.bonus_program));
        // The bonus page URL is the base URL plus a resource path, localized with the company id
        // and the locale.
        args.putString("URL_KEY", Constants.getLocalizedUrl(Constants.getBaseUrl()
                        + getResources().getString(R.string.BonusURL_VALUE),
                getString(R.string.CompanyIdValue),
                getResources().getString(R.string.locale)));
        ((BaseActivity) getActivity()).openFragment(WebViewFragment.class, true, args);
    }

    /**
     * Returns true, meaning ignore, when less than the resource duration has passed since the last
     * accepted tap. Only accepted taps move the timestamp, so fast repeated tapping does not
     * stretch the window: with a duration of 1000 ms, a tap 400 ms after an accepted one is
     * dropped, and a tap 1100 ms after it passes.
     */
    private boolean clickTime() {
        if (SystemClock.elapsedRealtime() - mLastClickTime <
                getContext().getResources().getInteger(R.integer.double_click_prevent_duration)) {
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        return false;
    }

    @Override
    public boolean refresh(long version) {
        return updateProfile(version);
    }

    /**
     * Runs on the main thread because updateProfile changes views. Only UPDATE events reload, and
     * they always read the current data version.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ProfileEvent userEvent) {
        if (userEvent.equals(ProfileEvent.UPDATE)) {
            updateProfile(mSettings.getCurrentVersion());
        }
    }
}
