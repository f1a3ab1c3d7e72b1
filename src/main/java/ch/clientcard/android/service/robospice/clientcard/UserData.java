/*
 * Read-only holder of the signed-in user from the /All answer, with getters only and every field
 * boxed or a string, so any of them may be null when the server omits it.
 */
package ch.clientcard.android.service.robospice.clientcard;

/**
 * The signed-in user in the /All answer (birthday yyyy-MM-dd, dateCreated yyyy-MM-dd HH:mm:ss,
 * profileImage a URL).
 */
public class UserData {

    private Integer id;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    /**
     * Boxed, so null (not sent) is distinct from false (not verified).
     */
    private Boolean phoneVerified;
    /**
     * Both dates stay strings; birthday has no time part while dateCreated adds HH:mm:ss, so they
     * need different parsing patterns.
     */
    private String birthday;
    private String gender;
    private String profileImage;
    private Integer points;
    private String dateCreated;

    public Integer getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public Boolean getPhoneVerified() {
        return phoneVerified;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getGender() {
        return gender;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public Integer getPoints() {
        return points;
    }

    public String getDateCreated() {
        return dateCreated;
    }
}
