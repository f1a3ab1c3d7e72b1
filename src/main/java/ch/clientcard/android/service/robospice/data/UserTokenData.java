package ch.clientcard.android.service.robospice.data;

/**
 * Body of /SendSmsVerifyPhoneCode: the user token whose phone gets the SMS code.
 */
public class UserTokenData {

    private String token;

    /**
     * The token is stored as passed; a null one is not rejected.
     */
    public UserTokenData(String token) {
        this.token = token;
    }
}
