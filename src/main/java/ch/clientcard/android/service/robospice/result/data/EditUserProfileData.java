package ch.clientcard.android.service.robospice.result.data;

/**
 * The "data" object of the email/phone /SetProfile answer: the stored email and phone, and whether
 * that phone is verified.
 */
public class EditUserProfileData {

    private String email;
    private String phone;
    private Boolean phoneVerified;

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Boxed: null when the flag is absent, and unboxing a null Boolean throws.
     */
    public Boolean isPhoneVerified() {
        return phoneVerified;
    }
}
