package com.callelio.nativstore.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.NativFirebaseMessagingService;
import com.callelio.nativstore.model.record.InstallRecord;
import com.callelio.nativstore.model.record.RecordBase;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.http.ApiSession;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.R;
import com.callelio.nativstore.billing.DownloadUrl;
import com.callelio.nativstore.installer.ApkInstaller;
import com.callelio.nativstore.model.AppDetails;
import com.callelio.nativstore.scroll.TaskCallback;
import com.callelio.nativstore.threads.AppCatalogSyncTask;
import com.callelio.nativstore.threads.AppListRequest;
import com.callelio.nativstore.threads.AppInfoLoader;
import com.callelio.nativstore.threads.DownloadTask;
import com.callelio.nativstore.threads.DownloadSyncer;
import com.callelio.nativstore.threads.DownloadThread;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.InitTask;
import com.callelio.nativstore.threads.InstalledAppsSync;
import com.callelio.nativstore.util.AppStatus;
import com.callelio.nativstore.util.NotificationHelper;
import com.callelio.nativstore.util.UpdateSections;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The store's central service: it owns the database and settings the background tasks use, runs
 * those tasks, and tells the registered screens (StoreServiceListener) what happened. Screens bind
 * to it (StoreBinder.getService()); the "update all" notification action starts it with
 * ACTION_UPDATE_ALL. Listener callbacks are delivered on the main thread.
 */
public class StoreService extends Service {

    public static final String ACTION_UPDATE_ALL = "com.callelio.nativstore.ACTION_UPDATE_ALL";
    // A push named packages to sync (NativFirebaseMessagingService.startSync).
    public static final String ACTION_SYNC_PACKAGES = "com.callelio.nativstore.ACTION_SYNC_PACKAGES";

    private static volatile boolean downloadRunning = false;
    private static volatile boolean taskRunning = false;

    public StoreDatabase appDatabase;
    public SettingsManager settingsStore;
    // The signed-in Play API session (threads.ApiLoginTask sets it); null until the first sign-in.
    public ApiSession apiSession;

    private final IBinder binder = new StoreBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<StoreServiceListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public class StoreBinder extends Binder {
        public StoreService getService() {
            return StoreService.this;
        }
    }

    public static boolean isDownloadRunning() {
        return downloadRunning;
    }

    public static boolean isDownloadTaskActive() {
        return downloadRunning;
    }

    public static boolean isAnyTaskRunning() {
        return downloadRunning || taskRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appDatabase = new StoreDatabase(this);
        settingsStore = new SettingsManager(appDatabase);
        Main.getDownloadController().setService(this);
        startSync();
    }

    // The store settings (InitTask), the catalog sync (apps, categories, top and new lists) and then
    // the installed-apps sync, in the background; the listeners hear how each ends. Runs when the
    // service starts.
    public Future<?> startSync() {
        return executor.submit(() -> {
            new InitTask(this, appDatabase).run();
            settingsStore = SettingsManager.getInstance();
            // Download rows against the cached APK files first (threads.DownloadSyncer).
            DownloadSyncer.syncDownloads(true);
            final boolean[] finished = {false};
            AppCatalogSyncTask catalogSync = new AppCatalogSyncTask(this);
            catalogSync.setListener(new TaskCallback<int[], Object>() {
                public void onStart() {
                }

                public void onProgress(int[] progress) {
                    notifyListeners(l -> l.onSyncProgress(progress[1], progress[0]));
                }

                public void onResult(Object result) {
                    finished[0] = true;
                    notifyListeners(StoreServiceListener::onSyncFinished);
                }
            });
            notifyListeners(StoreServiceListener::onSyncStarted);
            catalogSync.run();
            if (!finished[0]) {
                // The first request failed, so the task ended without its result.
                notifyListeners(StoreServiceListener::onSyncCancelled);
            }
            new InstalledAppsSync(this, new TaskCallback<int[], List<String>>() {
                public void onStart() {
                }

                public void onProgress(int[] progress) {
                }

                public void onResult(List<String> changedPackages) {
                    notifyListeners(l -> l.onPackagesLoaded(changedPackages));
                }
            }).run();
            // The store server keeps the device's installed apps; its update answers compare with them.
            new AppListRequest(this, appDatabase, "installedApps").run();
            searchUpdates();
            downloadPendingPackages();
            // Downloads queued while the sync ran (DownloadThread refuses to run then) start now.
            startDownload();
        });
    }

    // After a sync: queues the download of each package a push named that the catalog holds.
    private void downloadPendingPackages() {
        Set<String> packages = NativFirebaseMessagingService.pendingPackages;
        NativFirebaseMessagingService.pendingPackages = null;
        if (packages == null) {
            return;
        }
        String urlPrefix = GeneralUtils.getUrlPrefix(SettingsManager.getDeviceSettings());
        for (String packageName : packages) {
            InstallRecord record = appDatabase.getAppByPackage(packageName, urlPrefix);
            if (record != null) {
                DownloadKey download = new DownloadKey(record.packageName);
                download.versionCode = record.versionCode;
                download.title = record.name;
                download.buttonType = UpdateSections.Triggers.UpdateTrigger.DOWNLOAD_BUTTON;
                Main.getDownloadController().queue(download);
            }
        }
    }

