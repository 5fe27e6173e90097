/*
 * Reads every setting from one static key/value map, which each constructor call replaces, and
 * derives typed views from it: the login and banner summaries, the system-message list parsed from
 * JSON, the sync intervals and the store feature flags. The static getters read those static
 * fields, so they reflect whichever SettingsManager was built last, while the instance fields
 * belong to each object. Build one from the database again after the props table changes.
 */
package com.callelio.nativstore.database;

import com.callelio.nativstore.model.AppDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The store's settings, kept as key/value rows in the props table (StoreDatabase.saveProps /
 * getProps). Constructing one reads the table again and refreshes the static state that the
 * static getters return; getInstance() returns the last one constructed (defaults before that).
 */
public class SettingsManager {
    private static HashMap<String, String> props = new HashMap<String, String>();
    private static AppDetails.AppSummary playLoginSettings = new AppDetails.AppSummary();
    private static AppDetails.AppBanner deviceSettings = new AppDetails.AppBanner();
    private static List<AppDetails.Attachment> systemMessages = new ArrayList<AppDetails.Attachment>();
    /**
     * Must stay declared after the other static fields: its constructor assigns them, and an
     * initializer placed later would overwrite those values with empty defaults.
     */
    private static SettingsManager instance = new SettingsManager();

    public final StoreConfig store;
    public long appInfoSyncInterval;
    public long updatesSearchInterval;
    public long appsSyncInterval;
    public long operationSyncInterval;
    public int mode;
    public long accountId;

    public SettingsManager(StoreDatabase database) {
        this(database.getProps());
    }

    private SettingsManager() {
        this(new HashMap<String, String>());
    }

    /**
     * The order of steps matters: props is swapped in first because every getter below reads it,
     * and instance is published last so getInstance never returns a half-built object.
     */
    private SettingsManager(HashMap<String, String> values) {
        props = values;

        AppDetails.AppSummary login = new AppDetails.AppSummary();
        login.installs = getInt("installs");
        login.loginStatus = getInt("login_status");
        playLoginSettings = login;

        AppDetails.AppBanner device = new AppDetails.AppBanner();
        device.baseUrl = getString("base_url");
        device.title = getString("title");
        device.message = getString("message");
        device.imageUrl = getString("image_url");
        // A missing "https" counts as 1, so the banner is visible unless the stored value is
        // something else; for example, "0" gives false.
        device.visible = getInt("https", 1) == 1;
        deviceSettings = device;

        List<AppDetails.Attachment> messages = new ArrayList<AppDetails.Attachment>();
        // A missing "messages" parses as "[]", an empty list; on malformed JSON, the entries
        // parsed before the error are kept.
        try {
            JSONArray array = new JSONArray(getString("messages", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AppDetails.Attachment message = new AppDetails.Attachment();
                // A missing field comes back as null rather than an empty string.
                message.url = o.optString("url", null);
                message.mimeType = o.optString("mimeType", null);
                message.name = o.optString("name", null);
                messages.add(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        systemMessages = messages;

        AppDetails.CacheTtl ttl = new AppDetails.CacheTtl();
        appInfoSyncInterval = getLong("app_info_sync_interval", ttl.longTtl);
        updatesSearchInterval = getLong("updates_search_interval", ttl.dailyTtl);
        appsSyncInterval = getLong("apps_sync_interval", ttl.mediumTtl);
        operationSyncInterval = getLong("operation_sync_interval", ttl.shortTtl);
        mode = getInt("mode");
        accountId = getLong("account_id", 0);
        // The flags default to store, categories and full store on and ask4app off; for example,
        // props holding only "ask4app"="1" turn all four on.
        store = new StoreConfig(getInt("store", 1) == 1, getInt("ask4app", 0) == 1,
                getInt("categories", 1) == 1, getInt("full_store", 1) == 1);
        instance = this;
    }

    public static SettingsManager getInstance() {
        return instance;
    }

    public static String getString(String key) {
        return props.get(key);
    }

    private static String getString(String key, String defaultValue) {
        String value = props.get(key);
        return value != null ? value : defaultValue;
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    private static int getInt(String key, int defaultValue) {
        String value = props.get(key);
        // An empty value counts as missing and yields the default; any other non-numeric text
        // makes parseInt throw NumberFormatException.
        return value != null && !value.isEmpty() ? Integer.parseInt(value) : defaultValue;
    }

    public static long getLong(String key, long defaultValue) {
        String value = props.get(key);
        // Follows the same rule as getInt, parsed as a long.
        return value != null && !value.isEmpty() ? Long.parseLong(value) : defaultValue;
    }

    /** u-mode: the developer/test mode ("umode" = 1). */
    public static boolean isUmodeEnabled() {
        return getInt("umode") == 1;
    }

    public static AppDetails.AppSummary getPlayLoginSettings() {
        return playLoginSettings;
    }

    public static AppDetails.AppBanner getDeviceSettings() {
        return deviceSettings;
    }

    public static List<AppDetails.Attachment> getSystemMessages() {
        return systemMessages;
    }

    /**
     * "gp_policy": 1 puts the store under the Google Play policy, which lets it look up Play details
     * and buy through Play (AppInfoLoader, DownloadThread); 0 (default) keeps Play out.
     */
    public static boolean isGpPolicyRestricted() {
        return getInt("gp_policy") == 1;
    }

    /**
     * Only 0 counts as open, and a missing key reads as 0; a value other than 0 or 1 makes this
     * and isGpPolicyRestricted both false.
     */
    public static boolean isGpPolicyOpen() {
        return getInt("gp_policy") == 0;
    }

    public static boolean hasAccount() {
        String account = getString("account");
        // A missing "account" and an empty one both mean no account.
        return account != null && !account.isEmpty();
    }

    /**
     * Which parts of the store the server enables for this device.
     */
    public static final class StoreConfig {
        /**
         * Immutable once built; the constructor is package-private, so only SettingsManager
         * creates one.
         */
        private final boolean enabled;
        private final boolean ask4AppEnabled;
        private final boolean categoriesEnabled;
        private final boolean fullStore;

        StoreConfig(boolean enabled, boolean ask4AppEnabled, boolean categoriesEnabled, boolean fullStore) {
            this.enabled = enabled;
            this.ask4AppEnabled = ask4AppEnabled;
            this.categoriesEnabled = categoriesEnabled;
            this.fullStore = fullStore;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isAsk4AppEnabled() {
            return ask4AppEnabled;
        }

        public boolean isCategoriesEnabled() {
            return categoriesEnabled;
        }

        public boolean isFullStore() {
            return fullStore;
        }
    }
}
