package ch.clientcard.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * App settings kept in SharedPreferences: the data version in use, the user's token, the
 * company's point exchange, the push and banner switches, intro and push state, the installation
 * id and the server address. Setters write in the background; save() writes to disk at once.
 */
public class Settings {

    private static final String PREFS_NAME = "settings";
    private static final String KEY_CURRENT_VERSION = "current_version";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_CURRENCY = "currency";
    private static final String KEY_CURRENCY_EXCHANGE = "currency_exchange";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final String KEY_BANNER_ENABLED = "banner_enabled";
    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_SHOW_INTRO = "show_intro";
    private static final String KEY_LAST_PUSH = "last_push";
    private static final String KEY_SERVER_URL = "server_url";

    private static Settings sInstance;

    private final SharedPreferences mPrefs;

    private Settings(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Must run before getInstance, which returns null until then. The application context
        // keeps no activity alive.
        sInstance = new Settings(context.getApplicationContext());
    }

    public static Settings getInstance() {
        return sInstance;
    }

    /**
     * Writes every setting to disk now, waiting for the setters' background writes.
     */
    public void save() {
        mPrefs.edit().commit();
    }

    /**
     * The data version the stored models are read with; 0 before the first sync.
     */
    public long getCurrentVersion() {
        return mPrefs.getLong(KEY_CURRENT_VERSION, 0L);
    }

    public void setCurrentVersion(long version) {
        // apply changes memory at once and writes to disk in the background.
        mPrefs.edit().putLong(KEY_CURRENT_VERSION, version).apply();
    }

    /**
     * The signed-in user's token; empty when signed out.
     */
    public String getUserToken() {
        return mPrefs.getString(KEY_USER_TOKEN, "");
    }

    public void setUserToken(String token) {
        mPrefs.edit().putString(KEY_USER_TOKEN, token).apply();
    }

    /**
     * The currency that points are earned in, e.g. "CHF".
     */
    public String getCurrency() {
        return mPrefs.getString(KEY_CURRENCY, "");
    }

    public void setCurrency(String currency) {
        mPrefs.edit().putString(KEY_CURRENCY, currency).apply();
    }

    /**
     * Points earned per unit of the currency.
     */
    public float getCurrencyExchange() {
        // 0 until an exchange has been stored.
        return mPrefs.getFloat(KEY_CURRENCY_EXCHANGE, 0f);
    }

    public void setCurrencyExchange(float exchange) {
        mPrefs.edit().putFloat(KEY_CURRENCY_EXCHANGE, exchange).apply();
    }

    /**
     * A random id made on first use and kept for the life of the installation.
     */
    public String getInstallationId() {
        // The null default, rather than "", tells a missing id apart from a stored one.
        String id = mPrefs.getString(KEY_INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit, not apply, so the id is on disk before it is handed out.
            mPrefs.edit().putString(KEY_INSTALLATION_ID, id).commit();
        }
        return id;
    }

    public boolean isBannerEnabled() {
        // Banners and push are on until turned off; the intro stays off unless set.
        return mPrefs.getBoolean(KEY_BANNER_ENABLED, true);
    }

    public void setBannerEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_BANNER_ENABLED, enabled).apply();
    }

    public boolean isPushEnabled() {
        return mPrefs.getBoolean(KEY_PUSH_ENABLED, true);
    }

    public void setPushEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply();
    }

    /**
     * Whether the intro is still to be shown; set when a new account is made.
     */
    public boolean isShowIntro() {
        return mPrefs.getBoolean(KEY_SHOW_INTRO, false);
    }

    public void setShowIntro(boolean showIntro) {
        mPrefs.edit().putBoolean(KEY_SHOW_INTRO, showIntro).apply();
    }

    /**
     * Keeps the payload of the last push message handled.
     */
    public void setLastPush(String payload) {
        mPrefs.edit().putString(KEY_LAST_PUSH, payload).apply();
    }

    /**
     * The backend address without a trailing slash (Retrofit 1 adds paths starting with "/");
     * defaults to the production API.
     */
    public String getServerUrl() {
        // A stored address wins over the default.
        String url = mPrefs.getString(KEY_SERVER_URL, Constants.getBaseUrl() + Constants.API_VERSION);
        // Strips every trailing slash: "x/api//" becomes "x/api".
        return url.replaceAll("/+$", "");
    }

    public void setServerUrl(String url) {
        mPrefs.edit().putString(KEY_SERVER_URL, url).apply();
    }
}
