/*
 * Listens for connectivity broadcasts and, when an active network with a non-negative type is
 * reported, calls startDownload on the download controller's service if one exists. It then
 * rebroadcasts an app-wide connectivity-changed intent whether or not any network is active.
 */
package com.callelio.nativstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();
    /**
     * Static, so the last seen type outlives each receiver instance; it is written only when an
     * active network exists.
     */
    private static int previousNetworkType = -2;
    private int currentNetworkType;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            currentNetworkType = netInfo.getType();
            // resume the download queue once a network is available
            if (currentNetworkType >= 0 && Main.getDownloadController().getService() != null) {
                Main.getDownloadController().getService().startDownload();
            }
            previousNetworkType = currentNetworkType;
        }
        context.sendBroadcast(new Intent("com.callelio.nativstore.CONNECTIVITY_CHANGED"));
    }
}
