package ch.clientcard.android.service.robospice.data;

/**
 * Body of /ValidatePhoneCode: the user token and the SMS code the user typed.
 */
public class ValidatePhoneCodeData {

    private String token;
    /**
     * A String, so leading zeros in the typed code are kept.
     */
    private String code;

    public ValidatePhoneCodeData(String token, String code) {
        this.token = token;
        this.code = code;
    }
}
