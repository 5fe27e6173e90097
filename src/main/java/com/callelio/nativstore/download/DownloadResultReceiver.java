package com.callelio.nativstore.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callelio.nativstore.Main;

/**
 * Receives the end of a download (completed, cancelled or failed, with the package name in
 * "extra_packagename") and updates the application state's downloads.
 */
public class DownloadResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra("extra_packagename");
        if ("com.callelio.nativstore.DOWNLOAD_COMPLETED".equals(intent.getAction())) {
            Main.finishDownload(Main.getAppState().downloads.get(packageName));
        } else {
            Main.unregisterDownload(packageName);
            Main.saveDownloads();
        }
    }
}
