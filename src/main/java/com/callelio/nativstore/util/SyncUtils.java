/*
 * Decides when each background sync, search, download and notification is due, using timestamps
 * kept in the default shared preferences, plus one kept by SettingsManager. Each needs* method
 * takes the stored last time, an interval from SettingsPrefs or SettingsManager defaults, and the
 * current time from ClockUtils, then logs its decision. The matching set* and mark* methods store
 * the current time, and callers must run them after the work is done, or the same work stays due.
 */
package com.callelio.nativstore.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.util.log.Logger;

import java.util.concurrent.TimeUnit;

public final class SyncUtils {
    public static final long ONE_DAY = TimeUnit.DAYS.toMillis(1);
    public static final long EIGHT_HOURS = TimeUnit.HOURS.toMillis(8);
    public static final long TWENTY_EIGHT_HOURS = TimeUnit.HOURS.toMillis(28);
    public static final long EIGHTEEN_HOURS = TimeUnit.HOURS.toMillis(18);
    public static final long NINE_HOURS = TimeUnit.HOURS.toMillis(9);

    /**
     * Returns 0 when no sync has been recorded, which every due check treats as long overdue.
     */
    public static long getLastUpdateSync(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("last_update_sync", 0);
    }

    public static void setPrefOtaRml(Context context, long millis) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("pref_ota_rml", millis).apply();
    }

    public static void markSynced(Context context, boolean status) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores the time and the outcome together, so getLastUpdateSyncStatus reports the result
        // of the latest recorded sync.
        prefs.edit().putLong("last_update_sync", ClockUtils.now().getTime()).putBoolean("last_update_sync_status", status).apply();
    }

    public static boolean canSync() {
        return true;
    }

    public static boolean needsAppInfoSync(long lastSync, boolean isVerified) {
        // Once an app has been synced before and is verified, it is never due again, whatever the
        // interval.
        if (lastSync > 0 && isVerified) {
            return false;
        }
        long now = ClockUtils.now().getTime();
        SettingsManager s = SettingsManager.getInstance();
        long nextSync = s.appInfoSyncInterval;
        // A last time in the future, as after the clock moves back, also counts as due. Otherwise
        // the sync is due once the interval has passed: with an 8-hour interval, a sync at 08:00
        // is due again from 16:00.
        boolean needsSync = lastSync > now || now - lastSync >= nextSync;
        Logger.log("SyncUtils", "AppInfo/" + needsSync + "/lastSync/" + GeneralUtils.formatDate(lastSync, null) + "/nextSync/" + GeneralUtils.formatDate(lastSync + nextSync, null));
        return needsSync;
    }

    public static boolean needsUpdatesSearch(Context context, int searchType, boolean menuTrigger) {
        boolean needsSync;
        boolean isUmode = SettingsManager.isUmodeEnabled();
        // A manual trigger from the menu skips the timing check when the "always search"
        // preference is on.
        if (menuTrigger && SettingsPrefs.isUpdatesSearchAlways(context, isUmode)) {
            return true;
        }
        long now = ClockUtils.now().getTime();
        long lastSync = SyncUtils.getLastUpdateSync(context);
        boolean primarySearch = false;
        if (searchType == 0) {
            primarySearch = true;
        }
        long nextSync = SettingsPrefs.getUpdatesSearchInterval(context, primarySearch, isUmode);
        // A preference of zero or less falls back to the SettingsManager interval for the primary
        // search type 0, and to one day for any other type.
        if (nextSync <= 0) {
            SettingsManager s = SettingsManager.getInstance();
            nextSync = searchType == 0 ? s.updatesSearchInterval : ONE_DAY;
        }
        needsSync = lastSync > now || now - lastSync >= nextSync;
        Logger.log("SyncUtils", "UpdatesSearch/" + needsSync + "/lastSync/" + GeneralUtils.formatDate(lastSync, null) + "/nextSync/" + GeneralUtils.formatDate(lastSync + nextSync, null) + "/he/" + (searchType == 0));
        return needsSync;
    }

    public static boolean getLastUpdateSyncStatus(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("last_update_sync_status", false);
    }

    public static boolean needsAutoUpdates(Context context, boolean ignoreOffPeakSettings) {
        long now = ClockUtils.now().getTime();
        // Reads the time written by setLastUpdateDownload, or 0 when no download has been
        // recorded.
        long lastSync = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_update_download", 0);
        long nextSync = SettingsPrefs.getUpdatesDownloadInterval(context, ignoreOffPeakSettings);
        boolean needsSync = lastSync > now || now - lastSync >= nextSync;
        Logger.log("SyncUtils", "AutoUpdates/" + needsSync + "/lastSync/" + GeneralUtils.formatDate(lastSync, null) + "/nextSync/" + GeneralUtils.formatDate(lastSync + nextSync, null));
        return needsSync;
    }

    public static void setLastUpdateNotification(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_update_notification", ClockUtils.now().getTime()).apply();
    }

    public static boolean needsUpdatesNotification(Context context, boolean wasAutoUpdate) {
        long now = ClockUtils.now().getTime();
        long lastSync = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_update_notification", 0);
        // The interval can differ depending on whether the updates were installed automatically.
        long nextSync = SettingsPrefs.getUpdatesNotificationInterval(context, wasAutoUpdate);
        boolean needsSync = lastSync > now || now - lastSync >= nextSync;
        Logger.log("SyncUtils", "UpdatesNotification/" + needsSync + "/last/" + GeneralUtils.formatDate(lastSync, null) + "/next/" + GeneralUtils.formatDate(lastSync + nextSync, null));
        return needsSync;
    }

    public static void setLastUpdateDownload(Context context) {
        long now = ClockUtils.now().getTime();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_update_download", now).apply();
    }

    public static boolean needsAppsAndCategories(Context context, boolean hotCache) {
        long now = ClockUtils.now().getTime();
        long lastSync = SyncUtils.getLastAppSync(context);
        long nextSync = SettingsPrefs.getAppsInterval(context, SettingsManager.isUmodeEnabled());
        // An interval of zero from preferences means "unset" and falls back to the SettingsManager
        // default.
        nextSync = nextSync != 0 ? nextSync : SettingsManager.getInstance().appsSyncInterval;
        // A hot cache shortens the interval to five minutes (300,000 ms), whatever the settings.
        if (hotCache) {
            nextSync = TimeUnit.MINUTES.toMillis(5);
        }
        boolean needsSync = lastSync > now || now - lastSync >= nextSync;
        Logger.log("SyncUtils", "AppsAndCategories/" + needsSync + "/lastSync/" + GeneralUtils.formatDate(lastSync, null) + "/nextSync/" + GeneralUtils.formatDate(lastSync + nextSync, null));
        return needsSync;
    }

    public static void setLastAppSync(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_app_sync", ClockUtils.now().getTime()).apply();
    }

    public static boolean needsOperation(Context context, boolean hotCache) {
        long now = ClockUtils.now().getTime();
        // This check reads its last time from SettingsManager under "timestamp", not from the
        // default shared preferences.
        long lastSync = SettingsManager.getLong("timestamp", 0);
        long nextSync = SettingsPrefs.getMainInterval(context, SettingsManager.isUmodeEnabled());
        nextSync = nextSync != 0 ? nextSync : SettingsManager.getInstance().operationSyncInterval;
        if (hotCache) {
            nextSync = TimeUnit.MINUTES.toMillis(5);
        }
        boolean needsSync = lastSync > now || now - lastSync >= nextSync;
        Logger.log("SyncUtils", "Op/" + needsSync + "/lastSync/" + GeneralUtils.formatDate(lastSync, null) + "/nextSync/" + GeneralUtils.formatDate(lastSync + nextSync, null));
        return needsSync;
    }

    public static boolean shouldSyncAppsAndCategories(Context context) {
        // The same as needsAppsAndCategories without the five-minute hot-cache override.
        return SyncUtils.needsAppsAndCategories(context, false);
    }

    public static boolean shouldSyncOperation(Context context) {
        return SyncUtils.needsOperation(context, false);
    }

    private static long getLastAppSync(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("last_app_sync", 0);
    }
}
