/*
 * Lists all rewards for the current data version together with the user's point total, and posts
 * the number of unseen rewards on the EventBus. mapViews hands mRewardList to the adapter, and
 * update later clears and refills that same list, so the adapter only needs notifyDataSetChanged.
 * Reloads come from initData, refresh and a rewards UpdateListEvent, and all of them go through
 * update.
 */
package ch.clientcard.android.fragment;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.clientcard.android.R;
import ch.clientcard.android.adapter.RewardsAdapter;
import ch.clientcard.android.dao.db.models.Company;
import ch.clientcard.android.dao.db.models.Reward;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.events.RewardsCountEvent;
import ch.clientcard.android.events.UpdateListEvent;
import ch.clientcard.android.service.db.CompanyDBService;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.RewardDBService;
import ch.clientcard.android.service.db.UserDBService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RewardsFragment extends BaseRNFragment {

    private ListView mListView;
    private RewardsAdapter mAdapter;
    private TextView mPointsCount;
    private TextView rewardPointsText;
    RelativeLayout mInfoLayout;
    /**
     * Owned here but shared with mAdapter; it is refilled in place and never replaced.
     */
    private List<Reward> mRewardList = new ArrayList<>();
    private int mCompanyListSize;

    @Override
    protected void initData(Bundle arguments) {
        update(mSettings.getCurrentVersion());
    }

    @Override
    public void initToolbar(View view) {
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (mToolbar == null)
            return;
        mToolbar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * Clears the shared reward list only after a user has been found. If the company read then
     * comes back empty, the list stays cleared and the adapter is told so.
     */
    private boolean update(long currentVersion) {
        // A null or empty user list returns false before the list or any view is touched.
        List<User> users = DaoServiceFactory.getInstance().getService(UserDBService.class).readAll(currentVersion);
        if (users == null || users.isEmpty())
            return false;
        mAdapter.setUser(users.get(0));
        mRewardList.clear();

        List<Company> companies = DaoServiceFactory.getInstance().getService(CompanyDBService.class).readAll(currentVersion);
        if (companies.isEmpty()) {
            mAdapter.notifyDataSetChanged();
            return false;
        }
        // The adapter gets the first company's location count, not the number of companies.
        mCompanyListSize = companies.get(0).getLocations().size();
        mAdapter.setCompanyListSize(mCompanyListSize);

        List<Reward> rewardList = DaoServiceFactory.getInstance().getService(RewardDBService.class).readAll(currentVersion);
        User user = users.get(0);
        mPointsCount.setText(String.valueOf(user.getPoints()));
        // The plural points label is not set for French, the same as in the reward detail screen.
        if (!Locale.getDefault().getLanguage().equals("fr")) {
            int pointsQuantity = user.getPoints();
            String pointsText = getContext().getResources().getQuantityString(R.plurals.points_plural,
                    pointsQuantity, pointsQuantity);
            rewardPointsText.setText(pointsText);
        }

        mRewardList.addAll(rewardList);

        // The unseen count is posted from the freshly filled list, before the adapter is notified.
        updateCountRewards();

        mAdapter.notifyDataSetChanged();

        setTitle(getResources().getString(R.string.rewards));


        // checkAndScroll runs one second later through a new Handler; it does nothing unless the
        // intro is enabled and the adapter has items.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAndScroll();
            }
        }, 1000);


        return true;
    }

    private void checkAndScroll() {
        if (!mSettings.isShowIntro() || mAdapter.getCount() == 0)
            return;

        mInfoLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * Returns the display height in pixels; from API 17 getRealSize includes system decoration
     * areas, and before that getSize is used.
     */
    private int getRealHeight() {
        Point point = new Point();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        return point.y;
    }

    /**
     * Counts rewards whose getIsSeen is false; for example, 5 rewards with 2 seen post a count of
     * 3, and an empty list posts 0.
     */
    private void updateCountRewards() {
        int count = 0;
        for (Reward reward : mRewardList) {
            count += !reward.getIsSeen() ? 1 : 0;
        }
        EventBus.getDefault().post(new RewardsCountEvent(count));
    }

    @Override
    protected void mapViews(View view) {
        mInfoLayout = (RelativeLayout) view.findViewById(R.id.infoLayout);
        mListView = (ListView) view.findViewById(R.id.listRewards);
        // The adapter must exist before update runs, since update calls setUser,
        // setCompanyListSize and notifyDataSetChanged on it.
        mAdapter = new RewardsAdapter(getActivity(), R.layout.item_reward, mRewardList, mListView);
        mListView.setAdapter(mAdapter);
        mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mPointsCount = (TextView) view.findViewById(R.id.pointsCount);
        rewardPointsText = (TextView) view.findViewById(R.id.rewardPointsText);
    }

    @Override
    public boolean refresh(long currentVersion) {
        return update(currentVersion);
    }

    @Override
    public String getPopBakStackTag() {
        return getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        return RewardsFragment.class.getName() + hashCode();
    }

    public static String getGlobalTag() {
        return RewardsFragment.class.getName();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateListEvent event) {
        // Only the REWARDS event triggers a reload; it is delivered on the main thread because the
        // reload touches views.
        if (UpdateListEvent.REWARDS.equals(event)) {
            refresh(mSettings.getCurrentVersion());
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_rewards;
    }
}
