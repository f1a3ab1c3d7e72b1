/*
 * Read-only holder of one company location from the /All answer, with getters only; the week's
 * hours are seven start/end pairs, so code for a given day picks the pair by number, for example
 * Wednesday is day3start to day3end.
 */
package ch.clientcard.android.service.robospice.clientcard;

/**
 * A location of the company in the /All answer; lat/lon in degrees, dayNstart/dayNend the opening
 * hours (HH:mm) of day N, Monday (1) to Sunday (7), null or empty when closed.
 */
public class LocationData {

    /**
     * Long, the same type as the id of RewardLocationData, which names the locations a reward is
     * valid at.
     */
    private Long id;
    private String name;
    private String address;
    private String zip;
    private String city;
    private String phone;
    /**
     * Floats keep about seven significant digits: near 47 degrees a step is about 4e-6 degrees,
     * under half a metre; as primitives both read 0 when missing.
     */
    private float lat;
    private float lon;
    /**
     * Each start pairs with the end of the same number; a closed day leaves both null or empty, so
     * both must be checked before parsing as HH:mm.
     */
    private String day1start;
    private String day1end;
    private String day2start;
    private String day2end;
    private String day3start;
    private String day3end;
    private String day4start;
    private String day4end;
    private String day5start;
    private String day5end;
    private String day6start;
    private String day6end;
    private String day7start;
    private String day7end;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public float getLat() {
        return lat;
    }

    public float getLon() {
        return lon;
    }

    public String getDay1start() {
        return day1start;
    }

    public String getDay1end() {
        return day1end;
    }

    public String getDay2start() {
        return day2start;
    }

    public String getDay2end() {
        return day2end;
    }

    public String getDay3start() {
        return day3start;
    }

    public String getDay3end() {
        return day3end;
    }

    public String getDay4start() {
        return day4start;
    }

    public String getDay4end() {
        return day4end;
    }

    public String getDay5start() {
        return day5start;
    }

    public String getDay5end() {
        return day5end;
    }

    public String getDay6start() {
        return day6start;
    }

    public String getDay6end() {
        return day6end;
    }

    public String getDay7start() {
        return day7start;
    }

    public String getDay7end() {
        return day7end;
    }
}
