package com.callelio.nativstore.services;

import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.model.AppDetails;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.callelio.nativstore.threads.state.GopResult;

import java.util.List;

/**
 * What StoreService tells the screens that registered with it. Every callback runs on the main
 * thread.
 */
public interface StoreServiceListener {

    // The catalog sync started, advanced (processed of total steps), finished or was cancelled.
    void onSyncStarted();

    void onSyncProgress(int processed, int total);

    void onSyncFinished();

    void onSyncCancelled();

    // A list of packages was received (installed or changed packages).
    void onPackagesLoaded(List<String> packages);

    // Several packages left the download lists.
    void onPackagesRemoved(List<String> packages);

    // The install of a downloaded app failed.
    void onInstallFailed(DownloadKey download);

    // The install of a downloaded app started.
    void onInstallStart(DownloadKey download);

    // A download ended: successful or not (progress 700 means waiting for install).
    void onDownloadCompleted(DownloadKey download, boolean successful);

    // The app info of a download was loaded: ready or not.
    void onAppStateChanged(DownloadKey download, boolean ready);

    // The Play details of the apps were loaded.
    void onAppStateChanged(GopResult result, boolean updated);

    // The purchase (delivery request) of a package started: the row shows "connecting".
    void onPackageStarted(String packageName);

    // The download of a package started.
    void onDownloadStart(String packageName);

    // The download of a package was cancelled or removed.
    void onDownloadRemoved(String packageName);

    // A package was installed.
    void onInstallCompleted(String packageName);

    // A package could not be handled.
    void onPackageError(String packageName);

    // A package's download state changed: successful or not.
    void onPackageStatusChanged(String packageName, boolean successful);

    void onDownloadProgress(String packageName, long totalBytes, long downloadedBytes);

    // Progress of a running task: status and error code.
    void onProgressUpdated(int status, int errorCode);

    // The Play login state changed.
    void onAppDetailsLoaded(LoginResult appInfo, boolean successful, AppDetails.AppSummary summary);

    // The app info of one app was loaded from the store server.
    void onTaskCompleted(AppInfoResult result);

    // The update search finished.
    void onTaskCompleted(GetUpdates.UpdateResult result);
}
