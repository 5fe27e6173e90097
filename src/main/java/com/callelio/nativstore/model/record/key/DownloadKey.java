/*
 * Download state attached to an app key. It inherits AppKey equality and hashing, so two keys with
 * the same package and versionCode match whatever their url, progress or status.
 */
package com.callelio.nativstore.model.record.key;

import com.callelio.nativstore.util.UpdateSections.Triggers.UpdateTrigger;

public final class DownloadKey extends AppKey {
    public long startedAt;
    /**
     * Starts as DOWNLOAD_BUTTON until a caller sets another trigger.
     */
    public UpdateTrigger buttonType = UpdateTrigger.DOWNLOAD_BUTTON;
    public String destination;
    public String url;
    public int status;
    public int progress;
    public boolean resumable;
    public int retries;
    public boolean wifiOnly;
    public String fileName;
    public String title;
    public String md5;
    public String signature;
    public String price;

    public DownloadKey(String packageName) {
        super(packageName);
    }
}
