package ch.clientcard.android;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.fragment.CreateAccountFragment;
import ch.clientcard.android.utils.Constants;
import ch.clientcard.android.utils.Settings;

/**
 * Start screen: shows the logo for Constants.LOGO_DELAY, then goes to MainActivity when a user
 * token is stored, or opens the sign-up screens (CreateAccountFragment, then
 * CreateProfileFragment) here when not. Sign-up ends by starting this activity again.
 */
public class SplashActivity extends BaseActivity {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks in onPause removes exactly what onResume posted.
     */
    private final Runnable mOpenNext = this::openNext;

    /**
     * True while the logo is shown and the next screen is still to open.
     */
    private boolean mWaitingForLogo;

    @Override
    protected void startNewTask() {
        mWaitingForLogo = true;
    }

    @Override
    protected void restoreFragments() {
        // Recreated during the logo: the wait starts again. Otherwise the sign-up screens are back.
        mWaitingForLogo = getCurrentFragment() == null;
        if (!mWaitingForLogo) {
            findViewById(R.id.logo).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWaitingForLogo) {
            // Posted on every resume while waiting, so after a pause the full delay starts again.
            mHandler.postDelayed(mOpenNext, Constants.LOGO_DELAY);
        }
    }

    @Override
    protected void onPause() {
        // Keeps the next screen from opening while the activity is in the background.
        mHandler.removeCallbacks(mOpenNext);
        super.onPause();
    }

    private void openNext() {
        // Cleared first, so a later resume does not post the runnable again.
        mWaitingForLogo = false;
        // signOut stores an empty token, so this opens the sign-up screens after a logout.
        if (Settings.getInstance().getUserToken().isEmpty()) {
            findViewById(R.id.logo).setVisibility(View.GONE);
            openRootFragment(CreateAccountFragment.class, null);
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_splash;
    }
}
