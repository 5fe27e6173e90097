package com.callelio.nativstore.http;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The client's description that goes with the store server's requests (GeneralUtils.getRequestParams).
 */
public class ClientInfo {

    /**
     * The version code of the device's Google Play Store app, or 0 when it is not installed.
     */
    public static int getVendingVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.android.vending", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
