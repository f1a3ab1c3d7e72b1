package ch.clientcard.android.service.db;

import android.database.sqlite.SQLiteOpenHelper;

import ch.clientcard.android.dao.db.models.Location;

import java.util.List;

/**
 * Stores the company's locations per data version, each keyed to its company's row (saving a
 * company saves its locations).
 */
public class LocationDBService extends BaseDBService<Location> {

    LocationDBService(SQLiteOpenHelper helper) {
        super(helper, DaoServiceFactory.TABLE_LOCATIONS, Location.class);
    }

    /**
     * The locations with this server id in the version (one, or none if unknown).
     */
    public List<Location> readByServerId(String mId, long version) {
        // Uncached. It finds the location whether or not it was saved through a company.
        return query("server_id = ? AND version = ?", mId, String.valueOf(version));
    }

    List<Location> readByCompany(long companyId) {
        // Locations are stored only under a company's row; see saveForCompany.
        return readByParent(companyId);
    }

    void saveForCompany(long companyId, long version, List<Location> locations) {
        // Replaces every location of that company row with the given list, under the company's
        // version.
        replaceChildren(companyId, version, locations);
    }

    @Override
    protected String getServerId(Location location) {
        // getMId is stored as given, with no conversion.
        return location.getMId();
    }

    @Override
    protected Long getVersion(Location location) {
        return location.getVersion();
    }

    @Override
    protected void setRow(Location location, long id, long version) {
        location.setId(id);
        location.setVersion(version);
    }
}
