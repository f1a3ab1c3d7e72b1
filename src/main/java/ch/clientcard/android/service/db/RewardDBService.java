package ch.clientcard.android.service.db;

import android.database.sqlite.SQLiteOpenHelper;

import ch.clientcard.android.dao.db.models.LocationMap;
import ch.clientcard.android.dao.db.models.Reward;

import java.util.List;

/**
 * Stores the company's rewards per data version, with the locations each is valid at (kept in
 * their own table, keyed to the reward's row).
 */
public class RewardDBService extends BaseDBService<Reward> {

    private final LocationMapStore mLocationMaps;

    RewardDBService(SQLiteOpenHelper helper) {
        super(helper, DaoServiceFactory.TABLE_REWARDS, Reward.class);
        // Only this service uses this store, so the location map table is written, read and
        // cleared only from here.
        mLocationMaps = new LocationMapStore(helper);
    }

    /**
     * The rewards with this server id in the version (one, or none if unknown).
     */
    public List<Reward> readAll(long version, int mId) {
        // Uncached, unlike readAll(long).
        return query("version = ? AND server_id = ?", String.valueOf(version), String.valueOf(mId));
    }

    /**
     * Saves the reward, then makes its locations the only ones stored for it.
     */
    @Override
    public synchronized void save(Reward reward) {
        super.save(reward);
        // Runs after super.save, which has set the reward's row id and version that the locations
        // are keyed to.
        mLocationMaps.replaceChildren(reward.getId(), reward.getVersion(), reward.getLocations());
    }

    @Override
    public synchronized void deleteAll() {
        super.deleteAll();
        // The location maps are cleared together with the rewards, so no map is left pointing at a
        // deleted reward row.
        mLocationMaps.deleteAll();
    }

    @Override
    protected void onRead(Reward reward) {
        // Read by the reward's row id, so they belong to this reward's version.
        reward.setLocations(mLocationMaps.readByParent(reward.getId()));
    }

    @Override
    protected String getServerId(Reward reward) {
        return String.valueOf(reward.getMId());
    }

    @Override
    protected Long getVersion(Reward reward) {
        return reward.getVersion();
    }

    @Override
    protected void setRow(Reward reward, long id, long version) {
        reward.setId(id);
        reward.setVersion(version);
    }

    /**
     * The table of the rewards' locations; a LocationMap's id is the location's server id, so
     * only its version comes from the row.
     */
    private static class LocationMapStore extends BaseDBService<LocationMap> {

        LocationMapStore(SQLiteOpenHelper helper) {
            super(helper, DaoServiceFactory.TABLE_LOCATION_MAPS, LocationMap.class);
        }

        @Override
        protected String getServerId(LocationMap map) {
            // The location's server id, which keeps it distinct from the reward's own id.
            return String.valueOf(map.getId());
        }

        @Override
        protected Long getVersion(LocationMap map) {
            return map.getVersion();
        }

        @Override
        protected void setRow(LocationMap map, long id, long version) {
            // The row id is left out on purpose: the map's id already holds the location's server
            // id and would be overwritten.
            map.setVersion(version);
        }
    }
}
