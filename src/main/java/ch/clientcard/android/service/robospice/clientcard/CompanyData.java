/*
 * Read-only holder of the company part of the /All answer: private fields with getters and no
 * setters, so values arrive only when the answer is deserialized.
 */
package ch.clientcard.android.service.robospice.clientcard;

import java.util.List;

/**
 * The company in the /All answer, with its locations and its point exchange (points earned per
 * unit of currency).
 */
public class CompanyData {

    private Integer id;
    private String name;
    private String logo;
    private String partnerUrl;
    private String mecMobileUrl;
    /**
     * Primitive boolean, so it is false when the answer omits it.
     */
    private boolean booking;
    private String googlePlay;
    private String appStore;
    private String currency;
    /**
     * Primitive, so it stays 0 when the key is missing; at 2.5 points per unit, a purchase of 20
     * gives 50 points.
     */
    private float currencyExchange;
    private List<LocationData> locations;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getPartnerUrl() {
        return partnerUrl;
    }

    public String getMecMobileUrl() {
        return mecMobileUrl;
    }

    public boolean getBooking() {
        return booking;
    }

    public String getGooglePlay() {
        return googlePlay;
    }

    public String getAppStore() {
        return appStore;
    }

    public String getCurrency() {
        return currency;
    }

    public float getCurrencyExchange() {
        return currencyExchange;
    }

    public List<LocationData> getLocations() {
        return locations;
    }
}
