/*
 * Runs one download job for the first entry of the store database's download list. It checks
 * preconditions, waits a configured delay, and then either downloads a known file URL directly or
 * first sends purchase and delivery requests to learn the base URL, auth cookie and split APKs.
 * Files are streamed to disk with progress callbacks, then installed through a session installer
 * or handed back to the service. The outcome lives in the entry's numeric progress field, which
 * every step reads and writes: 507 means a cancel was requested and 700 means completed. Three
 * static volatile flags expose the setup, download and install phases to other code, and a new
 * instance throws while the setup flag is still set.
 */
package com.callelio.nativstore.threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import com.callelio.nativstore.IoUtils;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.error.ClientException;
import com.callelio.nativstore.error.ServerException;
import com.callelio.nativstore.error.StorageException;
import com.callelio.nativstore.http.ApiSession;
import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.billing.AdditionalFile;
import com.callelio.nativstore.billing.AppDeliveryData;
import com.callelio.nativstore.billing.AuthCookie;
import com.callelio.nativstore.billing.BuyResponse;
import com.callelio.nativstore.billing.DeliveryResponse;
import com.callelio.nativstore.billing.DownloadUrl;
import com.callelio.nativstore.billing.ResponseEnvelope;
import com.callelio.nativstore.installer.SessionInstaller;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.util.AppStatus;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.SettingsPrefs;
import com.callelio.nativstore.util.UpdateSections;
import com.callelio.nativstore.util.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * Worker thread which takes care of purchasing, downloading and installing
 * the first app of the download queue.
 */
public class DownloadThread implements Runnable {

    private static final String TAG = "DownloadThread";

    /**
     * Set by the constructor and cleared once the job moves past setup or bails out, so the
     * constructor check rejects a second worker only during that window.
     */
    private static volatile boolean running = false;
    /**
     * True while files are being fetched. It is static, so it reflects whichever instance set it
     * last; isDownloadingApp combines it with the current entry.
     */
    private static volatile boolean downloading = false;
    /**
     * Set when a session install starts and cleared only by clearDownloadApp, so it stays true
     * after this worker returns.
     */
    private static volatile boolean installing = false;

    protected StoreService service;
    protected StoreDatabase appDatabase;
    protected SettingsManager dataStore;

    /**
     * The job being processed; its progress field is the shared status code. It is set to null
     * when the job fails or is cancelled, so every caller of cancelIfRequested must return at once
     * when that call returns true.
     */
    protected DownloadKey currentApp;
    /**
     * Shared across the base file and all splits, since it is reset only before processing and
     * after the last file, so reported progress is comparable to the summed size in startedAt.
     */
    protected long bytesDownloaded;
    /**
     * The size the current file should reach, taken from Content-Length or the caller's size and
     * reset to 0 after each file.
     */
    protected long expectedSize;
    /**
     * Destination of the file being downloaded; downloadApp sets it before each downloadFromUrl
     * call.
     */
    protected File outputFile;

    /**
     * Takes the first entry of getFailedDownloads as the job and then claims the running flag. The
     * entry is read before the running check.
     */
    public DownloadThread(StoreService service) {
        this.service = service;

        appDatabase = service.appDatabase;
        dataStore = service.settingsStore;

        currentApp = appDatabase.getFailedDownloads().get(0);

        if (running) {
            throw new IllegalStateException("2534554715");
        }

        running = true;
    }

    /**
     * Opens outputFile and copies the stream into it, returning copyStream's status code. 504
     * means the file could not be opened and 502 means an IOException escaped the copy. Once the
     * copy is attempted, both streams are closed in the finally block.
     */
    private int writeStreamToFile(InputStream input) {
        int mFinalStatus;
        OutputStream mOutputStream;

        try {
            mOutputStream = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 504;
        }

        try {
            mFinalStatus = copyStream(input, mOutputStream);
        } catch (IOException ex) {
            ex.printStackTrace();
            mFinalStatus = 502;
        } finally {
            IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(mOutputStream);
        }

        return mFinalStatus;
    }

