package ch.clientcard.android.events;

/**
 * Posted when the stored user's profile has changed; screens showing it read it again.
 */
public enum ProfileEvent {
    /**
     * The only value. It carries no data, so screens read the stored user again.
     */
    UPDATE
}
