package com.callelio.nativstore.data.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The application state: downloads, installed apps and app infos by package name, the account
 * and the store it belongs to. currentPackage is the package being downloaded.
 */
public class AppState {
    public static String currentPackage;

    public Map<String, DownloadItem> downloads = new HashMap<>();
    public Map<String, AppInfo> installedApps = new HashMap<>();
    public Map<String, AppInfo> appInfos = new HashMap<>();
    public AccountState accountState;
    public StoreInfo storeInfo;

    public static class AccountState {
        public String token;
        public boolean blocked;
        public boolean expired;
    }

    public static class StoreInfo {
        public Details details;

        public static class Details {
            public String name;
        }
    }
}
