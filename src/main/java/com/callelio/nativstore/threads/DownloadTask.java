/*
 * Downloads one app's APK over HTTP or HTTPS into the cache, then hands it to installation,
 * reporting each stage to StoreService. A shared active flag allows only one task at a time: the
 * constructor sets it, and run clears it on its normal, cancelled, rejected and no-network paths.
 * run checks network and cancellation first, then compares free space with appInfo.startedAt. It
 * then streams the response through the inherited download method and branches on the resulting
 * progress code. Cancellation is polled again after the stream ends.
 */
package com.callelio.nativstore.threads;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import com.callelio.nativstore.installer.SessionInstaller;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.util.AppStatus;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class DownloadTask extends StreamDownloadTask implements Runnable {
    private static final String TAG = "DownloadTask";

    /**
     * This is the request being processed. It is set to null when the task finishes, is cancelled
     * or reports failure, so it must not be read after run returns.
     */
    protected DownloadKey appInfo;
    /**
     * Target of the download, also returned by getTargetFile. It stays null until the free-space
     * check passes.
     */
    protected File downloadFile;

    /**
     * Throws if another task has set the shared active flag and not yet cleared it. Otherwise it
     * claims the flag, which run releases.
     */
    public DownloadTask(StoreService storeService, DownloadKey appInfo) {
        super(storeService);
        this.appInfo = appInfo;

        if (active)
            throw new IllegalStateException("2534554715");

        active = true;
    }

    @Override
    protected final DownloadKey getState() {
        return appInfo;
    }

    @Override
    protected final File getTargetFile() {
        return downloadFile;
    }

    /**
     * The log argument only records which step changed the flag. The method is static because
     * active is shared by all tasks.
     */
    private static void setDownloading(boolean isDownloading, String log) {
        Log.d(TAG, "setting isDownloading " + isDownloading + " from "
                + log);
        active = isDownloading;
    }

    /**
     * When cancellation was requested, this removes the database record if one exists, deletes the
     * APK files, zeroes the byte counters and notifies the service. It then nulls appInfo, so
     * callers must stop using appInfo once it returns true.
     */
    private boolean cancelIfRequested() {
        Log.d(TAG, "checkCancelDownload/" + isCancelled());
        if (isCancelled()) {
            if (database.hasDownload(appInfo.packageName))
                database.removeDownload(appInfo.packageName);

            AppStatus.deleteFiles(appInfo.packageName, appInfo.versionCode);
            setDownloading(false, "downloadCancelled");
            bytesDone = 0;
            expectedLength = 0;
            Logger.log(TAG, "Download canceled " + appInfo.versionName);
            storeService.onDownloadCanceled(appInfo);
            appInfo = null;
            return true;
        } else
            return false;
    }

    @Override
    public void run() {
        Context context = storeService.getApplicationContext();
        Log.w(TAG, "DownloadLog Download isUi: " + (Looper.myLooper() == Looper.getMainLooper()));
        if (GeneralUtils.isNetworkConnected(context)) {
            // Downloading is refused while initialisation, app-info loading, installed-app sync or
            // update search is running. active is cleared before throwing so that a later task can
            // still be constructed.
            if (InitTask.loading) {
                active = false;
                throw new IllegalStateException("2534554711");
            }

            if (AppInfoLoader.loading) {
                active = false;
                throw new IllegalStateException("2534554712");
            }

            if (InstalledAppsSync.isSyncing()) {
                active = false;
                throw new IllegalStateException("2534554713");
            }

            if (GetUpdates.isSearchingForUpdates()) {
                active = false;
                throw new IllegalStateException("2534554714");
            }

            // ---- Starting download task
            if (!cancelIfRequested()) {

                Context appContext = storeService.getApplicationContext();
                setDownloading(true, "start0");

                this.bytesDone = 0;
                expectedLength = 0;

                Logger.log(TAG, "Processing " + appInfo.packageName + " name="
                                + appInfo.versionName
                                + " status="
                                + AppStatus.describeSource(appInfo.progress));

                Logger.log(TAG, "Downloading app " + appInfo.versionName);
                Log.w(TAG, "Downloading app: " + appInfo.versionName+" url="+appInfo.fileName);

                // Progress is reset to 0 before onDownloadStart is reported.
                appInfo.progress = 0;
                storeService.onDownloadStart(appInfo);

                long requiredSpace = appInfo.startedAt;
                StatFs stat = new StatFs(
                        Environment.getExternalStorageDirectory().getPath());
                // The cast makes the multiplication happen in long. For example, 4096-byte blocks
                // times 1,000,000 free blocks is 4,096,000,000 bytes, which would overflow an int.
                long availableSpace = (long) stat.getBlockSize() * stat.getAvailableBlocks();

                // startedAt is used as the required size in bytes. If free space is smaller,
                // status 401 is set and no connection is opened.
                boolean downloadLocationIsFound = availableSpace >= requiredSpace;

                if (downloadLocationIsFound) {
                    File downloadFile = GeneralUtils.getApkFile(
                            appInfo.packageName, appInfo.versionCode);
                    this.downloadFile = downloadFile;

                    String fileName = appInfo.fileName;
                    long fileSize = appInfo.startedAt;

                    Log.d(TAG, "Downloading --- " + fileName+" --- "+downloadFile);

                    URL url,url2;
                    InputStream in = null;
                    HttpURLConnection urlConnection,urlConnection2;
                    try {
                        // Both branches open the same URL. The https prefix only decides whether
                        // the connection is cast to HttpsURLConnection.
                        if (fileName.toLowerCase().startsWith("https")) {
                            url = new URL(fileName);
                            urlConnection = (HttpsURLConnection) url.openConnection();
                        } else {
                        	url = new URL(fileName);
                            urlConnection = (HttpURLConnection) url.openConnection();
                        }

                        // connect
                        urlConnection.connect();

                        // get contents from the input stream
                        in = urlConnection.getInputStream();

                        // getContentLength returns -1 when the server sends no length, and then
                        // the known size is used instead. For example, -1 with startedAt
                        // 12,000,000 gives 12,000,000, while -1 with startedAt 0 stays -1.
                        expectedLength = urlConnection.getContentLength();
                        if (expectedLength == -1 && fileSize > 0) {
                            expectedLength = fileSize;
                        }

                        // download consumes the stream and returns the progress code that drives
                        // the branches below. expectedLength is reset to 0 after the stream
                        // completes.
                        appInfo.progress = download(in);
                        urlConnection.disconnect();

                        expectedLength = 0;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A TLS failure is tried once more at the same address, never over plain HTTP.
                        if (ex instanceof SSLException) {
                            try {
                                url2 = new URL(fileName);
                                urlConnection2 = (HttpURLConnection) url2.openConnection();
                                urlConnection2.connect();

                                // get contents from the input stream
                                in = urlConnection2.getInputStream();

                                expectedLength = urlConnection2.getContentLength();
                                if (expectedLength == -1 && fileSize > 0) {
                                    expectedLength = fileSize;
                                }

                                appInfo.progress = download(in);
                                urlConnection2.disconnect();

                                expectedLength = 0;
                            } catch (IOException ex2) {
                                // A failed retry is classified the same way as a first failure:
                                // 201 for a network error, 503 for anything else.
                                if(GeneralUtils.isNetworkError(ex2)){
                                    setStatus(201);
                                }else{
                                    setStatus(503);
                                }
                            }
                        } else {
                            if(GeneralUtils.isNetworkError(ex)){
                                setStatus(201);
                            }else{
                                setStatus(503);
                            }
                        }
                    }


                    // Cancellation is checked again after the transfer, so a cancel that arrived
                    // during the download still removes the files and the record.
                    if (!cancelIfRequested()) {
                        this.bytesDone = 0;
                        if (!cancelIfRequested()) {
                            Logger.log(TAG,
                                    "Download completed "
                                            + appInfo.versionName
                                            + AppStatus
                                                    .describeSource(appInfo.progress));
                            if (appInfo.progress == 700) {
                                // If the app cannot install packages or the download is resumable,
                                // the request is reported as successful and StoreService installs
                                // it. Otherwise a session install runs on this thread.
                                if (!GeneralUtils.canInstallPackages(appContext)
                                        || appInfo.resumable) {
                                    setDownloading(false, "downloadCompleted");

                                    storeService
                                            .notifyRequestCompleted(appInfo,
                                                    true);

                                    storeService.install(appInfo);
                                } else {

                                    Logger.log(TAG,
                                            "Installing " + appInfo.versionName);

                                    // setStatus(202) must succeed before installing starts. The
                                    // installing flag is raised before the downloading flag is
                                    // dropped.
                                    if (setStatus(202)) {

                                        Log.d(TAG, "setting isInstalling "
                                                + installing + " from installStart");
                                        installing = true;
                                        setDownloading(false, "installStart");
                                        storeService.onInstallStart(appInfo,
                                                true);

                                        SessionInstaller installer = new SessionInstaller(
                                                storeService);
                                        boolean success = installer
                                                .installApks(appInfo);
                                        // On installer failure the status goes back to 700 and
                                        // handleInstallFailure is called with no further detail.
                                        if (!success) {
                                            setStatus(700);
                                            storeService.handleInstallFailure(
                                                    appInfo, null, null);
                                        }

                                    } else {
                                        setDownloading(false, "finish");
                                        storeService.notifyRequestCompleted(
                                                appInfo, false);

                                        this.appInfo = null;
                                    }
                                }
                            } else {
                                setDownloading(false, "finish");
                                storeService.notifyRequestCompleted(appInfo,
                                        false);

                                this.appInfo = null;
                            }
                        }
                    }
                } else {
                    // There is not enough free space, so status 401 is set and the request is
                    // reported as failed.
                    setStatus(401);
                    setDownloading(false, "finish");
                    storeService.notifyRequestCompleted(appInfo, false);

                    this.appInfo = null;
                }

                // Both lines clear the shared flag. Every outcome inside the download block,
                // including cancellation, passes through here.
                active = false;
                setDownloading(false, "finish2");
            }

            // Counters and appInfo are reset whether or not the first cancellation check ended the
            // task.
            this.bytesDone = 0;
            expectedLength = 0;

            this.appInfo = null;

        } else {
            // Without a network connection nothing is attempted and no status is set. Only the
            // shared flag is cleared.
            setDownloading(false, "noNetwork");
        }
    }

}
