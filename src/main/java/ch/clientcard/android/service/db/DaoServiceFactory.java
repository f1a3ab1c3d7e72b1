package ch.clientcard.android.service.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the app's SQLite database and hands out one DB service per model; init(Context) must run
 * first (the Application class calls it).
 */
public class DaoServiceFactory {

    static final String TABLE_USERS = "users";
    static final String TABLE_COMPANIES = "companies";
    static final String TABLE_LOCATIONS = "locations";
    static final String TABLE_REWARDS = "rewards";
    static final String TABLE_LOCATION_MAPS = "location_maps";
    static final String TABLE_NEWS = "news";
    static final String TABLE_NOTIFICATION_INFOS = "notification_infos";

    /**
     * onCreate and onUpgrade go through this list. A table left out of it is never created or
     * dropped.
     */
    private static final String[] TABLES = {TABLE_USERS, TABLE_COMPANIES, TABLE_LOCATIONS, TABLE_REWARDS,
            TABLE_LOCATION_MAPS, TABLE_NEWS, TABLE_NOTIFICATION_INFOS};

    private static DaoServiceFactory sInstance;

    private final Map<Class<?>, BaseDBService<?>> mServices = new HashMap<>();

    private DaoServiceFactory(Context context) {
        SQLiteOpenHelper helper = new DbHelper(context);
        // One LocationDBService serves both the registry and CompanyDBService. Location writes
        // made while saving a company therefore clear the same cache that readers of the service
        // use.
        LocationDBService locationService = new LocationDBService(helper);
        mServices.put(UserDBService.class, new UserDBService(helper));
        mServices.put(LocationDBService.class, locationService);
        mServices.put(CompanyDBService.class, new CompanyDBService(helper, locationService));
        mServices.put(RewardDBService.class, new RewardDBService(helper));
        mServices.put(NewsDBService.class, new NewsDBService(helper));
        mServices.put(NotificationInfoDBService.class, new NotificationInfoDBService(helper));
    }

    public static void init(Context context) {
        // Keeps only the application context, so the singleton holds no Activity.
        sInstance = new DaoServiceFactory(context.getApplicationContext());
    }

    public static DaoServiceFactory getInstance() {
        // Null until init(Context) has run.
        return sInstance;
    }

    public <S extends BaseDBService<?>> S getService(Class<S> type) {
        // Returns null for a class that is not registered. RewardDBService's location map table is
        // not registered.
        return type.cast(mServices.get(type));
    }

    /**
     * Creates the tables: each row holds a model's data version, server id, parent row (the
     * company of a location, the reward of a location map) and fields as JSON.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        private static final String DB_NAME = "clientcard.db";
        /**
         * Raising this number makes onUpgrade drop all tables with their data.
         */
        private static final int DB_VERSION = 1;

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String table : TABLES) {
                // AUTOINCREMENT keeps row ids from being reused after deletes, so a parent_id
                // never points at a newer, unrelated row.
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "version INTEGER NOT NULL, server_id TEXT, parent_id INTEGER, data TEXT NOT NULL)");
                // Serves save's lookup by version and server_id, and readAll by version through
                // the index's leading column.
                db.execSQL("CREATE INDEX " + table + "_version ON " + table + " (version, server_id)");
            }
        }

        /**
         * The stored data is a copy of the server's, so an upgrade starts empty and the next sync
         * fills it again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String table : TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }
}
