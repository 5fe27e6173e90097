/*
 * Sets up the store's process-wide state when the app starts and gives static access to it.
 * onCreate stores the application context, installs CrashReportHandler as the default crash
 * handler, and on older devices sets a default HTTPS socket factory that wraps TLSv1.2. It then
 * creates the single DownloadController, registers receivers for download results, package changes
 * and connectivity, and schedules the sync alarm. The static helpers read and change one shared
 * AppState, with its maps of downloads, installed apps and app infos, and a log buffer, and they
 * save each of these to a numbered storage file through DeviceUtils. Most helpers dereference
 * appState directly, so setAppState or getAppState must run before them.
 */
package com.callelio.nativstore;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.callelio.nativstore.activities.AppLog;
import com.callelio.nativstore.activities.AppLog.LogBuffer;
import com.callelio.nativstore.data.model.AppInfo;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.database.StoreDbHelper;
import com.callelio.nativstore.data.model.AppState;
import com.callelio.nativstore.data.model.DownloadItem;
import com.callelio.nativstore.download.DownloadObserver;
import com.callelio.nativstore.download.DownloadResultReceiver;
import com.callelio.nativstore.util.DeviceUtils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;

public class Main extends Application {
    public static final String TAG = Main.class.getSimpleName();

    /**
     * Assigned in onCreate; getContext and getAppContext both return it, and both return null
     * before onCreate runs.
     */
    private static Context appContext;
    private static Main instance;

    private static AppState appState;
    /**
     * Created when the class loads, so addLogEntry can append to it even before any AppState
     * exists; its whole contents are saved to storage file 4.
     */
    private static AppLog.LogBuffer logBuffer = new AppLog.LogBuffer();
    private SharedPreferences preferences;
    private static DownloadController downloadController;



    private boolean isInitialized = false;


    public static Context getContext() {
        return appContext;
    }

    public static Main getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    // The store database, opened (and created on first use) by StoreDbHelper.
    public static SQLiteDatabase getDatabase() {
        return StoreDbHelper.get(appContext).getWritableDatabase();
    }

    public static DownloadController getDownloadController() {
        return downloadController;
    }

    /**
     * Only builds the entry; it reaches the buffer, its file and listeners only when passed to
     * addLogEntry.
     */
    public static LogBuffer.LogEntry createLogEntry(int level, String title, String value, LogBuffer.LogSource source, long timestamp) {
        LogBuffer.LogEntry entry = new LogBuffer.LogEntry();
        entry.level = level;
        entry.title = title;
        entry.message = value;
        entry.source = source;
        entry.timestamp = timestamp;
        return entry;
    }

    /**
     * Uses the AppInfo of the registered DownloadItem, not the argument's, once it is found by
     * package name. For example, with remote version 12 and local version 10 on an installable
     * app, the app goes into installedApps and file 1 is saved. In every matched case the download
     * is unregistered, the current package is cleared and file 2 is saved. A null download or an
     * unregistered package changes nothing.
     */
    public static void finishDownload(final DownloadItem download) {
        if (download!=null&&appState.downloads!=null&&appState.downloads.containsKey(download.appInfo.packageName)) {
            AppInfo appInfo = appState.downloads.get(download.appInfo.packageName).appInfo;
            if (appInfo.installable&&appInfo.remoteVersion > appInfo.localVersion&&appState.installedApps != null) {
                addInstalledApp(appInfo);
                saveInstalledApps();
            }
            unregisterDownload(appInfo.packageName);
            // currentPackage is static on AppState, so clearing it makes getCurrentDownload return
            // null for every caller.
            AppState.currentPackage = null;
            saveDownloads();
        }
    }

    public static void setAppState(AppState appState) {
            Main.appState = appState;
        }

    public static void addInstalledApp(AppInfo appInfo) {
        if (appState.installedApps != null) {
            appState.installedApps.put(appInfo.packageName, appInfo);
        }
    }

    /**
     * Runs only when DeviceUtils reports that logging is on. Each call rewrites the whole buffer
     * to file 4 and sends ACTION_LOG_UPDATED so open log screens can refresh; no entries are
     * removed here.
     */
    public static void addLogEntry(final LogBuffer.LogEntry entry) {
        if (DeviceUtils.isLoggingEnabled()) {
            // The warning is added only at exactly 994 entries. For example, 994 entries become
            // 996 with the warning and the new entry, and the next call sees 996, so no second
            // warning is added.
            if (logBuffer.entries.size() == 994) {
                LogBuffer.LogEntry warningEntry = new LogBuffer.LogEntry();
                warningEntry.level = LogBuffer.LogLevel.WARNING;
                warningEntry.title = "Log size is almost full";
                warningEntry.message = "The log will be reset soon (log size is: " + logBuffer.entries.size() + "1, max size is: 1000";
                warningEntry.timestamp = System.currentTimeMillis();
                logBuffer.entries.add(warningEntry);
            }

            logBuffer.entries.add(entry);

            DeviceUtils.save(DeviceUtils.getStorageFile(appContext, 4), logBuffer);

            appContext.sendBroadcast(new Intent("ACTION_LOG_UPDATED"));
        }
    }

