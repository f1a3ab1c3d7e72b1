package ch.clientcard.android.base.adapter;

/**
 * A list item with a time order (milliseconds since the epoch, e.g. the date of a news item);
 * other cards are placed among such items by comparing with it.
 */
public abstract class BaseSortableModel extends BaseDivisibleModel {

    /**
     * Starts at 0, the epoch, until setOrder is called.
     */
    private long mOrder;

    public long getOrder() {
        return mOrder;
    }

    public void setOrder(long order) {
        mOrder = order;
    }
}
