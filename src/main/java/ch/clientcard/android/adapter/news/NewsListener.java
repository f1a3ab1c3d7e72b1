package ch.clientcard.android.adapter.news;

/**
 * Tap on a news row of the news feed.
 */
public interface NewsListener {
    void onItemClick(NewsModel model);
}
