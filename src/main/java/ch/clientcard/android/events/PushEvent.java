package ch.clientcard.android.events;

/**
 * A push message for the app's screens.
 */
public class PushEvent {
}
