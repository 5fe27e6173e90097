package com.callelio.nativstore.bus.events;

import com.callelio.nativstore.model.record.InstallRecord;

/**
 * Download (and install) the app of this record.
 */
public final class DownloadEvent {
    public final InstallRecord record;

    public DownloadEvent(InstallRecord record) {
        this.record = record;
    }
}
