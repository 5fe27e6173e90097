/*
 * Brings the database's table of installed apps in line with the packages the PackageManager
 * reports, all inside one database transaction. For each installed package it builds an UpdateKey,
 * keeps stored rows that match, and queues new or changed ones. It also clears downloads and
 * updates that the installed version has reached. Stored rows left unmatched after the loop are
 * deleted before the queued rows are inserted. A static flag stops a second run from starting
 * while one is in progress, and the callback gets progress for each package and then the list of
 * affected package names.
 */
package com.callelio.nativstore.threads;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.model.record.key.StatusKey;
import com.callelio.nativstore.model.record.key.UpdateKey;
import com.callelio.nativstore.scroll.TaskCallback;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.Sha1Hex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InstalledAppsSync implements Runnable {

    private static final String TAG = "InstalledAppsSync";

    private StoreService service;

    private TaskCallback<int[], List<String>> callback;

    int totalPackages = 0;

    /**
     * Static, so it is shared by every instance; it is set at the start of run and cleared after
     * the transaction ends.
     */
    private static boolean syncing;

    public InstalledAppsSync(StoreService service, TaskCallback<int[], List<String>> callback) {
        this.service = service;
        this.callback = callback;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    @Override
    public void run() {

        Log.d(TAG, "isUi: " + (Looper.myLooper() == Looper.getMainLooper()));

        StoreDatabase db = new StoreDatabase(Main.getAppContext());

        // A run that starts while another is in progress throws here, before any database work,
        // and leaves the flag as it was.
        if (syncing) {
            throw new IllegalStateException("555741600214040");
        }

        syncing = true;

        List<String> changedPackageNames = new ArrayList<String>();

        // New and changed packages, inserted after the rows of the packages that are gone (or
        // changed) are deleted.
        List<UpdateKey> newRecords = new ArrayList<UpdateKey>();

        try {

            // start de transaction
            db.db.beginTransaction();

            // Matched rows are removed from this list during the loop, so afterwards it holds only
            // the rows with no matching installed package.
            List<UpdateKey> appsInDb = db.getInstalledRecords();

            PackageManager packageManager = Main.getInstance().getPackageManager();

            List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES);
            totalPackages = packages.size();
            // The index is advanced inside the progress call rather than in the loop header, so
            // the callback gets a 1-based count: with 120 packages it receives {120, 1} first and
            // {120, 120} last.
            for (int i = 0; i < packages.size(); ) {
                PackageInfo installedPackage = packages.get(i);

                callback.onProgress(new int[]{totalPackages, ++i});

                // Only the mapped name, version code and enabled flag are set before the contains
                // check below, so matching against stored rows goes by UpdateKey's equals over the
                // values present at that point; the remaining fields are filled only for records
                // that will be inserted.
                UpdateKey matchTestKey = new UpdateKey(GeneralUtils.mapPackageName(service.getApplicationContext(), installedPackage.packageName));

                matchTestKey.versionCode = installedPackage.versionCode;
                matchTestKey.dismissed = installedPackage.applicationInfo.enabled;

                // is deze versie al bekend?
                if (!appsInDb.contains(matchTestKey)) {

                    matchTestKey.label = packageManager.getApplicationLabel(installedPackage.applicationInfo).toString();
                    matchTestKey.versionName = installedPackage.versionName;
                    matchTestKey.iconUri = "android.resource://" + matchTestKey.packageName + "/" +
                            installedPackage.applicationInfo.icon;

                    try {
                        // A package with no signatures, or a hash that fails, is caught here and
                        // still recorded, just without a signature.
                        matchTestKey.signature = Sha1Hex.hashSha1(installedPackage.signatures[0].toByteArray()).toUpperCase(Locale.ENGLISH);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    matchTestKey.changelogUrl = installedPackage.applicationInfo.sourceDir;
                    matchTestKey.newVersionCode = installedPackage.applicationInfo.flags;
                    matchTestKey.mandatory = (packageManager.getLaunchIntentForPackage(installedPackage.packageName) != null);
                    matchTestKey.availableAt = installedPackage.firstInstallTime;

                    Log.d(TAG, "Adding " + matchTestKey.packageName + "-" + matchTestKey.versionCode + "-" + matchTestKey.dismissed);

                    // toevoegen in de db (below, after the deletes)
                    newRecords.add(matchTestKey);

                    // One package can be added by up to three checks in one pass, so each check
                    // adds it only if it is not already listed.
                    if (!changedPackageNames.contains(matchTestKey.packageName)) {
                        changedPackageNames.add(matchTestKey.packageName);
                    }

                } else {
                    // verwijder uit de lijst
                    appsInDb.remove(matchTestKey);
                }

                // bestond er een eerdere download?
                if (db.hasDownload(matchTestKey.packageName)) {
                    DownloadKey downloadInfo = db.getDownloadRecord(matchTestKey.packageName);

                    // A download at or below the installed version, e.g. download 40 with 41
                    // installed, is reported to the service with its package and version code.
                    if (downloadInfo.versionCode <= matchTestKey.versionCode) {
                        Log.d(TAG, "Deleting download " + downloadInfo.title);
                        service.onDownloadStatus(downloadInfo.packageName, downloadInfo.versionCode);

                        if (!changedPackageNames.contains(matchTestKey.packageName)) {
                            changedPackageNames.add(matchTestKey.packageName);
                        }

                    }
                }

                // is er een bestaande update die niet meer hoeft?
                if (db.hasUpdate(matchTestKey.packageName)) {
                    StatusKey updateInfo = db.getUpdateRecord(matchTestKey.packageName);

                    // The comparison uses the update record's code, not the versionCode printed in
                    // the log line below.
                    if (updateInfo.code <= matchTestKey.versionCode) {
                        Log.d(TAG, "Deleting update " + updateInfo.message +
                                ", uvc=" + updateInfo.versionCode + ", ivc=" + matchTestKey.versionCode);
                        db.deleteUpdate(updateInfo.packageName);
                        if (!changedPackageNames.contains(matchTestKey.packageName)) {
                            changedPackageNames.add(matchTestKey.packageName);
                        }

                    }
                }
            }

            // apps die overblijven, zijn verwijderd, verwijder deze uit de database
            if (!appsInDb.isEmpty()) {
                // These entries include packages that are gone and the old rows of packages whose
                // key changed, since the loop never removed them from the list.
                for (UpdateKey info : appsInDb) {
                    db.deleteInstalled(info.packageName);
                    if (!changedPackageNames.contains(info.packageName)) {
                        changedPackageNames.add(info.packageName);
                    }
                    Log.d(TAG, "Removing from database " + info.packageName + "-" + info.versionCode + "-" + info.dismissed);
                }
            }

            // A changed package's old row is deleted above, so its new row is inserted here.
            for (UpdateKey record : newRecords) {
                db.insertInstalled(record);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ending the transaction here writes the deletes and inserts together.
            db.db.setTransactionSuccessful();
            db.db.endTransaction();
        }

        // The caller hears of the changes after the commit; after an exception it still gets the
        // names collected before it.
        syncing = false;

        // Called on the thread that ran this task, which the log line at the start of run reports.
        callback.onResult(changedPackageNames);
    }
}
