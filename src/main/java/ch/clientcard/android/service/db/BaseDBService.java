package ch.clientcard.android.service.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ch.clientcard.android.utils.Settings;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the DB services. Each model has its own table (see DaoServiceFactory) whose rows hold
 * the data version, the model's server id (its key within a version), the row of the model it
 * belongs to (parent_id, e.g. a location's company) and the model's fields as JSON. Reads of a
 * version are cached until the next write or clear().
 */
public abstract class BaseDBService<T> {

    /**
     * Lists of models (a company's locations, a reward's locations) live in their own tables.
     */
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        // Lists of models live in their own tables and are filled by onRead, so they are kept out
        // of the JSON.
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            // Only fields declared exactly as List are left out. A field declared as ArrayList
            // would still be written into the JSON.
            return field.getDeclaredClass() == List.class;
        }

        @Override
        public boolean shouldSkipClass(Class<?> type) {
            return false;
        }
    }).create();

    private final SQLiteOpenHelper mHelper;
    private final String mTable;
    private final Class<T> mType;
    /**
     * Maps a version to its rows as last read. Every write to this table clears all versions at
     * once.
     */
    private final Map<Long, List<T>> mCache = new HashMap<>();

    protected BaseDBService(SQLiteOpenHelper helper, String table, Class<T> type) {
        mHelper = helper;
        mTable = table;
        mType = type;
    }

    /**
     * The model's key within a version.
     */
    protected abstract String getServerId(T model);

    protected abstract Long getVersion(T model);

    /**
     * Gives a model just read or saved its row id and version.
     */
    protected abstract void setRow(T model, long id, long version);

    /**
     * Called for each model read, after setRow; fills what is kept in other tables.
     */
    protected void onRead(T model) {
    }

    /**
     * The models of one version in the order they were first saved.
     */
    public synchronized List<T> readAll(long version) {
        // A version with no rows caches an empty list, so later reads skip the database until the
        // next write.
        List<T> models = mCache.get(version);
        if (models == null) {
            models = query("version = ?", String.valueOf(version));
            mCache.put(version, models);
        }
        // The list is a copy, so callers can add or remove items without touching the cache. The
        // models in it are the cached objects themselves.
        return new ArrayList<>(models);
    }

    /**
     * Stores the model under its version, or the current one when it has none, replacing the row
     * with the same server id in that version.
     */
    public synchronized void save(T model) {
        // A model without a version goes to the current one from Settings. setRow below gives it
        // that version.
        long version = getVersion(model) != null ? getVersion(model) : Settings.getInstance().getCurrentVersion();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = toValues(model, version, null);
        String[] args = {String.valueOf(version), getServerId(model)};
        // Ordered by _id, so if a version holds the same server id twice, the oldest row is the
        // one updated.
        Cursor cursor = db.query(mTable, new String[]{"_id"}, "version = ? AND server_id = ?", args, null, null, "_id");
        long id;
        try {
            // -1 means no row yet. AUTOINCREMENT ids start at 1, so it never clashes with a real
            // id.
            id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
        if (id == -1) {
            id = db.insertOrThrow(mTable, null, values);
        } else {
            db.update(mTable, values, "_id = ?", new String[]{String.valueOf(id)});
        }
        setRow(model, id, version);
        // Clears every version, not just the saved one.
        mCache.clear();
    }

    /**
     * Forgets the cached reads, so the next readAll reads the database again.
     */
    public synchronized void clear() {
        mCache.clear();
    }

    /**
     * Deletes every row of the table.
     */
    public synchronized void deleteAll() {
        delete(null);
    }

    /**
     * Reads the models of the rows matching the selection, uncached, in row order.
     */
    protected synchronized List<T> query(String selection, String... args) {
        List<T> models = new ArrayList<>();
        Cursor cursor = mHelper.getReadableDatabase().query(mTable, new String[]{"_id", "version", "data"},
                selection, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // List fields come back null here, because GSON skipped them when writing; onRead
                // refills them.
                T model = GSON.fromJson(cursor.getString(2), mType);
                setRow(model, cursor.getLong(0), cursor.getLong(1));
                onRead(model);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    protected synchronized void delete(String where, String... args) {
        mHelper.getWritableDatabase().delete(mTable, where, args);
        mCache.clear();
    }

    /**
     * Reads the models that belong to the given row of another table.
     */
    protected List<T> readByParent(long parentId) {
        // Uncached, and not limited to one version. Row ids are unique, so a parent row already
        // implies its version.
        return query("parent_id = ?", String.valueOf(parentId));
    }

    /**
     * Makes the given models the only ones belonging to the given row of another table, under
     * that row's version.
     */
    protected synchronized void replaceChildren(long parentId, long version, List<T> models) {
        // Deleting first means a null or empty list leaves the parent with no children. delete
        // also clears the cache.
        delete("parent_id = ?", String.valueOf(parentId));
        if (models == null) {
            return;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        for (T model : models) {
            // Always inserts, so the children get new row ids on every save of their parent.
            long id = db.insertOrThrow(mTable, null, toValues(model, version, parentId));
            setRow(model, id, version);
        }
    }

    /**
     * parentId is null for a top-level save.
     */
    private ContentValues toValues(T model, long version, Long parentId) {
        ContentValues values = new ContentValues();
        values.put("version", version);
        values.put("server_id", getServerId(model));
        // Without a parent an update keeps the row's parent.
        if (parentId != null) {
            values.put("parent_id", parentId);
        }
        values.put("data", GSON.toJson(model));
        return values;
    }
}
