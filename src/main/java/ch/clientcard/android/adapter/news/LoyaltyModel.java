package ch.clientcard.android.adapter.news;

import ch.clientcard.android.base.adapter.BaseDivisibleModel;

/**
 * The loyalty card of the feed: the bonus program with its exchange text (e.g. "1 CHF = 1
 * point").
 */
public class LoyaltyModel extends BaseDivisibleModel {

    /**
     * Shown as given by NewsAdapter in the loyalty card.
     */
    private final String mText;
    private final LoyaltyListener mListener;

    public LoyaltyModel(String text, LoyaltyListener listener) {
        mText = text;
        mListener = listener;
    }

    public String getText() {
        return mText;
    }

    public void onClick() {
        // Passes itself to the listener given at construction.
        mListener.onItemClick(this);
    }
}
