package ch.clientcard.android.events;

/**
 * The number of news items the user has not seen yet, shown as the news tab's badge.
 */
public class NewsCountEvent {

    private final int mCount;

    public NewsCountEvent(int count) {
        // Fixed when the event is made. A new count needs a new event.
        mCount = count;
    }

    public int getCount() {
        return mCount;
    }
}