    /**
     * Reads 2048-byte chunks until end of stream. Returns 507 on cancel, 502 on a write failure,
     * 700 when the file length on disk equals expectedSize, 201 on a network error or when the
     * device is offline at the end, 501 on another read error, and 506 otherwise. For example,
     * with expectedSize 1,000,000, a stream that ends at 999,000 bytes while online yields 506;
     * with expectedSize -1 the length check can never match.
     */
    private int copyStream(InputStream input, OutputStream output) throws IOException {
        final byte[] buffer = new byte[2048];

        int read;

        // Starting at 0 makes the first chunk always trigger a progress report and a cancel check.
        long updateUITimer = 0;

        try {

            while ((read = input.read(buffer)) != -1) {

                bytesDownloaded += read;

                // report progress at most every 500 ms
                if (updateUITimer + 500 < System.currentTimeMillis()) {

                    updateUITimer = System.currentTimeMillis();

                    // Cancellation is only noticed here, so during a transfer it takes effect
                    // after up to about 500 ms plus one read.
                    if (currentApp.progress == 507) { // 507 REQ_TO_CANCEL
                        return currentApp.progress;
                    }

                    // Silent server-triggered updates download without progress callbacks.
                    if (!currentApp.buttonType.equals(UpdateSections.Triggers.UpdateTrigger.SERVER_SILENT)) {
                        service.onDownloadProgress(currentApp.packageName, currentApp.startedAt, bytesDownloaded);
                    }

                }


                try {
                    output.write(buffer, 0, read);
                } catch (IOException e) {
                    Log.e(TAG, "Could not write file: " + e.getMessage());

                    return 502;
                }

            }

            // Compared against the file on disk rather than bytesDownloaded, because
            // bytesDownloaded also counts earlier files of the same job.
            if (outputFile.length() == expectedSize) {
                return 700;
            }

        } catch (IOException ex) {
            if (GeneralUtils.isNetworkError(ex)) {
                // no access to internet!
                return 201;
            }

            ex.printStackTrace();
            return 501;
        }


        // The stream ended short of expectedSize; an offline device is reported as the network
        // status 201 instead of the generic 506.
        if (!GeneralUtils.isNetworkConnected(service.getApplicationContext())) {
            return 201;
        }

        return 506;
    }

