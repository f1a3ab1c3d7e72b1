/*
 * Plugs news items into the row storage of BaseDBService; the key within a version is the item's
 * id as text, so saving an id already stored in that version overwrites its row.
 */
package ch.clientcard.android.service.db;

import android.database.sqlite.SQLiteOpenHelper;

import ch.clientcard.android.dao.db.models.News;

/**
 * Stores the company's news per data version.
 */
public class NewsDBService extends BaseDBService<News> {

    NewsDBService(SQLiteOpenHelper helper) {
        super(helper, DaoServiceFactory.TABLE_NEWS, News.class);
    }

    @Override
    protected String getServerId(News news) {
        return String.valueOf(news.getMId());
    }

    @Override
    protected Long getVersion(News news) {
        return news.getVersion();
    }

    @Override
    protected void setRow(News news, long id, long version) {
        news.setId(id);
        news.setVersion(version);
    }
}
