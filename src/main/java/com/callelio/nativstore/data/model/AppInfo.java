package com.callelio.nativstore.data.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.Serializable;

/**
 * An app as the application state keeps it: its package, the installed (local) and offered
 * (remote) version codes, and whether it can be installed from the store.
 */
public class AppInfo implements Serializable {
    public String packageName;
    public boolean installable;
    public int remoteVersion;
    public int localVersion;

    // The installed app's info, or null when the package is not installed.
    public static AppInfo fromPackage(PackageManager packageManager, String packageName) {
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            AppInfo appInfo = new AppInfo();
            appInfo.packageName = packageName;
            appInfo.localVersion = info.versionCode;
            appInfo.remoteVersion = info.versionCode;
            appInfo.installable = true;
            return appInfo;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
