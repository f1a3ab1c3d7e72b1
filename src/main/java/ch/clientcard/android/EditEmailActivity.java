package ch.clientcard.android;

import android.os.Bundle;

import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.fragment.profile.EditEmailFragment;

/**
 * Hosts the e-mail change screen. The profile from the launching intent (USER_PROFILE) is passed
 * to the fragment, which finishes with the new address under EDIT_EMAIL.
 */
public class EditEmailActivity extends BaseActivity {

    @Override
    protected void startNewTask() {
        Bundle bundle = new Bundle();
        // Without the extra the fragment still opens, with an empty bundle and no profile.
        if (getIntent().hasExtra(EditEmailFragment.USER_PROFILE)) {
            bundle.putParcelable(EditEmailFragment.USER_PROFILE,
                    getIntent().getParcelableExtra(EditEmailFragment.USER_PROFILE));
        }
        // Opened as the root screen of this activity.
        openRootFragment(EditEmailFragment.class, bundle);
    }

    /**
     * The fragment manager brings the screen back by itself.
     */
    @Override
    protected void restoreFragments() {
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_edit_email;
    }
}
