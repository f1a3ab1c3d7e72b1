/*
 * Keeps the token and the reward id, and builds the RewardSeenData body only when RoboSpice runs
 * the request. It returns the server's status and message and updates nothing in the local
 * database.
 */
package ch.clientcard.android.service.robospice.request;

import ch.clientcard.android.service.robospice.RestService;
import ch.clientcard.android.service.robospice.data.RewardSeenData;
import ch.clientcard.android.service.robospice.result.BaseResult;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Tells the server the user has seen a reward (POST /RewardSeen).
 */
public class RewardSeenRequest extends RetrofitSpiceRequest<BaseResult, RestService> {

    private String mToken;
    /**
     * Boxed id, passed through as given, so null reaches the body if the caller gives null.
     */
    private Long mRewardId;

    public RewardSeenRequest(String token, Long rewardId) {
        super(BaseResult.class, RestService.class);
        mToken = token;
        mRewardId = rewardId;
    }

    @Override
    public BaseResult loadDataFromNetwork() throws Exception {
        // Network and parse errors pass to RoboSpice as a failed request.
        return getService().rewardSeen(new RewardSeenData(mToken, mRewardId));
    }
}
