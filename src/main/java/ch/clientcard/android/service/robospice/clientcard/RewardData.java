/*
 * Read-only holder of one reward from the /All answer, with getters only; boxed fields may be null
 * when the server leaves them out, while isSeen, a primitive, falls back to false.
 */
package ch.clientcard.android.service.robospice.clientcard;

import java.util.List;

/**
 * A reward in the /All answer (validUntil yyyy-MM-dd; aspectRatio image height / width); isSeen is
 * per user; locations lists where it is valid, empty meaning everywhere.
 */
public class RewardData {

    private Integer id;
    private String title;
    private String imageUrl;
    /**
     * Image height over width: an image 1080 pixels wide at 0.5 is drawn 540 high; null when the
     * answer has none.
     */
    private Float aspectRatio;
    private String offerValue;
    private String currency;
    private Integer requiredPoints;
    private String discountLabel;
    private String validUntil;
    private String validFor;
    private String notes;
    private boolean isSeen;
    /**
     * Empty means every location, so a filter must not treat an empty list as no match.
     */
    private List<RewardLocationData> locations;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Float getAspectRatio() {
        return aspectRatio;
    }

    public String getOfferValue() {
        return offerValue;
    }

    public String getCurrency() {
        return currency;
    }

    public Integer getRequiredPoints() {
        return requiredPoints;
    }

    public String getDiscountLabel() {
        return discountLabel;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public String getValidFor() {
        return validFor;
    }

    public String getNotes() {
        return notes;
    }

    public boolean getIsSeen() {
        return isSeen;
    }

    public List<RewardLocationData> getLocations() {
        return locations;
    }
}
