package ch.clientcard.android.service.robospice.data;

/**
 * Body of /setFireBaseToken: the user token, the device's push token and the platform name.
 */
public class FirebaseData {

    private String token;
    private String firebaseToken;
    private String platform;

    /**
     * All three values are stored as passed; null or empty ones are not checked here.
     */
    public FirebaseData(String token, String firebaseToken, String platform) {
        this.token = token;
        this.firebaseToken = firebaseToken;
        this.platform = platform;
    }
}
