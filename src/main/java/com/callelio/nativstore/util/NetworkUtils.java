/*
 * Returns the ConnectivityManager type constant of the active network, or -1 when there is no
 * active network.
 */
package com.callelio.nativstore.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private static final int getNetworkType(NetworkInfo nwInfo) {
        return nwInfo != null ? nwInfo.getType() : -1;
    }

    public static final int getConnectionType(Context context) {
        return getNetworkType(((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
    }
}
