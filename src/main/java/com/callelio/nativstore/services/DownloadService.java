/*
 * Background worker that takes one queued download at a time and carries it through checks, fetch
 * and install. onHandleIntent either resumes the item named by AppState.currentPackage or, when
 * none is set, takes the first queued item in state 0 or 33, and stops the service when nothing
 * qualifies. processDownload gates non-local items in third-party mode on license, policy, the
 * item's nativDelivery flag and device permission before fetching with PackageDownloadTask, whose
 * callback installs the package or records a numeric error state. Outcomes are broadcast with the
 * package name and saved, and several failure paths restart the service to take the next item.
 */
package com.callelio.nativstore.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.github.a.a.an;
import com.github.a.a.fb;
import com.github.a.a.fr;
import com.github.a.a.k;
import com.callelio.nativstore.DownloadController;
import com.callelio.nativstore.NativStoreApplication;
import com.callelio.nativstore.PolicyChecker;
import com.callelio.nativstore.cache.CacheCleaner;
import com.callelio.nativstore.callback.Callback;
import com.callelio.nativstore.data.model.AppState;
import com.callelio.nativstore.data.model.DownloadItem;
import com.callelio.nativstore.delivery.ApkInstaller;
import com.callelio.nativstore.delivery.DeliveryModes;
import com.callelio.nativstore.delivery.DownloadState;
import com.callelio.nativstore.exceptions.AuthException;
import com.callelio.nativstore.network.tasks.PackageDownloadTask;
import com.callelio.nativstore.util.DeviceUtils;

import java.io.FileNotFoundException;

public class DownloadService extends IntentService {
    private static final String TAG = DownloadService.class.getSimpleName();

    public static int PRIORITY_HIGH = 1;
    public static int PRIORITY_LOW = 2;

