/*
 * Sends a Feedback body through the Retrofit service when RoboSpice runs it, and returns the
 * status and message untouched.
 */
package ch.clientcard.android.service.robospice.request;

import ch.clientcard.android.service.robospice.RestService;
import ch.clientcard.android.service.robospice.result.BaseResult;
import ch.clientcard.android.service.robospice.result.data.Feedback;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Sends the user's feedback text (POST /Feedback); the caller shows the server's message.
 */
public class FeedbackRequest extends RetrofitSpiceRequest<BaseResult, RestService> {

    /**
     * Body built by the caller, which already holds the token and the text.
     */
    private Feedback mFeedback;

    public FeedbackRequest(Feedback feedback) {
        super(BaseResult.class, RestService.class);
        mFeedback = feedback;
    }

    @Override
    public BaseResult loadDataFromNetwork() throws Exception {
        // Network or parse errors pass up to RoboSpice as a failed request.
        return getService().feedback(mFeedback);
    }
}
