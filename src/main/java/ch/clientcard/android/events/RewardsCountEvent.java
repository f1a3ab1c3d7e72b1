package ch.clientcard.android.events;

/**
 * The number of rewards the user has not seen yet, shown as the rewards tab's badge.
 */
public class RewardsCountEvent {

    private final int mCount;

    public RewardsCountEvent(int count) {
        // Fixed when the event is made. A new count needs a new event.
        mCount = count;
    }

    public int getCount() {
        return mCount;
    }
}