    /**
     * Downloads the base file, then each split in order, checking for cancellation between steps,
     * and then installs or hands off the result. After success or install start it returns early
     * and leaves currentApp set. Only the no-space and failed-download paths reach the tail, which
     * reports an unsuccessful request and clears currentApp. cookie and splitList are null when
     * the URL was already known.
     */
    private void downloadApp(Context context, String cookie, List<DownloadUrl> splitList) {
        Logger.log(TAG, "Downloading app " + currentApp.title);

        Log.w(TAG, "Downloading app: " + currentApp.title + " url=" + currentApp.fileName);

        // Setup ends here, so another worker may be constructed while this one downloads; the
        // downloading flag covers this phase.
        running = false;

        setDownloading(true, "start");
        // Resets the previous code unless a cancel is already pending, since setStatus refuses to
        // overwrite 507.
        setStatus(0);

        if (cancelIfRequested()) return;

        appDatabase.updateDownload(currentApp);

        service.onDownloadStart(currentApp);

        long neededSpace;

        if (cancelIfRequested()) return;

        // startedAt serves as the job's byte size. On the purchase path, processApp fills it with
        // the base size plus every split size.
        neededSpace = currentApp.startedAt;

        StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free bytes are block size times available blocks; the cast to long keeps the int product
        // from overflowing.
        long sdAvailableSize = (long) stats.getBlockSize() * stats.getAvailableBlocks();

        // Requires 260,000,000 bytes of headroom beyond the job. A 40,000,000-byte job needs at
        // least 300,000,000 free bytes, otherwise status 401 is set below.
        boolean haveSpace = sdAvailableSize >= (neededSpace + 260000000L);

        if (haveSpace) {

            appDatabase.updateDownload(currentApp);
            // The base file goes to the path from getApkFile; splits go to the cache directory
            // instead.
            outputFile = GeneralUtils.getApkFile(currentApp.packageName, currentApp.versionCode);

            downloadFromUrl(currentApp.fileName, currentApp.startedAt, cookie);

            if (cancelIfRequested()) return;

            // Splits are fetched only after the base file completed. The first split that does not
            // end with 700 stops the loop, and its status then drives the failure tail.
            if (currentApp.progress == 700) {

                if (splitList != null) {

                    for (DownloadUrl split : splitList) {
                        setStatus(0);

                        if (cancelIfRequested()) return;

                        // For package org.sample.app, version code 42 and split name config, the
                        // file is org.sample.app.42.config.apk in the cache directory.
                        String fileName = currentApp.packageName + "." + currentApp.versionCode + "." + split.getName() + ".apk";
                        outputFile = new File(GeneralUtils.getCacheDir(), fileName);

                        downloadFromUrl(split.getDownloadUrl(), split.getSize(), cookie);

                        if (cancelIfRequested()) return;

                        if (currentApp.progress != 700) {
                            break;
                        }
                    }
                }
            }

            appDatabase.updateDownload(currentApp);

            // Cleared after the last file so the next job's progress starts from zero.
            bytesDownloaded = 0;

            if (cancelIfRequested()) return;

            Logger.log(TAG, "Download completed " + currentApp.title + AppStatus.describeSource(currentApp.progress));

            // Starting the installation
            if (currentApp.progress == 700) { // 700 REQ_COMPLETED

                // Installs in-process only when package installs are allowed and the entry is not
                // resumable; otherwise the finished files are handed to the service.
                if (GeneralUtils.canInstallPackages(context) && !currentApp.resumable) {

                    Logger.log(TAG, "Installing " + currentApp.title + "");

                    setStatus(202);

                    if (cancelIfRequested()) return;

                    // A positive value from getInstallStatus is stored as the entry's status, and
                    // the install is reported as failed without calling the installer.
                    int installationError = SettingsPrefs.getInstallStatus(context, SettingsManager.isUmodeEnabled());
                    if (installationError > 0) {

                        setStatus(installationError);

                        if (cancelIfRequested()) return;

                        appDatabase.updateDownload(currentApp);
                        service.handleInstallFailure(currentApp, null, null);
                        return;
                    }

                    // on install started
                    appDatabase.updateDownload(currentApp);

                    // The flags switch before the installer runs, so observers see the install
                    // phase instead of a moment where neither flag is set.
                    setInstalling(true, "installStart");
                    setDownloading(false, "installStart");

                    boolean isUpdate = appDatabase.hasUpdate(currentApp.packageName);
                    service.onInstallStart(currentApp, isUpdate);

                    // Installing
                    boolean result = new SessionInstaller(service).installApks(currentApp);
                    // On installer failure the status is set to 700 before the entry is stored and
                    // the failure reported.
                    if (!result) {
                        setStatus(700);
                        appDatabase.updateDownload(currentApp);
                        service.handleInstallFailure(currentApp, null, null);
                    }

                } else {

                    appDatabase.updateDownload(currentApp);
                    setDownloading(false, "downloadCompleted");

                    service.notifyRequestCompleted(currentApp, true);

                    if (!currentApp.buttonType.equals(UpdateSections.Triggers.UpdateTrigger.SERVER_SILENT)) {
                        // The install policy preference defaults to true, so the service installs
                        // unless it was turned off. With it off, install still runs when the
                        // database holds neither failed nor successful downloads.
                        SharedPreferences pref = context.getSharedPreferences("com.callelio.nativstore_preferences", Context.MODE_PRIVATE);
                        boolean forceAutoInstall = pref.getBoolean("pref_install_policy", true);
                        if (forceAutoInstall || (!appDatabase.hasFailedDownload() && !appDatabase.hasSuccessfulDownload())) {
                            service.install(currentApp);
                        }
                    }
                }

                return;
            }


        } else {
            // Nothing was downloaded; the tail below stores this status and reports the request as
            // unsuccessful.
            setStatus(401); // 401 REQ_ERROR_NOSPACE
        }

        // Shared tail for no space and for a base or split download that did not end with 700.
        appDatabase.updateDownload(currentApp);

        setDownloading(false, "finish");

        service.notifyRequestCompleted(currentApp, false);

        currentApp = null;
    }

