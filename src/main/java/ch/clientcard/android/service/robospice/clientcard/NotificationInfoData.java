package ch.clientcard.android.service.robospice.clientcard;

/**
 * When a feed card (a NotificationInfoType value and an item id) was first shown to the user, in
 * epoch milliseconds.
 */
public class NotificationInfoData {

    /**
     * Together with type, this forms the key NotificationInfoDBService stores the card under.
     */
    private Integer itemId;
    private String type;
    /**
     * Epoch milliseconds: 1500 means 1.5 s after the epoch. It may be null.
     */
    private Long timeShowed;

    public Integer getItemId() {
        return itemId;
    }

    public String getType() {
        return type;
    }

    public Long getTimeShowed() {
        return timeShowed;
    }
}
