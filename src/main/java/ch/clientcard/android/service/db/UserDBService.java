package ch.clientcard.android.service.db;

import android.database.sqlite.SQLiteOpenHelper;

import ch.clientcard.android.dao.db.models.User;

/**
 * Stores the signed-in user per data version.
 */
public class UserDBService extends BaseDBService<User> {

    UserDBService(SQLiteOpenHelper helper) {
        super(helper, DaoServiceFactory.TABLE_USERS, User.class);
    }

    /**
     * Deletes the rows of the user with this server id in every version, before a fresh copy of
     * the user is saved.
     */
    public void deleteOldUserData(Integer mId) {
        // Not limited to a version. delete also clears the cache, so the next readAll reads again.
        delete("server_id = ?", String.valueOf(mId));
    }

    @Override
    protected String getServerId(User user) {
        // The server id is stored as text. For example, user id 9 becomes "9".
        return String.valueOf(user.getMId());
    }

    @Override
    protected Long getVersion(User user) {
        return user.getVersion();
    }

    @Override
    protected void setRow(User user, long id, long version) {
        user.setId(id);
        user.setVersion(version);
    }
}
