package ch.clientcard.android.adapter.news;

/**
 * Tap on the shopping (how it works) card of the news feed.
 */
public interface ShoppingListener {
    /**
     * Called with the tapped shopping card, which carries no data of its own.
     */
    void onItemClick(ShoppingModel model);
}
