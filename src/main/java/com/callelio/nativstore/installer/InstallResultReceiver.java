package com.callelio.nativstore.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.model.record.key.UpdateKey;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.util.AppStatus;
import com.callelio.nativstore.util.NotificationHelper;

import java.util.List;

/**
 * Receives the result of a PackageInstaller session (the PendingIntent of
 * {@link InstallIntents#createResultIntent}). A success records the app as installed and drops its
 * download; a failure stores the install error status (701..720) on the download. The store's
 * listeners are told either way.
 */
public class InstallResultReceiver extends BroadcastReceiver {
    static final String ACTION_INSTALL_RESULT = "com.callelio.nativstore.INSTALL_RESULT";
    private static final String TAG = "InstallResultReceiver";
    private static final String EXTRA_LEGACY_STATUS = "android.content.pm.extra.LEGACY_STATUS";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The system sends EXTRA_STATUS with every result; a result without it is a success.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            return;
        }

        StoreDatabase database = new StoreDatabase(context);
        String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        DownloadKey download = packageName != null ? database.getDownloadRecord(packageName) : installingDownload(database);
        Log.d(TAG, "install result " + status + " for " + (download != null ? download.packageName : packageName));
        if (download == null) {
            return;
        }

        StoreService service = Main.getDownloadController().getService();
        boolean isUpdate = database.hasUpdate(download.packageName);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            UpdateKey installed = new UpdateKey(download.packageName);
            installed.versionCode = download.versionCode;
            installed.versionName = download.versionName;
            installed.label = download.title;
            installed.availableAt = System.currentTimeMillis();
            // a newly installed app is enabled (column "enabled") and launchable ("has_launch_intent")
            installed.dismissed = true;
            installed.mandatory = true;
            database.deleteInstalled(download.packageName);
            database.insertInstalled(installed);
            database.deleteUpdate(download.packageName);
            database.removeDownload(download.packageName);
            AppStatus.deleteFiles(download.packageName, download.versionCode);
            NotificationHelper.showInstallNotification(context, download.packageName, download.title, true, isUpdate);
            if (service != null) {
                service.onPackageInstalled(download.packageName);
            }
        } else {
            int legacyStatus = intent.getIntExtra(EXTRA_LEGACY_STATUS, 0);
            Log.w(TAG, "install failed: " + SessionInstaller.errorMessages.get(legacyStatus));
            download.progress = installError(legacyStatus);
            database.updateDownload(download);
            if (service != null) {
                service.handleInstallFailure(download, null, null);
            }
        }
    }

    /**
     * The download being installed (status 202), for a result that names no package.
     */
    private static DownloadKey installingDownload(StoreDatabase database) {
        List<DownloadKey> downloads = database.getDownloadStates();
        for (DownloadKey download : downloads) {
            if (download.progress == 202) {
                return database.getDownloadRecord(download.packageName);
            }
        }
        return null;
    }

    /**
     * The install error status for a PackageManager install code, as the developer options
     * list them (701 INSTALL_FAILED for any other code).
     */
    private static int installError(int legacyStatus) {
        switch (legacyStatus) {
            case -1: return 702;
            case -2: return 703;
            case -4: return 704;
            case -5: return 705;
            case -7: return 706;
            case -9: return 707;
            case -10: return 708;
            case -12: return 709;
            case -14: return 710;
            case -16: return 711;
            case -17: return 712;
            case -21: return 713;
            case -22: return 714;
            case -25: return 715;
            case -102: return 716;
            case -103: return 717;
            case -104: return 718;
            case -111: return 719;
            case -113: return 720;
            default: return 701;
        }
    }
}