    /**
     * Returns true whenever the installed map exists, even if the package was not in it; false
     * means only that the map is null.
     */
    public static boolean removeInstalledApp(String packageName) {
        if (appState.installedApps != null) {
            if (appState.installedApps.containsKey(packageName)) {
                appState.installedApps.remove(packageName);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The only accessor that creates the state when it is missing; isStateReady checks for it
     * without creating it.
     */
    public static AppState getAppState() {
        if (appState == null) {
            appState = new AppState();
        }
        return appState;
    }

    public static void registerDownload(DownloadItem download) {
        if (appState.downloads != null) {
            appState.downloads.put(download.appInfo.packageName, download);
        }
    }

    public static void unregisterDownload(String packageName) {
        if (appState.downloads != null) {
            if (appState.downloads.containsKey(packageName)) {
                appState.downloads.remove(packageName);
            }
        }
    }


    /**
     * Acts only when appInfos already holds entries. It reads the package from PackageManager and
     * caches and returns the info only if it is installable; otherwise it returns null.
     */
    public static AppInfo loadAppInfo(String packageName) {
        if (appState.appInfos != null && appState.appInfos.size() > 0) {
            AppInfo appInfo = AppInfo.fromPackage(appContext.getPackageManager(), packageName);
            if (appInfo!=null&&appInfo.installable) {
                appState.appInfos.put(appInfo.packageName, appInfo);
                return appInfo;
            }
        }
        return null;
    }

    public static boolean isStateReady() {
        return appState != null;
    }

    public static boolean isLicenseValid() {
        // Valid means a token is present and the account is not blocked; a missing state or
        // account counts as invalid.
        return appState != null && appState.accountState != null && appState.accountState.token != null && !appState.accountState.blocked;
    }

    public static boolean removeAppInfo(String packageName) {
        if (appState.appInfos != null && appState.appInfos.size() > 0 && appState.appInfos.containsKey(packageName)) {
            appState.appInfos.remove(packageName);
            return true;
        }
        return false;
    }

    public static boolean isThirdPartyStore() {
        // True when store info is loaded and its name is anything but "nativ".
        return appState!=null&&appState.storeInfo!=null&&!appState.storeInfo.details.name.equals("nativ");
    }

    public static LogBuffer getLogBuffer() {
        return logBuffer;
    }

    public static DownloadItem getCurrentDownload() {
        return appState.downloads!=null&&AppState.currentPackage!=null?appState.downloads.get(AppState.currentPackage):null;
    }

    public static boolean hasAppInfos() {
        return appState.appInfos!=null&&appState.appInfos.size()>0;
    }

    public static boolean hasInstalledApps() {
        return appState.installedApps!=null;
    }

    public static boolean hasDownloads() {
        return appState.downloads!=null;
    }

    /**
     * Storage file indices used here: 0 app infos, 1 installed apps, 2 downloads, 4 log.
     */
    public static void saveDownloads() {
        DeviceUtils.save(DeviceUtils.getStorageFile(appContext, 2),
                appState.downloads);
    }

    public static void saveInstalledApps() {
        DeviceUtils.save(DeviceUtils.getStorageFile(appContext, 1), appState.installedApps);
    }

    public static void saveAppInfos() {
        DeviceUtils.save(DeviceUtils.getStorageFile(appContext, 0), appState.appInfos);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        DeviceUtils.init();

        // Must follow the appContext assignment, since getContext would otherwise hand the handler
        // a null context. The handler's constructor records the current default handler, which it
        // calls after starting the log screen.
        Thread.UncaughtExceptionHandler handler = new CrashReportHandler(Main.getContext());
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // Older devices get a wrapping TLS socket factory for HTTPS connections
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            SSLContext sc;
            try {
                // If TLSv1.2 is unavailable or fails to initialise, onCreate throws, so the app
                // does not start.
                sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                SSLEngine engine = sc.createSSLEngine();
                engine.setEnabledProtocols(new String[] {"TLSv1"});
                SSLSocketFactory factory = sc.getSocketFactory();

                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory(factory));
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (KeyManagementException e) {
                throw new RuntimeException(e);
            }
        }

        // Created before the receivers and the alarm, so getDownloadController is non-null for
        // MainActivity; StoreService attaches itself later through setService.
        downloadController = new DownloadController(this);

        HandlerThread downloadThread = new HandlerThread("handlerThread");
        downloadThread.start();
        Looper thLooper = downloadThread.getLooper();
        Handler handlerRes = new Handler(thLooper);
        DownloadObserver observer = new DownloadObserver(this);

        HandlerThread deliveryThread = new HandlerThread("handlerThread");
        deliveryThread.start();
        IntentFilter downloadServiceFilter = new IntentFilter();

        downloadServiceFilter.addAction("ACTION_DOWNLOAD_CANCELLED");
        downloadServiceFilter.addAction("com.callelio.nativstore.DOWNLOAD_COMPLETED");
        downloadServiceFilter.addAction("ACTION_DOWNLOAD_FAILED");

        DownloadResultReceiver mDownloadReceiver = new DownloadResultReceiver();
        Looper looper = deliveryThread.getLooper();
        Handler handler2 = new Handler(looper);
        // Passing handler2 makes the download result broadcasts arrive on deliveryThread's looper
        // instead of the main thread.
        this.registerReceiver(mDownloadReceiver, downloadServiceFilter, null, handler2);

        IntentFilter packageChangeFilter = new IntentFilter();
        // The package broadcasts carry a package: URI, and a filter with a data scheme matches
        // only intents with such data. The custom installation-failed action must therefore also
        // carry a package URI to be received.
        packageChangeFilter.addDataScheme("package");
        packageChangeFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageChangeFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageChangeFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageChangeFilter.addAction("ACTION_PACKAGE_INSTALLATION_FAILED");

        registerReceiver(new PackageChangeReceiver(), packageChangeFilter);

        // Queued downloads resume when a network returns.
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The periodic sync alarm, at the interval of the stored settings (in umode, of the
        // developer options).
        new SettingsManager(new StoreDatabase(this));
        // isUmodeEnabled is read after a SettingsManager is made over the store database.
        // DownloadController and MainActivity use the same order before their static
        // SettingsManager reads.
        new AlarmScheduler(this).schedule(SettingsManager.isUmodeEnabled());
    }


}
