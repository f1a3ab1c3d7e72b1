/*
 * Starts the phone-entry flow by copying the optional USER_PROFILE and EDIT_PROFILE parcelable
 * extras from the launching intent into a bundle, under the same keys. It then opens
 * EnterPhoneFragment as the root fragment inside the activity_phone_verification layout, with that
 * bundle as its arguments.
 */
package ch.clientcard.android;

import android.os.Bundle;

import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.events.PushEvent;
import ch.clientcard.android.fragment.profile.EnterPhoneFragment;
import ch.clientcard.android.service.robospice.data.EditProfileRequestData;
import ch.clientcard.android.service.robospice.data.UpdateUserProfileRequestData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhoneVerificationActivity extends BaseActivity {

    public static final int PHONE_VERIFICATION_ACTIVITY = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void startNewTask() {
        Bundle bundle = new Bundle();

        // Each extra is copied only if the intent has it, so the fragment may get none, one or
        // both keys, and an absent key stays absent rather than null.
        if(getIntent().hasExtra("USER_PROFILE")){
            UpdateUserProfileRequestData userProfileRequestData = getIntent().getParcelableExtra("USER_PROFILE");
            bundle.putParcelable("USER_PROFILE", userProfileRequestData);
        }

        if(getIntent().hasExtra("EDIT_PROFILE")){
            EditProfileRequestData requestData = getIntent().getParcelableExtra("EDIT_PROFILE");
            bundle.putParcelable("EDIT_PROFILE", requestData);
        }

        openRootFragment(EnterPhoneFragment.class, bundle);
    }

    @Override
    protected void restoreFragments() {

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_phone_verification;
    }

    /**
     * Takes PushEvent on the main thread and does nothing with it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PushEvent event) {
    }
}
