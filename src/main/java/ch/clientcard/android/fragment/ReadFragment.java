/*
 * Shows one stored reward: update looks it up by the ID_TAG server id in a data version, then puts
 * its title in the screen title and its notes in the text view. initData uses the current version
 * from settings, and refresh reruns update for a given version, returning whether the reward was
 * found.
 */
package ch.clientcard.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.Reward;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.RewardDBService;

import java.util.List;

/**
 * Shows the notes of the reward whose server id is the "ID_TAG" argument, under the reward's
 * title.
 */
public class ReadFragment extends BaseFragment {

    private TextView mText;

    @Override
    protected void initData(Bundle savedInstanceState) {
        update(mSettings.getCurrentVersion());
    }

    /**
     * Returns false, leaving the screen unchanged, when the reward is not stored for the version.
     */
    private boolean update(long version) {
        List<Reward> rewards = DaoServiceFactory.getInstance().getService(RewardDBService.class)
                .readAll(version, getArguments().getInt("ID_TAG", -1));
        if (rewards.isEmpty()) {
            return false;
        }
        // Only the first returned reward is shown.
        Reward reward = rewards.get(0);
        setTitle(reward.getTitle());
        mText.setText(reward.getNotes());
        return true;
    }

    @Override
    protected void mapViews(View view) {
        mText = view.findViewById(R.id.readText);
    }

    @Override
    protected void initActions() {
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
    }

    @Override
    public boolean refresh(long version) {
        return update(version);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_read;
    }

    @Override
    public String getPopBakStackTag() {
        return getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        return getGlobalTag() + hashCode();
    }

    public static String getGlobalTag() {
        return ReadFragment.class.getName();
    }
}
