package ch.clientcard.android.service.robospice.data;

/**
 * Body of /logout: the user token the server ends.
 */
public class LogoutData {

    private String token;

    /**
     * The token is stored as passed; a null one is not rejected.
     */
    public LogoutData(String token) {
        this.token = token;
    }
}
