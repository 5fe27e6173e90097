package com.callelio.nativstore.download;

import android.content.Context;

/**
 * Watches downloads for the application; it keeps the context it was made with.
 */
public class DownloadObserver {
    private final Context context;

    public DownloadObserver(Context context) {
        this.context = context;
    }
}