    // InstalledAppsSync: the package is installed at its download's version or newer, so the
    // download is done.
    public void onDownloadStatus(String packageName, int versionCode) {
        appDatabase.removeDownload(packageName);
        notifyListeners(l -> l.onDownloadRemoved(packageName));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_UPDATE_ALL.equals(action)) {
            Main.getDownloadController().updateAll(UpdateSections.Triggers.UpdateTrigger.UPDATE_ALL_BUTTON, false);
        } else if (ACTION_SYNC_PACKAGES.equals(action)) {
            startSync();
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // From PackageChangeReceiver (the package is in the intent's data): the installed table
            // follows the device first (InstalledAppsSync adds, changes or drops its row), then the
            // screens hear of it.
            String packageName = intent.getData().getSchemeSpecificPart();
            boolean removed = Intent.ACTION_PACKAGE_REMOVED.equals(action);
            executor.submit(() -> new InstalledAppsSync(this, new TaskCallback<int[], List<String>>() {
                public void onStart() {
                }

                public void onProgress(int[] progress) {
                }

                public void onResult(List<String> changedPackages) {
                    if (removed) {
                        notifyListeners(l -> l.onPackagesLoaded(Collections.singletonList(packageName)));
                    } else {
                        onPackageInstalled(packageName);
                    }
                }
            }).run());
        } else if ("ACTION_PACKAGE_INSTALLATION_FAILED".equals(action)) {
            String packageName = intent.getData().getSchemeSpecificPart();
            notifyListeners(l -> l.onPackageError(packageName));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    // Loads one app's info (store server, then Google Play) in the background with
    // threads.AppInfoLoader; the result reaches the listeners through onAppInfoCompleted.
    // firstRun: the page has no stored details yet.
    public void requestAppInfo(RecordBase app, boolean firstRun) {
        executor.submit(new AppInfoLoader(this, new AppInfoResult(app, 2)));
    }

    public void onAppInfoCompleted(AppInfoResult result) {
        notifyListeners(l -> l.onTaskCompleted(result));
    }

    public static boolean isLoggedIn(SettingsManager settings) {
        return SettingsManager.getPlayLoginSettings().loginStatus == 0;
    }

    // Drops the Play session after the server refused it; the next request signs in again.
    public void resetApiSession() {
        apiSession = null;
    }

    public void registerListener(StoreServiceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(StoreServiceListener listener) {
        listeners.remove(listener);
    }

    private interface Call {
        void on(StoreServiceListener listener);
    }

    private void notifyListeners(final Call call) {
        mainHandler.post(() -> {
            for (StoreServiceListener listener : listeners) {
                call.on(listener);
            }
        });
    }

    // Download and install progress, reported by the download tasks.

    public void onPurchaseStart(DownloadKey download) {
        notifyListeners(l -> l.onPackageStarted(download.packageName));
    }

    public void onDownloadStart(DownloadKey download) {
        downloadRunning = true;
        notifyListeners(l -> l.onDownloadStart(download.packageName));
    }

    public void onDownloadProgress(String packageName, long totalBytes, long downloadedBytes) {
        showDownloadProgress(packageName, totalBytes, downloadedBytes);
        notifyListeners(l -> l.onDownloadProgress(packageName, totalBytes, downloadedBytes));
    }

    public void onDownloadCanceled(DownloadKey download) {
        downloadRunning = false;
        getDownloadNotifier().cancel(download.packageName);
        notifyListeners(l -> l.onDownloadRemoved(download.packageName));
    }

    public void notifyRequestCompleted(DownloadKey download, boolean successful) {
        downloadRunning = false;
        getDownloadNotifier().cancel(download.packageName);
        NotificationHelper.showDownloadNotification(this, download, successful, 1);
        // The listeners run later, after install() may have moved the download on: they get it as
        // stored now (the OTA download has no row, so that one goes as it is).
        DownloadKey stored = appDatabase.getDownloadRecord(download.packageName);
        notifyListeners(l -> l.onDownloadCompleted(stored != null ? stored : download, successful));
    }

    public void onInstallStart(DownloadKey download, boolean isUpdate) {
        notifyListeners(l -> l.onInstallStart(download));
    }

    public void onPackageInstalled(String packageName) {
        notifyListeners(l -> l.onInstallCompleted(packageName));
    }

    // The update search (threads.GetUpdates) against the installed apps; the listeners get its
    // result. Runs after the installed-apps sync.
    public void searchUpdates() {
        GetUpdates search = new GetUpdates(this, appDatabase);
        search.setListener(new TaskCallback<int[], GetUpdates.UpdateResult>() {
            public void onStart() {
            }

            public void onProgress(int[] progress) {
            }

            public void onResult(GetUpdates.UpdateResult result) {
                notifyListeners(l -> l.onTaskCompleted(result));
                // New updates: the updates notification (401) counts them and the earlier ones.
                if (result.updatedPackages.length > 0) {
                    int updates = appDatabase.getUpdates(SettingsManager.getPlayLoginSettings()).size();
                    NotificationHelper.showUpdatesNotification(StoreService.this, result.updatedPackages.length,
                            updates - result.updatedPackages.length, SettingsManager.getPlayLoginSettings());
                }
            }
        });
        search.run();
    }

    // ---- Downloads and installs (DownloadThread, DownloadTask, installer)

    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private volatile DownloadThread downloadThread;
    private volatile boolean downloadRequested;
    private com.callelio.nativstore.notification.NotificationHelper downloadNotifier;

    private synchronized com.callelio.nativstore.notification.NotificationHelper getDownloadNotifier() {
        if (downloadNotifier == null) {
            downloadNotifier = new com.callelio.nativstore.notification.NotificationHelper(this);
        }
        return downloadNotifier;
    }

    // The download notification: the app's name and the share of its bytes downloaded.
    private void showDownloadProgress(String packageName, long totalBytes, long downloadedBytes) {
        DownloadKey download = appDatabase.getDownloadRecord(packageName);
        String name = download != null && download.title != null ? download.title : packageName;
        getDownloadNotifier().showProgress(packageName,
                getString(R.string.notification_title_download_progress, name), totalBytes, downloadedBytes);
    }

    // A re-login is needed when the stored Play login state says so (2 = sign in again).
    public static boolean needsReauth(AppDetails.AppSummary loginSettings) {
        return loginSettings != null && loginSettings.loginStatus == 2;
    }

    // Runs DownloadThread for the first queued download (status 201), unless one runs; when it
    // has handled its app, the next queued one follows (also one queued while it ran).
    public void startDownload() {
        final DownloadThread thread;
        synchronized (this) {
            if (downloadThread != null) {
                downloadRequested = true;
                return;
            }
            if (!appDatabase.hasFailedDownload()) {
                return;
            }
            try {
                thread = new DownloadThread(this);
            } catch (IllegalStateException e) {
                Log.w("StoreService", "download not started: " + e.getMessage());
                return;
            }
            downloadThread = thread;
            downloadRequested = false;
        }
        downloadExecutor.submit(() -> {
            int queued = appDatabase.getFailedDownloads().size();
            boolean handled = false;
            try {
                thread.run();
                handled = true;
            } catch (RuntimeException e) {
                Log.w("StoreService", "download stopped: " + e.getMessage());
            } finally {
                synchronized (StoreService.this) {
                    downloadThread = null;
                }
            }
            if (handled && (downloadRequested || appDatabase.getFailedDownloads().size() < queued)) {
                startDownload();
            }
        });
    }

    // Stops the running download of the package, or drops its queued or finished download.
    public void cancelDownload(String packageName) {
        DownloadThread thread = downloadThread;
        if (thread != null && thread.isCurrentApp(packageName) && thread.cancelDownload()) {
            return;
        }
        DownloadKey download = appDatabase.getDownloadRecord(packageName);
        if (download != null) {
            appDatabase.removeDownload(packageName);
            AppStatus.deleteFiles(packageName, download.versionCode);
            onDownloadCanceled(download);
        }
    }

    // Runs the self-update download (OtaActivity).
    public void startDownloadTask(DownloadKey download) {
        downloadExecutor.submit(new DownloadTask(this, download));
    }

    // The purchase ended: on success the download follows at once; a failure ends this app.
    public void handlePurchaseResult(DownloadKey download, boolean success, List<DownloadUrl> splits) {
        if (!success) {
            notifyRequestCompleted(download, false);
        }
    }

    // Installs a downloaded app through a PackageInstaller session; its result reaches
    // installer.InstallResultReceiver.
    public void install(DownloadKey download) {
        download.progress = 202;
        appDatabase.updateDownload(download);
        onInstallStart(download, appDatabase.hasUpdate(download.packageName));
        Boolean committed = ApkInstaller.installPackage(download, this);
        if (committed == null) {
            download.progress = 700;
            appDatabase.updateDownload(download);
            handleInstallFailure(download, null, null);
        }
    }

    public void handleInstallFailure(DownloadKey download, String reason, Integer code) {
        NotificationHelper.showInstallNotification(this, download.packageName, download.title, false,
                appDatabase.hasUpdate(download.packageName));
        notifyListeners(l -> l.onInstallFailed(download));
    }

    public boolean isDownloading(String packageName) {
        DownloadThread thread = downloadThread;
        return thread != null && thread.isDownloadingApp(packageName);
    }

    // Asks the system to uninstall the package.
    public void uninstall(String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
