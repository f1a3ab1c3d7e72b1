package ch.clientcard.android.service.robospice.data;

/**
 * Body of /RewardSeen: the user token and the id of the reward the user has seen.
 */
public class RewardSeenData {

    private String token;
    /**
     * Boxed, so a null id stays null instead of becoming zero.
     */
    private Long rewardId;

    public RewardSeenData(String token, Long rewardId) {
        this.token = token;
        this.rewardId = rewardId;
    }
}
