package ch.clientcard.android.adapter.news;

/**
 * Tap on the welcome card of the news feed.
 */
public interface WelcomeNewsListener {
    /**
     * Called with the tapped welcome card; the names are read from its getters.
     */
    void onItemClick(WelcomeNewsModel model);
}
