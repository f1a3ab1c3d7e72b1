package ch.clientcard.android.dao.db.models;

import java.io.Serializable;

/**
 * When a feed card (a NotificationInfoType value plus an item id) was first shown, in epoch
 * milliseconds; it fixes the card's place in the news feed.
 */
public class NotificationInfo implements Serializable {

    private Long mId;
    private Integer mItemId;
    private String mType;
    /**
     * Boxed, so it is null after the no-argument constructor, and unboxing it then throws
     * NullPointerException.
     */
    private Long mTimeShowed;
    private Long mVersion;

    public NotificationInfo() {
    }

    /**
     * The version is not taken here and stays null until setVersion is called.
     */
    public NotificationInfo(Long id, Integer itemId, String type, Long timeShowed) {
        mId = id;
        mItemId = itemId;
        mType = type;
        mTimeShowed = timeShowed;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public Integer getItemId() {
        return mItemId;
    }

    /**
     * A NotificationInfoType value, e.g. "welcome".
     */
    public String getType() {
        return mType;
    }

    public Long getTimeShowed() {
        return mTimeShowed;
    }

    public Long getVersion() {
        return mVersion;
    }

    public void setVersion(Long version) {
        mVersion = version;
    }
}
