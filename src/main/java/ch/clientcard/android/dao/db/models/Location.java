/*
 * Holds one shop's data for one version as plain get/set pairs with no checks: each setter stores
 * its argument as given and each getter returns it unchanged. Nothing here parses or relates the
 * fields, so the opening times stay text exactly as received and the two times of a day are set
 * and read independently of each other.
 */
package ch.clientcard.android.dao.db.models;

import java.io.Serializable;

/**
 * A shop of the company for one data version. getId() is the local row id, getMId() the server id
 * (a number as text); lat/lon are degrees; dayNstart/dayNend are the opening and closing times
 * shown for day N, Monday (1) to Sunday (7), empty or null when closed.
 */
public class Location implements Serializable {

    private Long mId;
    /**
     * Text, while LocationMap.getId() holds the same server id as a number, so matching a reward's
     * locations against shops needs a conversion such as Long.parseLong on this value.
     */
    private String mMId;
    private String mName;
    private String mAddress;
    private String mZip;
    private String mCity;
    private String mPhone;
    /**
     * Primitive floats, so a location whose coordinates were never set reads as 0, 0 rather than
     * null.
     */
    private float mLat;
    private float mLon;
    /**
     * Seven start/end pairs, one per weekday, each a separate field with its own getter and
     * setter, so code that walks the week has to call all fourteen by name.
     */
    private String mDay1start;
    private String mDay1end;
    private String mDay2start;
    private String mDay2end;
    private String mDay3start;
    private String mDay3end;
    private String mDay4start;
    private String mDay4end;
    private String mDay5start;
    private String mDay5end;
    private String mDay6start;
    private String mDay6end;
    private String mDay7start;
    private String mDay7end;
    /**
     * A boxed Long, so null until setVersion is called.
     */
    private Long mVersion;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public String getMId() {
        return mMId;
    }

    /**
     * The parameter is the server id despite its name; it goes to mMId, leaving the local row id
     * mId alone.
     */
    public void setMId(String mId) {
        mMId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getZip() {
        return mZip;
    }

    public void setZip(String zip) {
        mZip = zip;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    /**
     * Returns the stored float; a float carries about seven significant digits, so a coordinate
     * such as 47.123456 keeps roughly five decimal places.
     */
    public float getLat() {
        return mLat;
    }

    public void setLat(float lat) {
        mLat = lat;
    }

    public float getLon() {
        return mLon;
    }

    public void setLon(float lon) {
        mLon = lon;
    }

    public String getDay1start() {
        return mDay1start;
    }

    public void setDay1start(String day1start) {
        mDay1start = day1start;
    }

    public String getDay1end() {
        return mDay1end;
    }

    public void setDay1end(String day1end) {
        mDay1end = day1end;
    }

    public String getDay2start() {
        return mDay2start;
    }

    public void setDay2start(String day2start) {
        mDay2start = day2start;
    }

    public String getDay2end() {
        return mDay2end;
    }

    public void setDay2end(String day2end) {
        mDay2end = day2end;
    }

    public String getDay3start() {
        return mDay3start;
    }

    public void setDay3start(String day3start) {
        mDay3start = day3start;
    }

    public String getDay3end() {
        return mDay3end;
    }

    public void setDay3end(String day3end) {
        mDay3end = day3end;
    }

    public String getDay4start() {
        return mDay4start;
    }

    public void setDay4start(String day4start) {
        mDay4start = day4start;
    }

    public String getDay4end() {
        return mDay4end;
    }

    public void setDay4end(String day4end) {
        mDay4end = day4end;
    }

    public String getDay5start() {
        return mDay5start;
    }

    public void setDay5start(String day5start) {
        mDay5start = day5start;
    }

    public String getDay5end() {
        return mDay5end;
    }

    public void setDay5end(String day5end) {
        mDay5end = day5end;
    }

    public String getDay6start() {
        return mDay6start;
    }

    public void setDay6start(String day6start) {
        mDay6start = day6start;
    }

    public String getDay6end() {
        return mDay6end;
    }

    public void setDay6end(String day6end) {
        mDay6end = day6end;
    }

    public String getDay7start() {
        return mDay7start;
    }

    public void setDay7start(String day7start) {
        mDay7start = day7start;
    }

    public String getDay7end() {
        return mDay7end;
    }

    public void setDay7end(String day7end) {
        mDay7end = day7end;
    }

    public Long getVersion() {
        return mVersion;
    }

    public void setVersion(Long version) {
        mVersion = version;
    }
}
