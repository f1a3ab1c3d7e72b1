package ch.clientcard.android.service.db;

import android.database.sqlite.SQLiteOpenHelper;

import ch.clientcard.android.dao.db.models.NotificationInfo;
import ch.clientcard.android.models.NotificationInfoType;

import java.util.List;

/**
 * Stores when each feed card was first shown; the key is the card's type and item id.
 */
public class NotificationInfoDBService extends BaseDBService<NotificationInfo> {

    NotificationInfoDBService(SQLiteOpenHelper helper) {
        super(helper, DaoServiceFactory.TABLE_NOTIFICATION_INFOS, NotificationInfo.class);
    }

    /**
     * The first stored info of this card in any version, or null if it was never saved.
     */
    public NotificationInfo find(NotificationInfoType type, Integer id) {
        // Searches every version. A card shown once keeps its first time even after newer data
        // versions arrive.
        List<NotificationInfo> infos = query("server_id = ?", key(type.getValue(), id));
        // query orders by _id, so the first element is the earliest saved row.
        return infos.isEmpty() ? null : infos.get(0);
    }

    private static String key(String type, Integer itemId) {
        // For example, type "X" with item 12 gives "X#12". A null item id gives "X#null".
        return type + "#" + itemId;
    }

    @Override
    protected String getServerId(NotificationInfo info) {
        return key(info.getType(), info.getItemId());
    }

    @Override
    protected Long getVersion(NotificationInfo info) {
        return info.getVersion();
    }

    @Override
    protected void setRow(NotificationInfo info, long id, long version) {
        info.setId(id);
        info.setVersion(version);
    }
}
