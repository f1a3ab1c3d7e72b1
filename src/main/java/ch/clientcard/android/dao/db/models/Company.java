/*
 * Holds the company's data for one version as plain get/set pairs: each setter stores its argument
 * as given, null included, and each getter hands it back unchanged, with no checks or conversions.
 * The only field that is not a single value, the location list, starts empty, so a freshly made
 * company returns an empty list rather than null.
 */
package ch.clientcard.android.dao.db.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The company (the app's one client) for one data version, with its locations. getId() is the
 * local row id, getMId() the server id; mecMobileUrl is the web shop / booking page.
 */
public class Company implements Serializable {

    private Long mId;
    private Integer mMId;
    private String mName;
    private String mLogo;
    private String mPartnerUrl;
    private String mMecMobileUrl;
    /**
     * Primitive, so false until setBooking is called.
     */
    private boolean mBooking;
    private String mGooglePlay;
    private String mAppStore;
    /**
     * Starts as an empty list so getLocations() is not null on a new object.
     */
    private List<Location> mLocations = new ArrayList<>();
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
     * The parameter is the server id despite its name; it is written to mMId, not to the local row
     * id mId.
     */
    public void setMId(Integer mId) {
        mMId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getLogo() {
        return mLogo;
    }

    public void setLogo(String logo) {
        mLogo = logo;
    }

    public String getPartnerUrl() {
        return mPartnerUrl;
    }

    public void setPartnerUrl(String partnerUrl) {
        mPartnerUrl = partnerUrl;
    }

    public String getMecMobileUrl() {
        return mMecMobileUrl;
    }

    public void setMecMobileUrl(String mecMobileUrl) {
        mMecMobileUrl = mecMobileUrl;
    }

    public boolean getBooking() {
        return mBooking;
    }

    public void setBooking(boolean booking) {
        mBooking = booking;
    }

    /**
     * Store address of the Android app.
     */
    public String getGooglePlay() {
        return mGooglePlay;
    }

    public void setGooglePlay(String googlePlay) {
        mGooglePlay = googlePlay;
    }

    /**
     * Store address of the iOS app.
     */
    public String getAppStore() {
        return mAppStore;
    }

    public void setAppStore(String appStore) {
        mAppStore = appStore;
    }

    public List<Location> getLocations() {
        return mLocations;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to that list show through
     * getLocations().
     */
    public void setLocations(List<Location> locations) {
        mLocations = locations;
    }

    public Long getVersion() {
        return mVersion;
    }

    public void setVersion(Long version) {
        mVersion = version;
    }
}
