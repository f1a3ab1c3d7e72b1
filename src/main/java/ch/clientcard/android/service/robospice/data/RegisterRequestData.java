package ch.clientcard.android.service.robospice.data;

/**
 * Body of /Register: the new account's email and password (with its confirmation), the company the
 * app belongs to, this installation's id and the app's locale.
 */
public class RegisterRequestData {

    private String email;
    private String password;
    /**
     * Kept next to password as its own field; this class never compares the two.
     */
    private String confirmPassword;
    private String companyId;
    private String installationId;
    private String locale;

    /**
     * Values are stored as passed, in this argument order; the three leading Strings share a type,
     * so swapped arguments still compile.
     */
    public RegisterRequestData(String email, String password, String confirmPassword,
                               String companyId, String installationId, String locale) {
        this.email = email;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.companyId = companyId;
        this.installationId = installationId;
        this.locale = locale;
    }
}
