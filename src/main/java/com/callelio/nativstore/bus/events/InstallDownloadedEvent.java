package com.callelio.nativstore.bus.events;

import com.callelio.nativstore.model.record.key.DownloadKey;

/**
 * Install an app whose download has completed.
 */
public final class InstallDownloadedEvent {
    public final DownloadKey download;

    public InstallDownloadedEvent(DownloadKey download) {
        this.download = download;
    }
}
