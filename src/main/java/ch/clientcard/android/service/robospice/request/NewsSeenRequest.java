/*
 * Keeps the token and the news id, and builds the NewsSeenData body only when RoboSpice runs the
 * request. It returns the server's status and message and changes nothing stored locally.
 */
package ch.clientcard.android.service.robospice.request;

import ch.clientcard.android.service.robospice.RestService;
import ch.clientcard.android.service.robospice.data.NewsSeenData;
import ch.clientcard.android.service.robospice.result.BaseResult;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Tells the server the user has seen a news item (POST /NewsSeen).
 */
public class NewsSeenRequest extends RetrofitSpiceRequest<BaseResult, RestService> {

    private String mToken;
    /**
     * Boxed id, passed through unchanged, so the body may carry null if the caller gives null.
     */
    private Long mNewsId;

    public NewsSeenRequest(String token, Long newsId) {
        super(BaseResult.class, RestService.class);
        mToken = token;
        mNewsId = newsId;
    }

    @Override
    public BaseResult loadDataFromNetwork() throws Exception {
        // A failed call surfaces through RoboSpice and is not retried here.
        return getService().newsSeen(new NewsSeenData(mToken, mNewsId));
    }
}
