/*
 * Names the actions the app's API understands, once as an enum and once as a list of strings, and
 * checks whether a given string is one of the listed names.
 */
package com.callelio.nativstore.util;

import android.text.TextUtils;

import java.io.Serializable;

public final class ApiMethods {
    public enum ApiAction implements Serializable {
        GET_USER_AGENT,
        GET_GSF_ID,
        GET_LAST_UPDATE_SEARCH,
        GET_LAST_LOGIN_STATUS,
        GET_LOGIN_DETAILS,
        FULL_SYNC,
        SYNC_OPERATIONS,
        SYNC_APPS,
        SYNC_INSTALLED_APPS,
        GET_UPDATE_PACKAGES,
        GET_DOWNLOAD_PACKAGES,
        DOWNLOAD_APP,
        GET_DOWNLOAD_URL,
        GET_APP_INFO,
        LOGIN_API,
        SEARCH_FOR_UPDATES,
        SET_DEBUG_MODE,
        SET_API_POLICY,
        OTA
    }
    public static final String[] apiMethods = {"getUserAgent", "getGsfId", "getLastUpdateSearch", "getLastLoginStatus", "getLoginDetails", "fullSync", "syncOperations", "syncApps", "syncInstalled", "getUpdatePackages", "getDownloadPackages", "downloadApp", "getAppDownloadUrl", "getAppInfo", "login", "SearchForUpdates", "setDebugMode", "setPolicy", "ota", "notification"};

    /**
     * Matching ignores case, so "searchforupdates" matches "SearchForUpdates". Null or empty input
     * returns false before the loop, and input that matches no name also ends in false.
     */
    public static boolean isApiMethod(String appName) {
        if (TextUtils.isEmpty(appName)) {
            return false;
        }
        for (String m : apiMethods) {
            if (m.equalsIgnoreCase(appName)) {
                return true;
            }
        }
        return false;
    }
}
