/*
 * Holds the store's tunable values: intervals for alarms, update searches, main and apps
 * refreshes, and update notifications and downloads; the update download count and battery level;
 * injected error and status codes; a custom login; a download delay; and an over-the-air demo
 * version. Intervals are stored as decimal strings of minutes and returned in milliseconds. Counts
 * and codes are returned as parsed ints. The setters write exactly the keys the getters read, and
 * they take no debuggable flag.
 */
package com.callelio.nativstore.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Developer overrides live in the "com_callelio_nativstore_devops" preferences file. Each reader
 * opens that file only when debuggable is true. Otherwise it returns a fixed value, so nothing
 * written here changes a non-debuggable build.
 */
public final class SettingsPrefs {
    public static int defaultTimeout = 470;
    public static final String[] emptyArray = new String[0];
    public static String pendingMessage;

    public static boolean isTopAppsDisabled(Context context, boolean debuggable) {
        if (debuggable) {
            return context.getSharedPreferences("com_callelio_nativstore_devops", 0).getBoolean("topapps_disabled", false);
        }
        return false;
    }

    public static boolean isCategoriesDisabled(Context context, boolean debuggable) {
        if (debuggable) {
            return context.getSharedPreferences("com_callelio_nativstore_devops", 0).getBoolean("categories_disabled", false);
        }
        return false;
    }

    public static boolean isNewAppsDisabled(Context context, boolean debuggable) {
        if (debuggable) {
            return context.getSharedPreferences("com_callelio_nativstore_devops", 0).getBoolean("newapps_disabled", false);
        }
        return false;
    }

