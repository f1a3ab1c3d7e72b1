package ch.clientcard.android.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.clientcard.android.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Base of the app's activities: shows the layout from getLayoutResourceId(), whose FrameLayout
 * R.id.container holds the screens (BaseFragments). A new screen is added over the current one,
 * which is hidden and shown again when the new one is popped. Back, activity results and
 * permission results go to the screen on top. Activities with @Subscribe methods are registered
 * on the EventBus while they exist.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Back stack size at the last change. A smaller count on the next change means a screen was
     * popped.
     */
    private int mBackStackCount;

    protected abstract int getLayoutResourceId();

    /**
     * Opens the first screen on a fresh start.
     */
    protected abstract void startNewTask();

    /**
     * Called instead of startNewTask() when the activity is recreated; the fragment manager has
     * already restored the screens.
     */
    protected abstract void restoreFragments();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());
        // Registered before the first screens are made, so that events they post while starting
        // (e.g. the unseen counts) reach the activity.
        if (hasSubscribers(getClass(), BaseActivity.class)) {
            EventBus.getDefault().register(this);
        }
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Read before the listener is added, so after recreation the restored entries are not
        // mistaken for pushes or pops.
        mBackStackCount = fragmentManager.getBackStackEntryCount();
        fragmentManager.addOnBackStackChangedListener(() -> {
            int count = fragmentManager.getBackStackEntryCount();
            // Only a shrink resumes the top screen, because a push has just hidden the old one.
            // Clearing the stack in openRootFragment also counts as a shrink.
            if (count < mBackStackCount) {
                BaseFragment current = getCurrentFragment();
                if (current != null) {
                    current.onResumeFromBackStack();
                }
            }
            mBackStackCount = count;
        });

        if (savedInstanceState == null) {
            startNewTask();
        } else {
            restoreFragments();
        }
    }

    @Override
    protected void onDestroy() {
        // Registration depended on hasSubscribers in onCreate, so only an activity that was
        // registered is unregistered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Clears the back stack and makes a new screen of this class the only one.
     */
    public void openRootFragment(Class<? extends BaseFragment> fragmentClass, Bundle args) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once, before the new root
        // is added.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        BaseFragment fragment = newFragment(fragmentClass, args);
        // replace removes every fragment still in the container, including the first screen, which
        // no back stack entry holds.
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment, fragment.getFragmentName())
                .commit();
    }

    /**
     * Opens a new screen of this class over the current one. With addToBackStack the current
     * screen is kept hidden and back returns to it; otherwise the new screen replaces it.
     */
    public void openFragment(Class<? extends BaseFragment> fragmentClass, boolean addToBackStack, Bundle args) {
        BaseFragment fragment = newFragment(fragmentClass, args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            BaseFragment current = getCurrentFragment();
            if (current != null) {
                // Hidden, not removed, so its view and state survive. Popping the entry reverses
                // this and shows it again.
                transaction.hide(current);
            }
            transaction.add(R.id.container, fragment, fragment.getFragmentName());
            transaction.addToBackStack(fragment.getPopBakStackTag());
        } else {
            transaction.replace(R.id.container, fragment, fragment.getFragmentName());
        }
        transaction.commit();
    }

    /**
     * The screen on top: the last added, not hidden fragment of the container; null when there is
     * none.
     */
    protected BaseFragment getCurrentFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Walks from the end, because the latest added fragment is last. Fragments outside
        // R.id.container and hidden screens are skipped.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BaseFragment && fragment.getId() == R.id.container && !fragment.isHidden()) {
                return (BaseFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Back is decided by the screen on top (see BaseFragment.onClose()).
     */
    @Override
    public void onBackPressed() {
        BaseFragment current = getCurrentFragment();
        if (current != null) {
            current.onClose();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Screens start other activities through their activity (getActivity().startActivityForResult),
     * so the result is handed to the screen on top.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen on top gets every result, whichever screen asked; requestCode tells the
        // requests apart.
        BaseFragment current = getCurrentFragment();
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment current = getCurrentFragment();
        if (current != null) {
            current.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Asks for the permissions; the answer reaches the screen on top through
     * onRequestPermissionsResult.
     */
    public void requestPermissions(List<String> permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), requestCode);
    }

    private BaseFragment newFragment(Class<? extends BaseFragment> fragmentClass, Bundle args) {
        // The fragment factory needs a public no-argument constructor, the same one the manager
        // uses when it recreates the screen.
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), fragmentClass.getName());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Whether the class or one of its superclasses below base declares a @Subscribe method;
     * EventBus refuses to register an object without one.
     */
    static boolean hasSubscribers(Class<?> type, Class<?> base) {
        // Stops at base, so base and its superclasses are not searched. getDeclaredMethods
        // includes non-public methods.
        for (Class<?> c = type; c != null && c != base; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }
}
