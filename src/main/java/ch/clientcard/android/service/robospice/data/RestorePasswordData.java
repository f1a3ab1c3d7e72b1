package ch.clientcard.android.service.robospice.data;

/**
 * Body of the forgotten-password call. Nothing in the app sends that call, so the body has no fields.
 */
public class RestorePasswordData {
}
