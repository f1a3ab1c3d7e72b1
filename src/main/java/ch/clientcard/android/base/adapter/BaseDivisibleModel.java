package ch.clientcard.android.base.adapter;

/**
 * A list item that can draw a divider line above and below itself; the adapter shows the item's
 * divider views from these flags.
 */
public abstract class BaseDivisibleModel extends BaseModel {

    /**
     * Both flags start false, so an item has no divider lines until its setters are called.
     */
    private boolean mHasTopDivider;
    private boolean mHasBottomDivider;

    public boolean hasTopDivider() {
        return mHasTopDivider;
    }

    public void setHasTopDivider(boolean hasTopDivider) {
        mHasTopDivider = hasTopDivider;
    }

    public boolean hasBottomDivider() {
        return mHasBottomDivider;
    }

    public void setHasBottomDivider(boolean hasBottomDivider) {
        mHasBottomDivider = hasBottomDivider;
    }
}
