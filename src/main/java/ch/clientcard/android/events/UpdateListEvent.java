package ch.clientcard.android.events;

/**
 * Posted when stored news or rewards have changed (e.g. one was marked seen); the list showing
 * them reads them again.
 */
public enum UpdateListEvent {
    /**
     * Each value names one list to read again. The other list is left as it is.
     */
    NEWS,
    REWARDS
}
