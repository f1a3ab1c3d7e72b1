package ch.clientcard.android.dialog;

import ch.clientcard.android.dao.db.models.Reward;

/**
 * Shows one reward, passed as a Reward under REWARD_TAG, in the news dialog's frame: its title,
 * its image (when it has one) and its discount label, with a close button.
 */
public class RewardDialog extends NewsDialog {

    public static final String REWARD_TAG = "REWARD_TAG";

    @Override
    protected void initView() {
        Reward reward = (Reward) getArguments().getSerializable(REWARD_TAG);
        // The discount label takes the place of the news text.
        show(reward.getTitle(), reward.getDiscountLabel(), reward.getImageUrl(), reward.getAspectRatio());
    }
}
