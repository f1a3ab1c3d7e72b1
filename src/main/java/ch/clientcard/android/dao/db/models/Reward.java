/*
 * Holds one reward's data for one version as plain get/set pairs: each setter stores its argument
 * as given and each getter returns it unchanged, with no parsing or checks. The valid-at list
 * starts empty, so a freshly made reward reads as valid at every location until setLocations is
 * given a non-empty list.
 */
package ch.clientcard.android.dao.db.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A reward of the company for one data version. getId() is the local row id, getMId() the server
 * id; validUntil is yyyy-MM-dd; aspectRatio is the image's height / width (null when unknown).
 */
public class Reward implements Serializable {

    private Long mId;
    private Integer mMId;
    private String mTitle;
    private String mImageUrl;
    private Float mAspectRatio;
    private String mOfferValue;
    private String mCurrency;
    /**
     * Boxed, so null until set; code doing arithmetic on it needs a null check before unboxing.
     */
    private Integer mRequiredPoints;
    private String mDiscountLabel;
    /**
     * Stored as the text received; nothing here compares it with today's date.
     */
    private String mValidUntil;
    private String mValidFor;
    private String mNotes;
    /**
     * Primitive, so false until setIsSeen is called.
     */
    private boolean mIsSeen;
    private List<LocationMap> mLocations = new ArrayList<>();
    /**
     * A boxed Long, null until setVersion is called.
     */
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

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public Float getAspectRatio() {
        return mAspectRatio;
    }

    public void setAspectRatio(Float aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    public String getOfferValue() {
        return mOfferValue;
    }

    public void setOfferValue(String offerValue) {
        mOfferValue = offerValue;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public Integer getRequiredPoints() {
        return mRequiredPoints;
    }

    public void setRequiredPoints(Integer requiredPoints) {
        mRequiredPoints = requiredPoints;
    }

    public String getDiscountLabel() {
        return mDiscountLabel;
    }

    public void setDiscountLabel(String discountLabel) {
        mDiscountLabel = discountLabel;
    }

    public String getValidUntil() {
        return mValidUntil;
    }

    public void setValidUntil(String validUntil) {
        mValidUntil = validUntil;
    }

    public String getValidFor() {
        return mValidFor;
    }

    public void setValidFor(String validFor) {
        mValidFor = validFor;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    public boolean getIsSeen() {
        return mIsSeen;
    }

    public void setIsSeen(boolean isSeen) {
        mIsSeen = isSeen;
    }

    /**
     * The locations the reward is valid at; empty means all of the company's locations.
     */
    public List<LocationMap> getLocations() {
        return mLocations;
    }

    /**
     * Keeps the given list itself, not a copy; passing null makes getLocations() return null,
     * which is not the same as the empty all-locations case.
     */
    public void setLocations(List<LocationMap> locations) {
        mLocations = locations;
    }

    public Long getVersion() {
        return mVersion;
    }

    public void setVersion(Long version) {
        mVersion = version;
    }
}
