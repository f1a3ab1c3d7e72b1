package ch.clientcard.android.adapter.news;

import android.util.Log;

import ch.clientcard.android.base.adapter.BaseSortableModel;
import ch.clientcard.android.dao.db.models.News;
import ch.clientcard.android.utils.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A news row of the feed. Its order is the news date, read in the same fixed GMT+1 zone as the
 * user's creation date the feed compares it with; a date that fails to parse gives order 0.
 */
public class NewsModel extends BaseSortableModel {

    private final News mModel;
    private final NewsListener mListener;

    public NewsModel(News news, NewsListener listener) {
        mModel = news;
        mListener = listener;
        try {
            SimpleDateFormat format = new SimpleDateFormat(Constants.FORMAT_DATA_TEMPLATE, Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("GMT+1:00"));
            // The date must not be null, since only ParseException is caught. On failure the order
            // stays 0, the epoch, which is earlier than any real news date.
            setOrder(format.parse(news.getDate()).getTime());
        } catch (ParseException e) {
            Log.e(NewsModel.class.getSimpleName(), e.getMessage());
        }
    }

    public News getModel() {
        return mModel;
    }

    public void onClick() {
        // The listener gets this row, not the News; the News comes from getModel().
        mListener.onItemClick(this);
    }
}
