/*
 * Carries the profile fields to send, and can be passed between screens by flattening itself into
 * a Parcel. writeToParcel writes the eight strings and then the two flags, and the Parcel
 * constructor reads them back in that same order when CREATOR asks for an object. A caller builds
 * it with the empty constructor and the setters, and only the phone can be read back. Adding a
 * field means adding it at the same position on both sides.
 */
package ch.clientcard.android.service.robospice.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Body of the full /SetProfile call: token, email, names, avatar (base64; "" removes it, absent
 * keeps it), phone, birthday (yyyy-MM-dd or ""), gender and the two settings flags. It is also
 * handed to the phone screen as an intent extra, hence Parcelable.
 */
public class UpdateUserProfileRequestData implements Parcelable {

    /**
     * Every field starts as null and stays null until its setter runs; writeString and readString
     * carry null unchanged, so an unset field is still unset after the parcel round trip.
     */
    private String token;
    private String email;
    private String firstName;
    private String lastName;
    private String profileImage;
    private String phone;
    private String birthday;
    private String gender;
    private Boolean sendPush;
    private Boolean rewardBanner;

    public UpdateUserProfileRequestData() {
    }

    /**
     * Must read exactly in the order writeToParcel writes; swapping two reads here would put, for
     * example, the email into firstName on the receiving screen.
     */
    protected UpdateUserProfileRequestData(Parcel in) {
        token = in.readString();
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        profileImage = in.readString();
        phone = in.readString();
        birthday = in.readString();
        gender = in.readString();
        // readValue returns the Boolean written by writeValue or null, so "not set" stays apart
        // from false; the cast matches the Boolean that writeValue stored.
        sendPush = (Boolean) in.readValue(Boolean.class.getClassLoader());
        rewardBanner = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * The Android framework looks up this static field by name to rebuild the object from a
     * Parcel, so it must stay public, static and named CREATOR.
     */
    public static final Creator<UpdateUserProfileRequestData> CREATOR = new Creator<UpdateUserProfileRequestData>() {
        @Override
        public UpdateUserProfileRequestData createFromParcel(Parcel in) {
            return new UpdateUserProfileRequestData(in);
        }

        @Override
        public UpdateUserProfileRequestData[] newArray(int size) {
            // Returns an array of the requested size with every slot null; the framework fills it
            // in.
            return new UpdateUserProfileRequestData[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(profileImage);
        dest.writeString(phone);
        dest.writeString(birthday);
        dest.writeString(gender);
        // writeValue is used for the two Booleans because it can write null, which a primitive
        // boolean write could not; readValue in the constructor is its counterpart.
        dest.writeValue(sendPush);
        dest.writeValue(rewardBanner);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setSendPush(Boolean sendPush) {
        this.sendPush = sendPush;
    }

    public void setRewardBanner(Boolean rewardBanner) {
        this.rewardBanner = rewardBanner;
    }
}
