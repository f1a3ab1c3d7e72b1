/*
 * Notification types, each paired with its server string; findByValue matches a string
 * case-insensitively and falls back to UNDEFINED.
 */
package ch.clientcard.android.models;

public enum NotificationInfoType {

    TYPE_WELCOME("welcome"),
    TYPE_LOYALTY("type_loyalty"),
    TYPE_SHOPPING("type_shopping"),
    TYPE_EXPIRY_POINTS("expiry"),
    TYPE_USER_REMINDERS("reminders"),
    UNDEFINED("undefined");

    private final String mValue;

    NotificationInfoType(String value) {
        this.mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Package-private instance method, so it is called on any constant; for example "EXPIRY"
     * yields TYPE_EXPIRY_POINTS.
     */
    NotificationInfoType findByValue(String other) {
        for (NotificationInfoType val : values()) {
            if (other.equalsIgnoreCase(val.getValue())) {
                return val;
            }
        }
        return UNDEFINED;
    }
}
