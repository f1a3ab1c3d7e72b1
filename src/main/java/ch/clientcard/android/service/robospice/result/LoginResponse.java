package ch.clientcard.android.service.robospice.result;

/**
 * Answer of /Register (and /Login): "data" holds the token of the signed-in user.
 */
public class LoginResponse extends BaseResult {

    private LoginData data;

    /**
     * Never assigned in this class, so it can be null; check it before calling getToken().
     */
    public LoginData getData() {
        return data;
    }

    /**
     * The "data" object of the answer.
     */
    public static class LoginData {

        private String token;

        public String getToken() {
            return token;
        }
    }
}
