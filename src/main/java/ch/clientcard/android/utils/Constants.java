/*
 * Holds app-wide constant keys, date patterns, sizes and server addresses, plus two helpers that
 * build URLs; the private constructor keeps the class from being instantiated.
 */
package ch.clientcard.android.utils;

public class Constants {

    private Constants() {

    }

    public static final String ID_TAG = "ID_TAG";
    public static final String LOCATION_TAG = "LOCATION_TAG";

    /**
     * In the usual Java date-pattern letters MM is the month and HH the 24-hour hour, so swapping
     * case changes the meaning.
     */
    public static final String FORMAT_DATA_TEMPLATE = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_DATA_YEAR_TEMPLATE = "yyyy-MM-dd";
    public static final  String FORMAT_DATA_PROFILE_TEMPLATE = "dd.MM.yyyy";
    public static final  String FORMAT_DATA_OTHER_TEMPLATE = "dd/MM/yyyy";
    public static final String TYPE_GIFT = "coupon";

    public static final int LOGO_DELAY = 3000;
    public static final String TITLE_KEY = "TITLE_KEY";
    public static final String URL_KEY = "URL_KEY";

    public static final String VERSION = "VERSION";
    public static final String POSITION = "POSITION";

    public static final String PUSH_DIALOG_TAG = "PUSH_DIALOG_TAG" ;
    public static final String PUSH_PAYLOAD_TAG = "payload";
    public static final int SHARED_VERSION = 3;
    public static final int IMAGE_WIDTH = 600;

    public static final int AVATAR_SIZE = 500;
    public static final Float COUPON_ASPECT_RATIO = 0.62666F;
    public static final String BASE_URL_DEV = "https://dev.loyalty-app.example/";
    public static final String BASE_URL_TEST = "https://test.loyalty-app.example/";

    public static final String BASE_URL = "https://loyalty-app.example/";
    public static final String API_VERSION = "api/v1/";

    /**
     * extensionLocalizedUrl must hold two %s slots, filled with company id then locale in that
     * order.
     */
    public static final String getLocalizedUrl(String extensionLocalizedUrl, String companyId, String locale) {

        // Arguments fill the %s slots in order, so a template "%s/%s" with "12" and "de" gives
        // "12/de"; extra arguments are ignored, and missing ones throw
        // MissingFormatArgumentException.
        return String.format(extensionLocalizedUrl, companyId, locale);
    }

    /**
     * Always returns the production BASE_URL; the DEV and TEST addresses are never chosen here,
     * and API_VERSION is not appended.
     */
    public static final String getBaseUrl() {

        return BASE_URL;
    }


}
