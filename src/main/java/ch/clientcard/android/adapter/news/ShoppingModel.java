package ch.clientcard.android.adapter.news;

import ch.clientcard.android.base.adapter.BaseDivisibleModel;

/**
 * The shopping card of the feed, shown when scanning is allowed; its text is fixed.
 */
public class ShoppingModel extends BaseDivisibleModel {

    private final ShoppingListener mListener;

    /**
     * The listener must not be null, because onClick() calls it without a check.
     */
    public ShoppingModel(ShoppingListener listener) {
        mListener = listener;
    }

    public void onClick() {
        mListener.onItemClick(this);
    }
}