    /**
     * The default string is SyncUtils.EIGHT_HOURS converted to whole minutes, so with nothing
     * stored the result is that constant cut down to a whole minute. A stored "90" gives 90 × 60 ×
     * 1000 = 5,400,000 ms. The product is computed in int before it widens to long, so stored
     * values must stay at or below 35791 minutes to keep the result positive. A non-numeric string
     * throws NumberFormatException.
     */
    public static long getAlarmInterval(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_alarm_option", String.valueOf(SyncUtils.EIGHT_HOURS / 1000L / 60L))) * 60 * 1000;
        }
        return SyncUtils.EIGHT_HOURS;
    }

    /**
     * headlessMode chooses between two separate keys, so headless and normal searches keep their
     * own intervals. With nothing stored, "0" gives 0 ms, the same as a non-debuggable build.
     */
    public static long getUpdatesSearchInterval(Context context, boolean headlessMode, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString(headlessMode ? "pref_updates_search_hu_option" : "pref_updates_search_option", "0")) * 60 * 1000;
        }
        return 0;
    }

    /**
     * Intervals are written as strings because every interval reader parses a string with
     * Integer.parseInt. apply() saves in the background, so a read made right away in the same
     * process still sees the new value.
     */
    public static void setAlarmOption(Context context, int interval) {
        context.getSharedPreferences("com_callelio_nativstore_devops", 0).edit().putString("pref_alarm_option", String.valueOf(interval)).apply();
    }

    public static void setUpdatesSearchOption(Context context, int interval, boolean headless) {
        context.getSharedPreferences("com_callelio_nativstore_devops", 0).edit().putString(headless ? "pref_updates_search_hu_option" : "pref_updates_search_option", String.valueOf(interval)).apply();
    }

    public static void setMainOption(Context context, int mainOption) {
        context.getSharedPreferences("com_callelio_nativstore_devops", 0).edit().putString("pref_main_option", String.valueOf(mainOption)).apply();
    }

    public static void setAppsOption(Context context, int appsOption) {
        context.getSharedPreferences("com_callelio_nativstore_devops", 0).edit().putString("pref_apps_option", String.valueOf(appsOption)).apply();
    }

    public static void setUpdatesDownloadOption(Context context, int downloadOption) {
        context.getSharedPreferences("com_callelio_nativstore_devops", 0).edit().putString("pref_updates_download_option", String.valueOf(downloadOption)).apply();
    }

    public static void setUpdatesNotificationOption(Context context, int notificationOption) {
        context.getSharedPreferences("com_callelio_nativstore_devops", 0).edit().putString("pref_updates_notification_option", String.valueOf(notificationOption)).apply();
    }

    public static boolean isMainAlways(Context context, boolean debuggable) {
        if (debuggable) {
            return context.getSharedPreferences("com_callelio_nativstore_devops", 0).getBoolean("pref_main_always", false);
        }
        return false;
    }

    /**
     * With nothing stored, the default "360" minutes becomes 21,600,000 ms. A non-debuggable build
     * always gets 0.
     */
    public static long getMainInterval(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_main_option", "360")) * 60 * 1000;
        }
        return 0;
    }

    public static boolean isAppsAlways(Context context, boolean debuggable) {
        if (debuggable) {
            return context.getSharedPreferences("com_callelio_nativstore_devops", 0).getBoolean("pref_apps_always", false);
        }
        return false;
    }

    /**
     * Parses in the same way as getMainInterval and has the same 360-minute default, but reads its
     * own key, which setAppsOption writes.
     */
    public static long getAppsInterval(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_apps_option", "360")) * 60 * 1000;
        }
        return 0;
    }

    public static boolean isUpdatesSearchAlways(Context context, boolean debuggable) {
        if (debuggable) {
            return context.getSharedPreferences("com_callelio_nativstore_devops", 0).getBoolean("pref_updates_search_always", false);
        }
        return false;
    }

    /**
     * Parses like getAlarmInterval, with SyncUtils.EIGHTEEN_HOURS in minutes as the default and
     * that constant returned as is when the build is not debuggable.
     */
    public static long getUpdatesNotificationInterval(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_updates_notification_option", String.valueOf(SyncUtils.EIGHTEEN_HOURS / 1000L / 60L))) * 60 * 1000;
        }
        return SyncUtils.EIGHTEEN_HOURS;
    }

    /**
     * The default and the non-debuggable result both come from SyncUtils.TWENTY_EIGHT_HOURS. The
     * stored value is read in minutes and scaled to milliseconds in int.
     */
    public static long getUpdatesDownloadInterval(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_updates_download_option", String.valueOf(SyncUtils.TWENTY_EIGHT_HOURS / 1000L / 60L))) * 60 * 1000;
        }
        return SyncUtils.TWENTY_EIGHT_HOURS;
    }

    /**
     * No setter in this class writes this key, so a stored value only appears when something else
     * writes the devops file. Otherwise the default 2 is used.
     */
    public static int getUpdatesDownloadCount(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_updates_download_count_option", "2"));
        }
        return 2;
    }

    /**
     * Uses 40 both as the default for a missing key and as the fixed result for non-debuggable
     * builds.
     */
    public static int getUpdatesDownloadBattery(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_updates_download_battery_option", "40"));
        }
        return 40;
    }

    /**
     * Like the other code getters, it returns 0 unless the build is debuggable and a numeric value
     * is stored. Any stored text that is not numeric throws NumberFormatException.
     */
    public static int getOpError(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_op_error", "0"));
        }
        return 0;
    }

    public static boolean isApiDisabled(Context context, boolean debuggable) {
        if (debuggable) {
            return context.getSharedPreferences("com_callelio_nativstore_devops", 0).getBoolean("api_disabled", false);
        }
        return false;
    }

    public static boolean isFullApiDisabled(Context context, boolean debuggable) {
        if (debuggable) {
            return context.getSharedPreferences("com_callelio_nativstore_devops", 0).getBoolean("full_api_disabled", false);
        }
        return false;
    }

    public static int getStageError(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_stage_error", "0"));
        }
        return 0;
    }

    public static int getErrorCode(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_error_code", "0"));
        }
        return 0;
    }

    /**
     * A debuggable build always gets a non-null string, either the stored value or a built-in
     * default. A non-debuggable build gets null, so callers must handle null.
     */
    public static String getCustomLogin(Context context, boolean debuggable) {
        if (debuggable) {
            return context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_custom_login", "demo.user.01");
        }
        return null;
    }

    public static String getCustomPassword(Context context, boolean debuggable) {
        if (debuggable) {
            return context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_custom_pw", "YOUR_APP_PASSWORD");
        }
        return null;
    }

    public static int getAinError(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_ain_error", "0"));
        }
        return 0;
    }

    public static int getAigError(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_aig_error", "0"));
        }
        return 0;
    }

    public static int getDownloadDelay(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_download_delay", "3"));
        }
        return 3;
    }

    public static int getPinError(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_pin_error", "0"));
        }
        return 0;
    }

    public static int getPigError(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_pig_error", "0"));
        }
        return 0;
    }

    public static int getDownloadStatus(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_download_status", "0"));
        }
        return 0;
    }

    public static int getInstallStatus(Context context, boolean debuggable) {
        if (debuggable) {
            return Integer.parseInt(context.getSharedPreferences("com_callelio_nativstore_devops", 0).getString("pref_install_status", "0"));
        }
        return 0;
    }

    /**
     * Returns 0 whenever the build is not debuggable or the demo flag is off. With demo on, an
     * empty string gives 506, and "612" gives 612.
     */
    public static final int getOtaDemoVersion(Context context, boolean debuggable) {
        if (debuggable) {
            SharedPreferences prefs = context.getSharedPreferences("com_callelio_nativstore_devops", 0);
            if (prefs.getBoolean("pref_ota_demo", false)) {
                String vc = prefs.getString("pref_ota_demo_version", "0");
                if (TextUtils.isEmpty(vc)) {
                    return 506;
                }
                // Integer.valueOf throws NumberFormatException on non-numeric text, and this
                // method has no catch.
                int versionInt = Integer.valueOf(vc).intValue();
                if (versionInt > 0) {
                    return versionInt;
                }
                // Demo mode falls back to 506 when the stored version is not positive
                return 506;
            }
        }
        return 0;
    }

    /**
     * Reads the same key as getOtaDemoVersion, so a stored "612" becomes both version 612 and name
     * "612". An empty or missing value, a demo flag that is off, or a non-debuggable build all
     * give null.
     */
    public static final String getOtaDemoVersionName(Context context, boolean debuggable) {
        if (debuggable) {
            SharedPreferences prefs = context.getSharedPreferences("com_callelio_nativstore_devops", 0);
            if (prefs.getBoolean("pref_ota_demo", false)) {
                String vn = prefs.getString("pref_ota_demo_version", null);
                if (!TextUtils.isEmpty(vn)) {
                    return vn;
                }
            }
        }
        return null;
    }
}
