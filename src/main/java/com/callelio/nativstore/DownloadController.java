package com.callelio.nativstore;

import android.content.Context;

import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.model.record.key.StatusKey;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.util.AppStatus;
import com.callelio.nativstore.util.UpdateSections;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app's bulk download actions: update all apps, install all downloaded apps, cancel all
 * downloads. One instance, made by Main.
 */
public class DownloadController {
    private final Context context;
    // The running StoreService registers itself here; the downloads run through it.
    private StoreService service;

    public DownloadController(Context context) {
        this.context = context;
    }

    public void setService(StoreService service) {
        this.service = service;
    }

    public StoreService getService() {
        return service;
    }

    // Queues the download (status 201, the DownloadThread queue) and starts the queue.
    public void queue(DownloadKey download) {
        StoreDatabase database = new StoreDatabase(context);
        download.progress = 201;
        if (database.hasDownload(download.packageName)) {
            database.updateDownload(download);
        } else {
            database.insertDownload(download);
        }
        if (service != null) {
            service.startDownload();
        }
    }

    // A new try buys and delivers the app again: a delivery URL is only good with its cookie.
    public void retry(DownloadKey download) {
        download.fileName = null;
        queue(download);
    }

    // Updates every app that has an update (only the checked ones when checkedOnly).
    public void updateAll(UpdateSections.Triggers.UpdateTrigger trigger, boolean checkedOnly) {
        StoreDatabase database = new StoreDatabase(context);
        new SettingsManager(database);
        for (StatusKey update : database.getUpdates(SettingsManager.getPlayLoginSettings())) {
            DownloadKey download = new DownloadKey(update.packageName);
            download.versionCode = update.code;
            download.versionName = update.updateVersionName;
            download.title = update.message;
            download.buttonType = trigger;
            queue(download);
        }
    }

    // Installs every downloaded app that waits for install.
    public void installAll() {
        StoreDatabase database = new StoreDatabase(context);
        for (DownloadKey download : database.getCompletedDownloadRecords()) {
            if (service != null) {
                service.install(download);
            }
        }
    }

    // Cancels every running and queued download.
    public void cancelAll(UpdateSections.Triggers.UpdateTrigger trigger, boolean notify) {
        StoreDatabase database = new StoreDatabase(context);
        List<String> packages = new ArrayList<String>();
        for (DownloadKey download : database.getDownloadStates()) {
            if (AppStatus.isQueued(download.progress)) {
                packages.add(download.packageName);
            }
        }
        for (String packageName : packages) {
            if (service != null) {
                service.cancelDownload(packageName);
            }
        }
    }
}
