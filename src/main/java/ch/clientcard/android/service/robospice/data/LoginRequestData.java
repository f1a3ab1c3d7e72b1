package ch.clientcard.android.service.robospice.data;

/**
 * Body of the login call. Nothing in the app sends that call, so the body has no fields.
 */
public class LoginRequestData {
}
