package ch.clientcard.android.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.clientcard.android.R;
import ch.clientcard.android.service.robospice.SpiceService;
import ch.clientcard.android.service.robospice.result.BaseResult;
import ch.clientcard.android.utils.DialogUtil;
import ch.clientcard.android.utils.Settings;

import com.octo.android.robospice.SpiceManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's screens, hosted by a BaseActivity. The view is inflated from
 * getLayoutResourceId(), then set up by initToolbar, mapViews, initData and initActions in that
 * order. Requests run on spiceManager while the screen is started; screens with @Subscribe methods
 * are registered on the EventBus for the same time.
 */
public abstract class BaseFragment extends Fragment {

    protected Settings mSettings = Settings.getInstance();
    protected Toolbar mToolbar;
    protected SwipeRefreshLayout mRefresh;
    protected SpiceManager spiceManager = new SpiceManager(SpiceService.class);

    /**
     * The last input of addToFocusListener that got the focus.
     */
    private View mFocusedView;

    protected abstract int getLayoutResourceId();

    protected abstract void mapViews(View view);

    /**
     * Fills the views; savedInstanceState holds what onSaveInstanceState wrote, null on a fresh
     * start (the arguments are read with getArguments()).
     */
    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void initActions();

    /**
     * The name of the back stack entry that opens this screen.
     */
    public abstract String getPopBakStackTag();

    /**
     * The fragment tag of this screen.
     */
    public abstract String getFragmentName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(getLayoutResourceId(), container, false);
        // The toolbar comes first, so setTitle works from initData. initActions runs last, once
        // the views are mapped and filled.
        initToolbar(view);
        mapViews(view);
        initData(savedInstanceState);
        initActions();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Started before registering, so a sticky event delivered on register can already start a
        // request.
        spiceManager.start(getActivity());
        if (BaseActivity.hasSubscribers(getClass(), BaseFragment.class)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // This reverses onStart: events stop before the manager does, so none starts a request on
        // a stopping manager.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        spiceManager.shouldStop();
        super.onStop();
    }

    /**
     * Takes the layout's R.id.toolbar, if it has one, as mToolbar.
     */
    public void initToolbar(View view) {
        mToolbar = view.findViewById(R.id.toolbar);
    }

    protected void setTitle(String title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    /**
     * Shows the data stored under this data version after a sync; returns whether there was data
     * to show. Screens without stored data keep the default false.
     */
    public boolean refresh(long version) {
        return false;
    }

    /**
     * Back on this screen: goes back to the screen below it, or closes the activity when it is the
     * first one. Screens that override it call it after their own clean-up.
     */
    public void onClose() {
        FragmentManager fragmentManager = getParentFragmentManager();
        // The first screen from openRootFragment has no back stack entry, so back on it finishes
        // the activity.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // This is asynchronous; the hidden screen below is shown when the pop runs.
            fragmentManager.popBackStack();
        } else {
            requireActivity().finish();
        }
    }

    /**
     * Called when the screen is shown again because the one above it was closed; does nothing by
     * default.
     */
    public void onResumeFromBackStack() {
    }

    /**
     * Ends the pull-to-refresh animation of mRefresh, if the screen has one.
     */
    public void stopSwipe() {
        if (mRefresh != null) {
            mRefresh.setRefreshing(false);
        }
    }

    /**
     * Shows the message in a dialog titled with the app's name.
     */
    protected void showError(String message) {
        DialogUtil.showDialogMessage(getString(R.string.app_name), message, getParentFragmentManager(), null);
    }

    /**
     * Whether the server accepted the request (status 200).
     */
    protected boolean checkStatus(BaseResult result) {
        // result must not be null. Any other status, 201 or 204 included, counts as failure.
        return result.getStatus() == 200;
    }

    protected boolean isNetworkAvailable() {
        // requireContext throws when the screen is not attached to an activity.
        ConnectivityManager manager = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Tracks which of these inputs has the focus, for getFocusedView().
     */
    protected void addToFocusListener(View... views) {
        for (View view : views) {
            // Replaces any focus listener the view had. Losing focus changes nothing, so the last
            // focused input stays.
            view.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    mFocusedView = v;
                }
            });
        }
    }

    /**
     * The input of addToFocusListener that last got the focus; null when none has.
     */
    protected View getFocusedView() {
        return mFocusedView;
    }

    /**
     * Focuses the view and opens the keyboard for it once it is laid out; nothing for null.
     */
    protected void showSoftKeyboard(final View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        // Posted so that showSoftInput runs after the focus request is handled and the view is
        // attached.
        view.post(() -> {
            InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Closes the keyboard opened for the view; nothing for null.
     */
    protected void hideSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 close the keyboard whether it was opened explicitly or implicitly.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
