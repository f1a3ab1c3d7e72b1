/*
 * A serializable record of the stored user with plain accessors and no logic. Values go in and
 * come out unchanged, so callers must parse the date strings or map the gender name back to a
 * constant themselves. Because it is Serializable, a whole User can travel as one value in a
 * Bundle or Intent.
 */
package ch.clientcard.android.dao.db.models;

import java.io.Serializable;

/**
 * The signed-in user as stored on the device for one data version. getId() is the local row id,
 * getMId() the server id; dates are strings as the server sends them (birthday yyyy-MM-dd,
 * dateCreated yyyy-MM-dd HH:mm:ss).
 */
public class User implements Serializable {

    private Long mId;
    private Integer mMId;
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mPhone;
    /**
     * Flags and counts use wrapper types, so each may be null when no value was set. Unboxing a
     * null into boolean or int throws a NullPointerException.
     */
    private Boolean mPhoneVerified;
    private String mBirthday;
    private String mGender;
    private String mProfileImage;
    private Integer mPoints;
    private Boolean mSendPush;
    private Boolean mRewardBanner;
    private String mDateCreated;
    private Long mVersion;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public Integer getMId() {
        return mMId;
    }

    /**
     * The parameter is named mId, but it sets the server id mMId; only setId writes the local row
     * id.
     */
    public void setMId(Integer mId) {
        mMId = mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public Boolean getPhoneVerified() {
        return mPhoneVerified;
    }

    public void setPhoneVerified(Boolean phoneVerified) {
        mPhoneVerified = phoneVerified;
    }

    public String getBirthday() {
        return mBirthday;
    }

    /**
     * The value is stored as given; nothing here checks the yyyy-MM-dd form.
     */
    public void setBirthday(String birthday) {
        mBirthday = birthday;
    }

    /**
     * Lower-case name of a Gender constant ("male", "female", "other").
     */
    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public String getProfileImage() {
        return mProfileImage;
    }

    public void setProfileImage(String profileImage) {
        mProfileImage = profileImage;
    }

    public Integer getPoints() {
        return mPoints;
    }

    /**
     * Points are taken as given, with no range or sign check.
     */
    public void setPoints(Integer points) {
        mPoints = points;
    }

    public void setSendPush(Boolean sendPush) {
        mSendPush = sendPush;
    }

    public void setRewardBanner(Boolean rewardBanner) {
        mRewardBanner = rewardBanner;
    }

    public String getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(String dateCreated) {
        mDateCreated = dateCreated;
    }

    public Long getVersion() {
        return mVersion;
    }

    public void setVersion(Long version) {
        mVersion = version;
    }
}
