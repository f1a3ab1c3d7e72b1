package ch.clientcard.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.Company;
import ch.clientcard.android.dao.db.models.News;
import ch.clientcard.android.dao.db.models.Reward;
import ch.clientcard.android.dialog.IntroDialog;
import ch.clientcard.android.dialog.NewsDialog;
import ch.clientcard.android.events.NewsCountEvent;
import ch.clientcard.android.events.RewardsCountEvent;
import ch.clientcard.android.events.UpdateListEvent;
import ch.clientcard.android.fragment.CardFragment;
import ch.clientcard.android.fragment.LocationListFragment;
import ch.clientcard.android.fragment.MecShopFragment;
import ch.clientcard.android.fragment.MoreFragment;
import ch.clientcard.android.fragment.NewsFragment;
import ch.clientcard.android.fragment.RewardDetailFragment;
import ch.clientcard.android.fragment.RewardsFragment;
import ch.clientcard.android.service.db.CompanyDBService;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.LocationDBService;
import ch.clientcard.android.service.db.NewsDBService;
import ch.clientcard.android.service.db.NotificationInfoDBService;
import ch.clientcard.android.service.db.RewardDBService;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.service.robospice.SpiceService;
import ch.clientcard.android.service.robospice.clientcard.AllDataResult;
import ch.clientcard.android.service.robospice.request.AllDataRequest;
import ch.clientcard.android.service.robospice.request.LogoutRequest;
import ch.clientcard.android.service.robospice.request.NewsSeenRequest;
import ch.clientcard.android.service.robospice.request.RewardSeenRequest;
import ch.clientcard.android.service.robospice.result.BaseResult;
import ch.clientcard.android.utils.Constants;
import ch.clientcard.android.utils.DialogUtil;
import ch.clientcard.android.utils.Settings;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The signed-in app: a tab bar (news, rewards, card, shop, more) over the screens. Each tab's
 * screen stays in the container, hidden while another tab is selected; screens opened from a tab
 * go over it. The news and rewards tabs show the unseen counts as badges. The shop tab shows only
 * when the company has a mecMobileUrl. On a fresh start all data is synced from the server.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bundle key for the selected tab's index across recreation.
     */
    private static final String KEY_TAB = "KEY_TAB";

    /**
     * The tabs' screens in the order of the tab bar; the screen's class name is its fragment tag.
     */
    private static final List<Class<? extends BaseFragment>> TABS = Arrays.<Class<? extends BaseFragment>>asList(
            NewsFragment.class, RewardsFragment.class, CardFragment.class, MecShopFragment.class,
            MoreFragment.class);
    /**
     * Indexes into both TABS and mTabViews, so the two lists must keep the same order.
     */
    private static final int TAB_NEWS = 0;
    private static final int TAB_SHOP = 3;

    private final SpiceManager mSpiceManager = new SpiceManager(SpiceService.class);
    private final Settings mSettings = Settings.getInstance();

    private List<View> mTabViews;
    private TextView mNewsBadge;
    private TextView mRewardsBadge;
    /**
     * Drives which tab view is marked selected; it is also checked when the shop tab disappears.
     */
    private int mCurrentTab = TAB_NEWS;

    /**
     * Adds the tabs' screens, the news tab shown; the shop's screen is made when it is first
     * selected, since it loads the shop's page.
     */
    @Override
    protected void startNewTask() {
        mapTabs();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // All tabs but the shop are added now: news shown, the others hidden.
        for (int i = 0; i < TABS.size(); i++) {
            if (i == TAB_SHOP) {
                continue;
            }
            Fragment fragment = newTabFragment(i);
            // The class name is the tag so that selectTab can find the screen again with
            // findFragmentByTag.
            transaction.add(R.id.container, fragment, TABS.get(i).getName());
            if (i != TAB_NEWS) {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
        mCurrentTab = TAB_NEWS;
        updateTabs();
        updateShopTab();
        // The full sync runs only on a fresh start, not when the activity is recreated.
        startUpdate();
    }

    @Override
    protected void restoreFragments() {
        // The fragment manager restores the screens; only the tab views and badges need looking up
        // again.
        mapTabs();
        updateShopTab();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TAB, mCurrentTab);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to the news tab when no index was saved.
        mCurrentTab = savedInstanceState.getInt(KEY_TAB, TAB_NEWS);
        updateTabs();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Requests run only between start and shouldStop, so results are delivered only while the
        // activity is started.
        mSpiceManager.start(this);
    }

    @Override
    protected void onStop() {
        mSpiceManager.shouldStop();
        super.onStop();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    private void mapTabs() {
        mTabViews = Arrays.asList(findViewById(R.id.tabNews), findViewById(R.id.tabRewards),
                findViewById(R.id.tabCard), findViewById(R.id.tabShop), findViewById(R.id.tabMore));
        for (View tab : mTabViews) {
            tab.setOnClickListener(this);
        }
        mNewsBadge = findViewById(R.id.newsBadge);
        mRewardsBadge = findViewById(R.id.rewardsBadge);
    }

    /**
     * A tab tap shows that tab's screen, closing the screens opened over the current tab.
     */
    @Override
    public void onClick(View v) {
        // The position in mTabViews is the tab index, since the views are listed in TABS order.
        selectTab(mTabViews.indexOf(v));
    }

    private void selectTab(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is immediate, so
            // the screens opened over the tab are gone before the tab screens are shown or hidden
            // below.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < TABS.size(); i++) {
            Fragment fragment = fragmentManager.findFragmentByTag(TABS.get(i).getName());
            if (i == index) {
                // The shop's screen is created on its first selection.
                if (fragment == null) {
                    transaction.add(R.id.container, newTabFragment(i), TABS.get(i).getName());
                } else {
                    transaction.show(fragment);
                }
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
        mCurrentTab = index;
        updateTabs();
    }

    private Fragment newTabFragment(int index) {
        // Creates the screen through the fragment factory from its class name, the same way the
        // manager recreates it.
        return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), TABS.get(index).getName());
    }

    private void updateTabs() {
        for (int i = 0; i < mTabViews.size(); i++) {
            mTabViews.get(i).setSelected(i == mCurrentTab);
        }
    }

    /**
     * Shows the shop tab when the stored company has a shop address; without one a selected shop
     * tab gives way to the news tab.
     */
    private void updateShopTab() {
        List<Company> companies = DaoServiceFactory.getInstance().getService(CompanyDBService.class)
                .readAll(mSettings.getCurrentVersion());
        // Only the first stored company counts. No company, or a null or empty mecMobileUrl, means
        // no shop.
        boolean hasShop = !companies.isEmpty() && companies.get(0).getMecMobileUrl() != null
                && !companies.get(0).getMecMobileUrl().isEmpty();
        mTabViews.get(TAB_SHOP).setVisibility(hasShop ? View.VISIBLE : View.GONE);
        // The shop tab disappears while selected, so the news tab is shown instead.
        if (!hasShop && mCurrentTab == TAB_SHOP) {
            selectTab(TAB_NEWS);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NewsCountEvent event) {
        showBadge(mNewsBadge, event.getCount());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RewardsCountEvent event) {
        showBadge(mRewardsBadge, event.getCount());
    }

    private void showBadge(TextView badge, int count) {
        badge.setText(String.valueOf(count));
        // The text is set either way; a count of zero or less hides the badge.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Syncs all data from the server (POST /All). The request stores it under the next data
     * version; on success that version becomes current and every screen shows it.
     */
    public void startUpdate() {
        // For example, with current version 4 the data is stored under 5. Version 4 stays current
        // until success, so a failed sync leaves the screens reading 4.
        final long newVersion = mSettings.getCurrentVersion() + 1;
        AllDataRequest request = new AllDataRequest(mSettings.getUserToken(), newVersion);
        mSpiceManager.execute(request, new RequestListener<AllDataResult>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Pull-to-refresh spinners stop on either outcome.
                stopSwipes();
                showError(spiceException.getMessage());
            }

            @Override
            public void onRequestSuccess(AllDataResult result) {
                stopSwipes();
                // A delivered answer with a status other than 200 is shown as an error, and the
                // version is not advanced.
                if (result.getStatus() != 200) {
                    showError(result.getMessage());
                    return;
                }
                // Saved before the screens refresh, so the new version outlasts a restart.
                mSettings.setCurrentVersion(newVersion);
                mSettings.save();
                // Hidden tabs refresh too. The shop is included only once its screen exists.
                for (BaseFragment screen : getScreens()) {
                    screen.refresh(newVersion);
                }
                // The synced company may have gained or lost its shop address.
                updateShopTab();
            }
        });
    }

    /**
     * The screens in the container that have their views, shown or hidden.
     */
    private List<BaseFragment> getScreens() {
        List<BaseFragment> screens = new ArrayList<>();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped, so refresh and stopSwipe never run on a screen
            // whose view is gone.
            if (fragment instanceof BaseFragment && fragment.getView() != null) {
                screens.add((BaseFragment) fragment);
            }
        }
        return screens;
    }

    private void stopSwipes() {
        for (BaseFragment screen : getScreens()) {
            screen.stopSwipe();
        }
    }

    private void showError(String message) {
        DialogUtil.showDialogMessage(getString(R.string.app_name), message, getSupportFragmentManager(), null);
    }

    /**
     * Opens the reward's detail screen; an unseen reward is first reported seen to the server,
     * then marked seen in the database and the rewards list updated.
     */
    public void openReward(final Reward reward) {
        // The detail opens at once, without waiting for the seen report.
        if (!reward.getIsSeen()) {
            sendSeen(new RewardSeenRequest(mSettings.getUserToken(), Long.valueOf(reward.getMId())), () -> {
                // Runs later, on success. It changes and saves the same reward object that was
                // passed in.
                reward.setIsSeen(true);
                DaoServiceFactory.getInstance().getService(RewardDBService.class).save(reward);
                EventBus.getDefault().post(UpdateListEvent.REWARDS);
            });
        }
        Bundle bundle = new Bundle();
        bundle.putInt(Constants.ID_TAG, reward.getMId());
        openFragment(RewardDetailFragment.class, true, bundle);
    }

    /**
     * Opens the news item's dialog; an unseen item is first reported seen to the server, then
     * marked seen in the database and the news list updated.
     */
    public void openNews(final News news) {
        if (!news.getIsSeen()) {
            sendSeen(new NewsSeenRequest(mSettings.getUserToken(), Long.valueOf(news.getMId())), () -> {
                news.setIsSeen(true);
                DaoServiceFactory.getInstance().getService(NewsDBService.class).save(news);
                EventBus.getDefault().post(UpdateListEvent.NEWS);
            });
        }
        Bundle bundle = new Bundle();
        // The News itself travels in the bundle as a Serializable.
        bundle.putSerializable(NewsDialog.NEWS_TAG, news);
        DialogUtil.openNewsDialog(bundle, getSupportFragmentManager());
    }

    /**
     * Runs onSeen once the server has accepted the seen report; a failed report leaves the item
     * unseen.
     */
    private void sendSeen(SpiceRequest<BaseResult> request, final Runnable onSeen) {
        mSpiceManager.execute(request, new RequestListener<BaseResult>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Log.e(MainActivity.class.getSimpleName(), spiceException.getMessage(), spiceException);
            }

            @Override
            public void onRequestSuccess(BaseResult result) {
                // Any other status is ignored and a failure is only logged; in both cases the item
                // stays unseen and is reported again next time.
                if (result.getStatus() == 200) {
                    onSeen.run();
                }
            }
        });
    }

    /**
     * Opens the welcome intro of the welcome card.
     */
    public void openWelcomeNews() {
        DialogUtil.openIntroScreen(new IntroDialog(), getSupportFragmentManager());
    }

    /**
     * Lists the company's locations with these ids; all of them for an empty list.
     */
    public void openLocationList(ArrayList<Integer> ids) {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(Constants.LOCATION_TAG, ids);
        openFragment(LocationListFragment.class, true, bundle);
    }

    /**
     * Opens the dialer with the number (ACTION_DIAL needs no permission), from the screen asking.
     */
    public void makeCall(String phone, Fragment fragment) {
        fragment.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    /**
     * Ends the session on the server (POST /logout), then signs out on the device whatever the
     * answer: the token and all stored data are removed and the sign-up screen opens.
     */
    public void logout() {
        // The progress dialog is closed in signOut, whichever way the request ends.
        DialogUtil.showProgressDialog(getSupportFragmentManager());
        mSpiceManager.execute(new LogoutRequest(mSettings.getUserToken()), new RequestListener<BaseResult>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Log.e(MainActivity.class.getSimpleName(), spiceException.getMessage(), spiceException);
                signOut();
            }

            @Override
            public void onRequestSuccess(BaseResult result) {
                signOut();
            }
        });
    }

    private void signOut() {
        DialogUtil.cancelProgressDialog(getSupportFragmentManager());
        // An empty token is what SplashActivity reads as signed out.
        mSettings.setUserToken("");
        mSettings.save();
        DaoServiceFactory factory = DaoServiceFactory.getInstance();
        factory.getService(UserDBService.class).deleteAll();
        factory.getService(CompanyDBService.class).deleteAll();
        factory.getService(LocationDBService.class).deleteAll();
        factory.getService(RewardDBService.class).deleteAll();
        factory.getService(NewsDBService.class).deleteAll();
        factory.getService(NotificationInfoDBService.class).deleteAll();

        Intent intent = new Intent(this, SplashActivity.class);
        // Clearing the task keeps Back from returning to the signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
