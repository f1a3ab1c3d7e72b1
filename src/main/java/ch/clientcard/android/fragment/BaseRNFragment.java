package ch.clientcard.android.fragment;

import android.os.SystemClock;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.clientcard.android.MainActivity;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.events.OpenPhoneEvent;

/**
 * Base of the MainActivity screens with pull to refresh (mRefresh, set in mapViews): a pull syncs
 * all data from the server (MainActivity.startUpdate), which then refreshes the screens.
 * mLastClickTime is the time of the last accepted click, for the double-click guard
 * (R.integer.double_click_prevent_duration) of the subclasses.
 */
public abstract class BaseRNFragment extends BaseFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    protected long mLastClickTime = 0;

    @Override
    protected void initActions() {
        // mRefresh has to be set in mapViews before this runs, or this line throws.
        mRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        ((MainActivity) getActivity()).startUpdate();
    }

    /**
     * A click starts the double-click window; subclasses call this before handling their views.
     */
    @Override
    public void onClick(View v) {
        mLastClickTime = SystemClock.elapsedRealtime();
    }

    /**
     * A call request counts as a click, so a tap right after it does not call a second time;
     * subclasses call this before placing the call.
     */
    public void onEvent(OpenPhoneEvent event) {
        mLastClickTime = SystemClock.elapsedRealtime();
    }
}
