/*
 * Read-only holder filled from the answer's JSON; it has getters only, so nothing in the app sets
 * its values. The ids, counts and flags use boxed types, so a field missing from the answer can
 * stay null.
 */
package ch.clientcard.android.service.robospice.result.data;

/**
 * The "data" object of the full /SetProfile answer: the user's profile as the server stored it
 * (profileImage is a URL, birthday yyyy-MM-dd).
 */
public class UpdateUserProfileData {

    /**
     * Integer rather than int, so a missing id stays null; a caller that unboxes it must check for
     * null first.
     */
    private Integer id;
    private String firstName;
    private String lastName;
    private String profileImage;
    private String email;
    private String phone;
    private Boolean phoneVerified;
    private String birthday;
    private String gender;
    private Integer points;
    private Boolean sendPush;
    private Boolean rewardBanner;

    public Integer getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Returns a boxed Boolean, which may be null; using it directly in a condition would throw
     * NullPointerException on unboxing.
     */
    public Boolean isPhoneVerified() {
        return phoneVerified;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getGender() {
        return gender;
    }

    /**
     * Boxed like id; a missing point total is null, not 0.
     */
    public Integer getPoints() {
        return points;
    }

    /**
     * The two settings flags are boxed too, so a caller can tell an absent value from false.
     */
    public Boolean getSendPush() {
        return sendPush;
    }

    public Boolean getRewardBanner() {
        return rewardBanner;
    }
}
