/*
 * Decides per gesture whether the refresh layout may take the touch stream. ACTION_DOWN records
 * the start point and clears the sideways flag; each ACTION_MOVE compares the distance travelled
 * on both axes with the touch slop, and once a move counts as sideways the rest of the gesture is
 * left to the children. Everything else is decided by SwipeRefreshLayout itself.
 */
package ch.clientcard.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh layout that leaves sideways drags to its children (e.g. horizontally scrolling
 * tabs in the list), taking over only drags that go more down than sideways.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Distance a finger must travel before a move counts as a drag, in pixels for this screen.
     */
    private final int mTouchSlop;
    private float mStartX;
    private float mStartY;
    /**
     * Sticky for the whole gesture, so a later mostly-vertical move cannot start a refresh.
     */
    private boolean mHorizontalDrag;

    public CustomSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getX();
                mStartY = event.getY();
                mHorizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHorizontalDrag) {
                    return false;
                }
                float dx = Math.abs(event.getX() - mStartX);
                float dy = Math.abs(event.getY() - mStartY);
                // E.g. with a slop of 8, a move of dx 20 and dy 5 is sideways and kept from the
                // layout, while dx 20 and dy 30 goes on to super.
                if (dx > mTouchSlop && dx > dy) {
                    mHorizontalDrag = true;
                    // Returning false leaves the events with the child that is scrolling.
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