    public static int STATE_IDLE = 0;

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * Returns before the fetch ends: the network work runs on the thread pool, and the callback
     * finishes the item by setting its state, saving and broadcasting.
     */
    private void processDownload(final DownloadItem item) {
        // The package's earlier DownloadState is discarded before one is fetched and the item
        // attached, so the callbacks below read and write the item through dState.
        DownloadState.discard(item.appInfo.packageName);
        final DownloadState dState = DownloadState.forPackage(item.appInfo.packageName);
        dState.download = item;
        // Marks this package as busy: while set, onHandleIntent only resumes this item. Failure
        // paths that move on to the next item reset it to null.
        AppState.currentPackage = dState.download.appInfo.packageName;

        // Non-local items in third-party mode go through the gates below; local items go to the
        // final branch; a non-local item outside third-party mode is left untouched.
        if (NativStoreApplication.isThirdPartyStore() && !dState.download.appInfo.isLocal()) {
            if (NativStoreApplication.isLicenseValid()) {
                // When the policy is restricted, nothing is done and the item keeps its state with
                // currentPackage still set; the same holds in the invalid-license branch.
                if (!PolicyChecker.isRestricted()) {
                    if (dState.download.appInfo.nativDelivery) {
                        if (DeviceUtils.isDeliveryAllowed(this)) {
                            final Context componentContext = this;
                            PackageDownloadTask pkgDownloadTask = new PackageDownloadTask(this, dState.download.appInfo);
                            pkgDownloadTask.setCallback(new Callback() {
                                @Override
                                public void onSuccess(Object apkObject) {
                                    // A null package is turned into a runtime exception instead of
                                    // an install.
                                    k apk = (k) apkObject;
                                    if (apk == null) {
                                        throw new RuntimeException("bla bla");
                                    }
                                    // A successful fetch clears the retry count, so a later auth
                                    // failure gets one more re-authentication.
                                    dState.download.retries = 0;
                                    // Permission is checked again after the fetch; if it is now
                                    // denied the item gets 33 and is still saved and announced.
                                    if (DeviceUtils.isDeliveryAllowed(componentContext)) {
                                        // The item is set to 30 before install, and the install
                                        // result is kept on dState.
                                        dState.download.state = 30;
                                        ApkInstaller delivery = new ApkInstaller(componentContext);
                                        DeviceUtils.init();
                                        CacheCleaner.clean(dState.download.appInfo);
                                        int deliveryType = DeliveryModes.DeliveryType.DEFAULT;
                                        dState.setResult(delivery.handler.install(dState.download, apk, deliveryType));
                                    } else {
                                        dState.download.state = 33;
                                    }
                                    NativStoreApplication.saveDownloads();
                                    Intent downloadCompleteIntent = new Intent();
                                    downloadCompleteIntent.setAction("ACTION_DELIVERY_COMPLETE");
                                    downloadCompleteIntent.putExtra("extra_packagename", dState.download.appInfo.packageName);
                                    sendBroadcast(downloadCompleteIntent);
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    // An item already at 33 is only saved and announced; the error
                                    // itself is not classified.
                                    if (dState.download.state == 33) {
                                        NativStoreApplication.saveDownloads();
                                        Intent downloadCompleteIntent = new Intent();
                                        downloadCompleteIntent.setAction("ACTION_DELIVERY_COMPLETE");
                                        downloadCompleteIntent.putExtra("extra_packagename", dState.download.appInfo.packageName);
                                        sendBroadcast(downloadCompleteIntent);
                                    } else {
                                        // Worked case: a first AuthException with retries 0 gives
                                        // state 10, retries 1 and a re-authentication;
                                        // onHandleIntent accepts 10 with retries above 0, and a
                                        // second failure then finds retries 1 and sets 21. The
                                        // account is marked blocked either way.
                                        if (throwable instanceof AuthException) {
                                            NativStoreApplication.getAppState().accountState.blocked = true;
                                            if (dState.download.retries > 0) {
                                                dState.download.state = 21;
                                            } else {
                                                dState.download.state = 10;
                                                dState.download.retries = 1;
                                            }
                                        } else if (throwable instanceof an) {
                                            NativStoreApplication.getAppState().accountState.blocked = true;
                                            if (dState.download.retries > 0) {
                                                dState.download.state = 21;
                                            } else {
                                                dState.download.state = 10;
                                                dState.download.retries = 1;
                                            }
                                        } else if (throwable instanceof FileNotFoundException) {
                                            dState.download.state = 25;
                                        } else if (throwable instanceof fb) {
                                            dState.download.state = 23;
                                        } else if (throwable instanceof fr) {
                                            dState.download.state = 24;
                                        } else {
                                            dState.download.state = 20;
                                            throwable.printStackTrace();
                                        }

                                        // State 10 here only follows a first auth failure:
                                        // currentPackage stays set so the item is resumed after
                                        // authentication. Every other error clears it, announces
                                        // completion and restarts the service to take the next
                                        // queued item.
                                        if (dState.download.state == 10) {
                                            DownloadController.authenticate(componentContext, true);
                                            NativStoreApplication.saveDownloads();
                                        } else {
                                            AppState.currentPackage = null;
                                            Intent downloadCompleteIntent = new Intent();
                                            downloadCompleteIntent.setAction("ACTION_DELIVERY_COMPLETE");
                                            downloadCompleteIntent.putExtra("extra_packagename", dState.download.appInfo.packageName);
                                            sendBroadcast(downloadCompleteIntent);
                                            NativStoreApplication.saveDownloads();
                                            DeviceUtils.startDownloadService(componentContext);
                                        }
                                    }
                                }
                            });
                            // The item is put in state 10 before the task starts; with retries at
                            // 0 this keeps onHandleIntent from starting a second fetch for it
                            // while the task runs on the thread pool.
                            dState.download.state = 10;
                            Intent downloadStartIntent = new Intent();
                            downloadStartIntent.setAction("ACTION_DELIVERY_START");
                            downloadStartIntent.putExtra("extra_packagename", dState.download.appInfo.packageName);
                            sendBroadcast(downloadStartIntent);
                            pkgDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // Device does not allow delivery: state 33 is announced without saving
                            // or restarting, and onHandleIntent treats 33 as eligible again on a
                            // later run.
                            dState.download.state = 33;
                            Intent downloadCompleteIntent = new Intent();
                            downloadCompleteIntent.setAction("ACTION_DELIVERY_COMPLETE");
                            downloadCompleteIntent.putExtra("extra_packagename", dState.download.appInfo.packageName);
                            sendBroadcast(downloadCompleteIntent);
                        }
                    } else {
                        // The item is not flagged for nativDelivery: it gets 26, is saved and
                        // announced, and the service restarts for the next item.
                        dState.download.state = 26;
                        NativStoreApplication.saveDownloads();
                        AppState.currentPackage = null;
                        Intent downloadCompleteIntent = new Intent();
                        downloadCompleteIntent.setAction("ACTION_DELIVERY_COMPLETE");
                        downloadCompleteIntent.putExtra("extra_packagename", dState.download.appInfo.packageName);
                        sendBroadcast(downloadCompleteIntent);
                        DeviceUtils.startDownloadService(this);
                    }
                }
            } else if (!PolicyChecker.isRestricted()) {
                // With an invalid license, a blocked but unexpired account is re-authenticated and
                // the item is left as is; otherwise the item gets 31 and the queue moves on.
                if (NativStoreApplication.getAppState().accountState.blocked&&!NativStoreApplication.getAppState().accountState.expired) {
                    DownloadController.authenticate(this, true);
                } else {
                    dState.download.state = 31;
                    NativStoreApplication.saveDownloads();
                    AppState.currentPackage = null;
                    Intent downloadCompleteIntent = new Intent();
                    downloadCompleteIntent.setAction("ACTION_DELIVERY_COMPLETE");
                    downloadCompleteIntent.putExtra("extra_packagename", dState.download.appInfo.packageName);
                    sendBroadcast(downloadCompleteIntent);
                    DeviceUtils.startDownloadService(this);
                }
            }
        } else if (dState.download.appInfo.isLocal()) {
            Intent downloadStartIntent = new Intent();
            downloadStartIntent.setAction("ACTION_DELIVERY_START");
            downloadStartIntent.putExtra("extra_packagename", dState.download.appInfo.packageName);
            sendBroadcast(downloadStartIntent);
            if (DeviceUtils.isDeliveryAllowed(this)) {
                dState.download.state = 30;
                new ApkInstaller(this).deliver(dState);
                NativStoreApplication.saveDownloads();
                Intent downloadCompleteIntent = new Intent();
                downloadCompleteIntent.setAction("ACTION_DELIVERY_COMPLETE");
                downloadCompleteIntent.putExtra("extra_packagename", dState.download.appInfo.packageName);
                sendBroadcast(downloadCompleteIntent);
            } else {
                // Refused delivery here sets 33 with no save and no completion broadcast.
                dState.download.state = 33;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // While a package is marked current, only that item is considered, and only in state 0,
        // 33, or 10 with retries above 0; an item in 10 with retries 0, as set when its fetch
        // starts, is skipped and the service is not stopped.
        if (AppState.currentPackage != null) {
            DownloadItem currentDownload = NativStoreApplication.getCurrentDownload();
            if (currentDownload!=null&&(currentDownload.state == 0||currentDownload.state == 33||(currentDownload.state == 10&&currentDownload.retries>0))) {
                processDownload(currentDownload);
            }
        } else {
            if ((NativStoreApplication.getAppState().downloads != null) && (NativStoreApplication.getAppState().downloads.size() > 0)){
                DownloadItem item = null;
                // Takes the first item in state 0 or 33 in the map's iteration order.
                for (DownloadItem dItem : NativStoreApplication.getAppState().downloads.values()) {
                    if (dItem.state == 0||dItem.state==33) {
                        item = dItem;
                        break;
                    }
                }
                if (item!=null) {
                    processDownload(item);
                } else {
                    // No item qualifies: the queue is reported empty and the service stops.
                    DeviceUtils.onDownloadQueueEmpty(this);
                    stopSelf();
                }
            } else {
                DeviceUtils.onDownloadQueueEmpty(this);
                stopSelf();
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