    /**
     * Opens an HTTP connection, adds the Cookie header when a cookie is given, and writes the body
     * to outputFile, leaving the outcome in currentApp.progress. downloadSize is the fallback when
     * no Content-Length is sent: with getContentLength returning -1 and downloadSize 5,000,000,
     * the file must reach 5,000,000 bytes to count as complete. Errors while connecting or opening
     * the response become 201 for network errors and 503 otherwise.
     */
    private void downloadFromUrl(String url, long downloadSize, String cookie) {
        if (cancelIfRequested()) return;

        Log.d(TAG, "Downloading --- " + url + " --- " + outputFile);

        try {

            URL theUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) theUrl.openConnection();

            if (cookie != null) {
                connection.addRequestProperty("Cookie", cookie);
            }

            connection.connect();

            int finalStatus;
            InputStream input;
            input = connection.getInputStream();

            expectedSize = connection.getContentLength();
            if (expectedSize == -1 && downloadSize > 0) {
                expectedSize = downloadSize;
            }

            finalStatus = writeStreamToFile(input);
            setStatus(finalStatus);
            connection.disconnect();

            // Reset so this file's size is never compared against the next file.
            expectedSize = 0;


        } catch (IOException e) {
            e.printStackTrace();
            int statusCode = GeneralUtils.isNetworkError(e) ? 201 : 503;
            setStatus(statusCode);
        }

    }

    /**
     * Static, so the flag changes for every instance; pSection only feeds the debug log.
     */
    private static void setDownloading(boolean pDownloading, String pSection) {
        Log.d(TAG, "setting isDownloading " + pDownloading + " from " + pSection);

        DownloadThread.downloading = pDownloading;
    }

    /**
     * Once the entry is marked 507, every other code is refused and false is returned, so no later
     * step can overwrite a cancel request; 507 itself always goes through. Callers that must stop
     * on a refused update check the return value.
     */
    private boolean setStatus(int pStatus) {
        if (pStatus != 507 && isCanceled()) {
            return false;
        }

        currentApp.progress = pStatus;

        return true;
    }

    private static void setInstalling(boolean pInstalling, String pSection) {
        Log.d(TAG, "setting isInstalling " + pInstalling + " from " + pSection);

        DownloadThread.installing = pInstalling;
    }

    /**
     * Readable from any thread because the flags are volatile; see the field comments for when
     * each is set and cleared.
     */
    public static boolean isDownloading() {
        return downloading;
    }

    public static boolean isInstalling() {
        return installing;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * If a cancel is pending, it removes the database entry when present, deletes the entry's
     * files, clears the flags and counters, notifies the service, drops currentApp and returns
     * true. currentApp must be non-null on entry, so every caller returns at once after true.
     */
    private boolean cancelIfRequested() {

        Log.d(TAG, "checkCancelDownload/" + isCanceled());

        if (isCanceled()) {
            if (appDatabase.hasDownload(currentApp.packageName)) {
                appDatabase.removeDownload(currentApp.packageName);
            }

            AppStatus.deleteFiles(currentApp.packageName, currentApp.versionCode);

            setDownloading(false, "downloadCancelled");
            running = false;

            bytesDownloaded = 0;
            expectedSize = 0;

            Logger.log(TAG, "Download canceled " + currentApp.title + "");

            service.onDownloadCanceled(currentApp);

            currentApp = null;

            return true;
        }

        return false;
    }

    /**
     * Requires a non-null currentApp.
     */
    private boolean isCanceled() {
        return currentApp.progress == 507; // REQ_TO_CANCEL
    }

    /**
     * Chooses between the direct and purchase paths and ends in one of three ways: handing off to
     * downloadApp, returning after a cancel, or reaching the failure tail at the bottom. That tail
     * stores the status and reports a failed purchase. Any exception thrown inside the try is
     * logged and then also falls to the tail.
     */
    private void processApp() {

        if (cancelIfRequested()) return;

        Context context = service.getApplicationContext();

        setDownloading(true, "start0");

        bytesDownloaded = 0;
        expectedSize = 0;

        try {
            Logger.log(TAG, "Processing "
                    + currentApp.packageName + " name=" + currentApp.title + " status=" + AppStatus.describeSource(currentApp.progress));

            // An entry that already carries a file URL skips purchase and delivery and downloads
            // with no cookie and no splits.
            if (currentApp.fileName != null) {
                Log.d(TAG, "GetDelivery NOT NEEDED");

                running = false;
                downloadApp(context, null, null);

                return;
            }

            service.onPurchaseStart(currentApp);

            boolean result = true;

            // When the policy check fails, the job ends with status 305; when re-authentication is
            // needed, it ends with 312.
            if (SettingsManager.isGpPolicyRestricted()) {
                if (StoreService.needsReauth(SettingsManager.getPlayLoginSettings())) {
                    setStatus(312);
                } else {
                    // A return value of 0 allows the download; any other value is stored as the
                    // job's status.
                    int login = SettingsPrefs.getDownloadStatus(service.getApplicationContext(), SettingsManager.isUmodeEnabled());
                    if (login == 0) {
                        // A fresh login runs only when there is no API session or the stored login
                        // status is not 0. Login status 1 leaves progress untouched, 2 maps to
                        // 312, and any other failure maps to 358.
                        if (service.apiSession == null || SettingsManager.getPlayLoginSettings().loginStatus != 0) {
                            LoginResult appInfo = new LoginResult();

                            ApiLoginTask loginTask = new ApiLoginTask(service, appInfo);

                            LoginResult apiLogin = loginTask.loadApi(null, null);

                            if (apiLogin.loginStatus.status != 0) {
                                if (apiLogin.loginStatus.status == 1) {
                                    result = false;
                                } else if (apiLogin.loginStatus.status == 2) {
                                    setStatus(312);
                                    result = false;
                                } else {
                                    setStatus(358);
                                    result = false;
                                }
                            }
                        }
                    } else {
                        setStatus(login);
                        result = false;
                    }

                    // The purchase path continues only while the entry's progress is 201 at this
                    // point. Any other value, including codes set just above, falls through to the
                    // failure tail.
                    if (result && currentApp.progress == 201) {

                        if (StoreService.needsReauth(SettingsManager.getPlayLoginSettings())) {
                            setStatus(312);
                        } else {

                            // Reset to 0 so the purchase alone decides the status; setStatus still
                            // keeps a pending cancel.
                            setStatus(0);

                            if (cancelIfRequested()) return;

                            appDatabase.updateDownload(currentApp);

                            /* purchase app */
                            AppDeliveryData deliveryData = purchaseApp();

                            appDatabase.updateDownload(currentApp);
                            // A sync starts whenever the database reports a successful download.
                            if (appDatabase.hasSuccessfulDownload()) {
                                service.startSync();
                            }

                            // Purchase is done, so the setup guard is released before the long
                            // download.
                            running = false;

                            if (cancelIfRequested()) return;

                            if (deliveryData != null) {

                                String cookie = null;

                                // Only the first auth cookie is used, formatted as name=value for
                                // the Cookie header.
                                if (deliveryData.getDownloadAuthCookieCount() > 0) {
                                    AuthCookie authCookie = deliveryData.getDownloadAuthCookie(0);
                                    cookie = authCookie.getName() + "=" + authCookie.getValue();
                                }

                                int splitCount = deliveryData.getSplitCount();

                                UpdateSections.Levels download;
                                // download is always SPLIT or WHOLE here, so the base URL always
                                // comes from getDownloadUrl.
                                if (deliveryData.getSplitCount() > 0) {
                                    download = UpdateSections.Levels.SPLIT;
                                } else {
                                    download = UpdateSections.Levels.WHOLE;
                                }

                                switch (download) {
                                    case ADDITIONAL_FIRST:
                                        AdditionalFile file = deliveryData.getAdditionalFile(0);
                                        currentApp.fileName = file.getDownloadUrl();
                                        break;
                                    case ADDITIONAL_SECOND:
                                        AdditionalFile f = deliveryData.getAdditionalFile(1);
                                        currentApp.fileName = f.getDownloadUrl();
                                        break;
                                    case WHOLE:
                                    case SPLIT:
                                        currentApp.fileName = deliveryData.getDownloadUrl();
                                        break;
                                    case PATCH:
                                        currentApp.fileName = deliveryData.getPatchData().getDownloadUrl();
                                        break;
                                    default:
                                        throw new RuntimeException("Unknown request type");
                                }

                                // startedAt becomes the job's total byte size. A 30,000,000-byte
                                // base with splits of 5,000,000 and 2,000,000 gives 37,000,000,
                                // which downloadApp uses for its free-space check.
                                currentApp.startedAt = deliveryData.getDownloadSize();

                                if (splitCount > 0) {
                                    for (int i = 0; i < splitCount; ++i) {
                                        DownloadUrl split = deliveryData.getSplit(i);
                                        currentApp.startedAt += split.getSize();
                                    }
                                }

                                Log.d(TAG, "SplitApkSupport/splitCount/" + splitCount + "/downloadSize/" + currentApp.startedAt);

                                service.handlePurchaseResult(currentApp, true, deliveryData.getSplitList());

                                downloadApp(context, cookie, deliveryData.getSplitList());

                                return;
                            }

                            // Purchase returned nothing without setting a code, so 359 is recorded
                            // for the failure tail.
                            if (currentApp.progress == 0) {
                                setStatus(359);
                            }

                        }
                    }

                }
            } else {
                setStatus(305);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A pending cancel takes precedence over any error status; otherwise the entry is stored
        // with its final code.
        if (cancelIfRequested()) return;

        appDatabase.updateDownload(currentApp);

        Log.d(TAG, "DownloadLog  Processing " + currentApp.packageName + " completed with " + currentApp.progress);

        running = false;
        setDownloading(false, "finish2");

        bytesDownloaded = 0;
        expectedSize = 0;

        service.handlePurchaseResult(currentApp, false, null);

        currentApp = null;
    }

    /**
     * Sends the purchase request in at most two attempts. It then takes delivery data from the
     * purchase response, or from a separate delivery request using the download token, also in at
     * most two attempts. It returns delivery data only when that data has a download URL and no
     * additional files. Otherwise it returns null with the reason in currentApp.progress, or with
     * a pending cancel left in place. retries is reset to 0 after a successful purchase and raised
     * on several failure paths.
     */
    private AppDeliveryData purchaseApp() {
        AppDeliveryData data = null;
        BuyResponse buyResponse = null;

        int failcount = 0;

        while (failcount < 2) {
            ++failcount;
            Logger.log(TAG, "Trying to purchase " + currentApp.packageName + " #" + failcount);

            try {

                ApiSession session = service.apiSession;
                Map<String, String> params = new HashMap<>();
                // ot, doc and vc carry the entry's status field, package name and version code.
                params.put("ot", String.valueOf(currentApp.status));
                params.put("doc", currentApp.packageName);
                params.put("vc", String.valueOf(currentApp.versionCode));
                Map<String, String> headers = session.getDefaultHeaders();
                buyResponse = ResponseEnvelope.parseFrom(session.client.postForm(session.baseUrl + "fdfe/purchase", params, headers))
                        .getPayload().getBuyResponse();
                Log.d(TAG, "buyResponse received, hasDownloadToken=" + buyResponse.hasDownloadToken());

                currentApp.retries = 0;
                break;
            } catch (ServerException e) {
                // log in again and retry
                e.printStackTrace();

                // A server error drops the session and logs in again. Login status 1 records 201,
                // 2 records 312 and any other failure 358, each ending the loop. After a
                // successful login the purchase is retried once, and a second server error records
                // 355.
                service.resetApiSession();

                LoginResult appInfo = new LoginResult();

                ApiLoginTask loginTask = new ApiLoginTask(service, appInfo);

                LoginResult loginResult = loginTask.loadApi(null, null);

                if (isCanceled()) {
                    return null;
                }

                if (loginResult.loginStatus.status != 0) {
                    if (loginResult.loginStatus.status == 1) {
                        setStatus(201);
                        break;
                    }

                    if (loginResult.loginStatus.status == 2) {
                        setStatus(312);
                        break;
                    }

                    setStatus(358);
                    break;
                }

                if (failcount < 2) {
                    continue;
                }

                if (!setStatus(355)) {
                    break;
                }
            } catch (ClientException e) {
                if (isCanceled()) {
                    return null;
                }

                // Client error codes 103, 104, 106 and 105 map to statuses 350, 351, 352 and 353
                // and stop at once. Other codes retry once and then record 356.
                if (e.getCode() == 103) {
                    setStatus(350);
                    break;
                }

                if (e.getCode() == 104) {
                    setStatus(351);
                    break;
                }

                if (e.getCode() == 106) {
                    setStatus(352);
                    break;
                }

                if (e.getCode() == 105) {
                    setStatus(353);
                    break;
                }

                e.printStackTrace();
                if (failcount < 2) {
                    continue;
                }

                setStatus(356);
            } catch (StorageException e) {
                if (isCanceled()) {
                    return null;
                }

                e.printStackTrace();
                if (failcount < 2) {
                    continue;
                }

                setStatus(357);
            } catch (IOException e) {
                if (isCanceled()) {
                    return null;
                }

                e.printStackTrace();
                // A network I/O error stops without setting a status. If no buy response arrived,
                // 359 is later set only when progress is 100 or below.
                if (!GeneralUtils.isNetworkError(e)) {
                    setStatus(356);
                    ++currentApp.retries;
                }

                break;
            }
            // Reached only when a catch block neither continued nor broke, which happens after the
            // final failed attempt.
            ++currentApp.retries;
        }

        if (isCanceled()) {
            return null;
        }

        if (buyResponse != null) {
            // Delivery data already inside the purchase response is used when it carries a URL.
            // Otherwise the download token is needed for a separate delivery request, also when
            // the response holds no delivery data at all.
            if (buyResponse.getPurchaseStatusResponse().hasAppDeliveryData() || buyResponse.hasDownloadToken()) {
                if (buyResponse.getPurchaseStatusResponse().getAppDeliveryData().hasDownloadUrl()) {
                    Log.v(TAG, "Found delivery data in purchase");
                    data = buyResponse.getPurchaseStatusResponse().getAppDeliveryData();
                } else {
                    if (buyResponse.hasDownloadToken()) {
                        // The counter is reused for the delivery request, which also allows two
                        // attempts.
                        failcount = 0;

                        while (failcount < 2) {
                            String freeTitle = currentApp.title;
                            String status = AppStatus.describeStatus(service.getApplicationContext(), currentApp.progress, true);

                            Logger.info(TAG, "Getting delivery data for " + freeTitle + " status=" + status + " try#" + (failcount + 1));

                            try {

                                Log.d(TAG, "Delivery: " + currentApp.packageName + "-" + currentApp.versionCode);

                                ApiSession session = service.apiSession;
                                ApiSession.PatchFormat patchFormat = ApiSession.PatchFormat.GZIPPED_GDIFF;
                                String downloadToken = buyResponse.getDownloadToken();
                                Map<String, String> params = new HashMap<>();
                                params.put("ot", String.valueOf(currentApp.status));
                                params.put("doc", currentApp.packageName);
                                params.put("vc", String.valueOf(currentApp.versionCode));
                                if (downloadToken != null && downloadToken.length() > 0) {
                                    params.put("dtok", downloadToken);
                                }
                                Map<String, String> headers = session.getDefaultHeaders();
                                DeliveryResponse deliveryResponse = ResponseEnvelope.parseFrom(session.client.get(session.baseUrl + "fdfe/delivery",
                                        params, headers)).getPayload().getDeliveryResponse();
                                Log.d(TAG, "deliveryResponse received, hasAppDeliveryData=" + deliveryResponse.hasAppDeliveryData());

                                // A response without delivery data or without a URL is retried
                                // once. The second time it records 359, and continue then exits
                                // the loop because the counter has reached 2.
                                if (!deliveryResponse.hasAppDeliveryData() || !deliveryResponse.getAppDeliveryData().hasDownloadUrl()) {
                                    if (isCanceled()) {
                                        return null;
                                    }

                                    ++failcount;
                                    if (failcount < 2) {
                                        continue;
                                    }

                                    setStatus(359);
                                    ++currentApp.retries;
                                    continue;
                                }

                                data = deliveryResponse.getAppDeliveryData();
                                break;
                            } catch (ServerException e) {
                                // log in again and retry
                                e.printStackTrace();

                                service.resetApiSession();

                                LoginResult appInfo = new LoginResult();
                                ApiLoginTask loginTask = new ApiLoginTask(service, appInfo);

                                LoginResult loginResult = loginTask.loadApi(null, null);

                                if (isCanceled()) {
                                    return null;
                                }

                                if (loginResult.loginStatus.status != 0) {
                                    if (loginResult.loginStatus.status == 1) {
                                        setStatus(201);
                                    } else {
                                        // A login failure during delivery returns at once with
                                        // 201, 312 or 358.
                                        setStatus(loginResult.loginStatus.status == 2 ? 312 : 358);
                                    }

                                    return null;
                                }

                                ++failcount;
                                if (failcount < 2) {
                                    continue;
                                }

                                // Two server errors in a row record 360.
                                setStatus(360);
                                ++currentApp.retries;
                            } catch (StorageException e) {
                                if (isCanceled()) {
                                    return null;
                                }

                                e.printStackTrace();
                                // A storage error records 362 with no retry.
                                setStatus(362);

                                ++currentApp.retries;
                                break;
                            } catch (IOException e) {
                                if (isCanceled()) {
                                    return null;
                                }

                                e.printStackTrace();
                                // A network error records 201 and retries once. Any other I/O
                                // error records 361 and also counts toward the two attempts.
                                if (GeneralUtils.isNetworkError(e)) {
                                    setStatus(201);
                                    ++failcount;
                                    continue;
                                }

                                setStatus(361);
                                ++currentApp.retries;
                                ++failcount;
                            }
                        }
                    } else {
                        setStatus(359);
                    }
                }

                if (data != null) {
                    // Delivery data that lists additional files is refused with status 400.
                    if (data.getAdditionalFileCount() != 0) {
                        setStatus(400);
                        return null;
                    }

                    return data;
                }

                // Without data, any status other than 201 is kept as the reason; 201 falls through
                // and is replaced by 359 below.
                if (currentApp.progress != 201) {
                    return null;
                }
            }
        } else {
            // With no buy response, a status above 100, such as 201 from a failed login, is kept.
            if (currentApp.progress > 100) {
                return null;
            }
        }

        setStatus(359);
        return null;
    }

    /**
     * These checks compare against the current entry and return false once currentApp has been
     * cleared.
     */
    public final boolean isCurrentApp(String packageName) {
        return currentApp != null && currentApp.packageName.equals(packageName);
    }


    public final boolean isDownloadingApp(String packageName) {
        return currentApp != null && currentApp.packageName.equals(packageName) && downloading;
    }

    public final boolean isInstallingApp(String packageName) {
        return currentApp != null && currentApp.packageName.equals(packageName) && installing;
    }

    /**
     * Marks the entry 507. The worker stops at its next cancellation check, which comes every 500
     * ms during a transfer or between steps, and there the entry and its files are removed.
     * Returns false when there is no current entry.
     */
    public final boolean cancelDownload() {
        Log.d(TAG, "cancelDownload");

        if (currentApp != null) {
            setStatus(507); // 507 REQ_TO_CANCEL
            return true;
        }

        return false;
    }

    /**
     * Forgets the entry and clears both static flags; this is the only place the install flag is
     * cleared.
     */
    public final void clearDownloadApp() {
        currentApp = null;
        setInstalling(false, "clearDownloadApp");
        setDownloading(false, "clearDownloadApp");
    }

    /**
     * Returns quietly when offline. It throws if a loader, sync or update search is active, or if
     * the queue is empty, each time releasing the running flag first so a new worker can be built.
     * It then sleeps for the configured delay and processes the entry.
     */
    @Override
    public void run() {
        Context context = service.getApplicationContext();
        Log.w(TAG, "DownloadLog Download isUi: " + (Looper.myLooper() == Looper.getMainLooper()));
        if (!GeneralUtils.isNetworkConnected(context)) {
            running = false;
            return;
        }

        if (InitTask.loading) {
            running = false;
            throw new IllegalStateException("2534554711");
        }

        if (AppInfoLoader.loading) {
            running = false;
            throw new IllegalStateException("2534554712");
        }

        if (InstalledAppsSync.isSyncing()) {
            running = false;
            throw new IllegalStateException("2534554713");
        }

        if (GetUpdates.isSearchingForUpdates()) {
            running = false;
            throw new IllegalStateException("2534554714");
        }

        if (!appDatabase.hasFailedDownload()) {
            running = false;
            throw new IllegalStateException("2534554710");
        }

        // The delay setting is in seconds, so a value of 5 waits 5000 ms before processing.
        long downloadDelay = SettingsPrefs.getDownloadDelay(service.getApplicationContext(), SettingsManager.isUmodeEnabled())
                * 1000; // in milliseconds

        try {
            // An interrupted sleep is ignored, and processing still starts.
            Thread.sleep(downloadDelay);
        } catch (Exception ignored) {
        }


        processApp();
    }

}
