package ch.clientcard.android.service.robospice.data;

/**
 * Body of the /All call: the user token whose data the server sends back.
 */
public class TokenData {

    private String token;

    /**
     * Stored as passed; AllDataRequest builds one from its token for each sync.
     */
    public TokenData(String token) {
        this.token = token;
    }
}
