/*
 * Opens ScannerFragment as the root fragment in the activity_scanner layout and hands it the
 * HOST_TAG and COOKIES_TAG string extras from the launching intent.
 */
package ch.clientcard.android;

import android.os.Bundle;

import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.events.PushEvent;
import ch.clientcard.android.fragment.ScannerFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScannerActivity extends BaseActivity {

    public static final int SCANNER_ACTIVITY = 1236;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void startNewTask() {
        Bundle bundle = new Bundle();

        // Both keys are always put, so if the intent lacks an extra, getStringExtra returns null
        // and the fragment gets null under that key.
        bundle.putString("HOST_TAG", getIntent().getStringExtra("HOST_TAG"));
        bundle.putString("COOKIES_TAG", getIntent().getStringExtra("COOKIES_TAG"));

        openRootFragment(ScannerFragment.class, bundle);
    }

    @Override
    protected void restoreFragments() {

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_scanner;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PushEvent event) {
    }
}
