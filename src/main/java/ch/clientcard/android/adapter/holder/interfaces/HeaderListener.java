package ch.clientcard.android.adapter.holder.interfaces;

/**
 * Actions of the company header in PlaceAdapter: dial, all locations on the map, opening hours
 * of a location (by its id) and the address on the map.
 */
public interface HeaderListener {
    void clickPhone(String phone);

    void clickMap();

    /**
     * The id is a location's server id (Location.getMId()).
     */
    void openHours(String id);

    void openAddress();
}
