package com.callelio.nativstore.bus.events;

/**
 * Delete the download record (and its file) of packageName at versionCode; status is the
 * download's status when the user asked.
 */
public final class DeleteDownloadEvent {
    public final String packageName;
    public final int versionCode;
    public final int status;

    public DeleteDownloadEvent(String packageName, int versionCode, int status) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.status = status;
    }
}
