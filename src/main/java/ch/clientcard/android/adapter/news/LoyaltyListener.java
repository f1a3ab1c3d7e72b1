package ch.clientcard.android.adapter.news;

/**
 * Tap on the loyalty (bonus program) card of the news feed.
 */
public interface LoyaltyListener {
    /**
     * Passed the tapped card itself, so the listener can read its text.
     */
    void onItemClick(LoyaltyModel model);
}
