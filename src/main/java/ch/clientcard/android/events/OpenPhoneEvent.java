package ch.clientcard.android.events;

/**
 * Asks the screen showing the company to call it.
 */
public class OpenPhoneEvent {
}
