package ch.clientcard.android.service.robospice.result;

import ch.clientcard.android.dao.db.models.User;

/**
 * Outcome of sending the profile at sign-up (built by RegisterRequest, not read from JSON): the
 * status and message, and the user made from the server's profile. userAvatarResponse stays null
 * since the avatar travels inside the profile.
 */
public class RegisterResponse extends BaseResult {

    private User user;
    private String userAvatarResponse;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Nothing in this class assigns the field, so this returns null unless something else sets it.
     */
    public String getUserAvatarResponse() {
        return userAvatarResponse;
    }
}
