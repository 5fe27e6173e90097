/*
 * Presents a self-update screen for this app. The update's version, size, notes and download URL
 * are read from SettingsManager, and the activity binds to StoreService to download and install
 * it. Once the service connects, refreshState picks a view from whether a service task is running
 * and whether a complete APK is already on disk, and wires the main button to download, retry or
 * install. Service callbacks for this app's package then move the screen between the downloading,
 * install-ready, failed and installing views. Back is blocked while a download runs, and onDestroy
 * unregisters and unbinds.
 */
package com.callelio.nativstore.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.installer.ApkInstaller;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.model.AppDetails.AppSummary;
import com.callelio.nativstore.model.AppDetails.Media;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.services.StoreServiceListener;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.callelio.nativstore.threads.state.GopResult;
import com.callelio.nativstore.util.AppStatus;
import com.callelio.nativstore.util.ClockUtils;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.SyncUtils;
import com.callelio.nativstore.util.UpdateSections;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class OtaActivity extends BaseActivity implements StoreServiceListener, View.OnClickListener {

    private static final String TAG = "OtaActivity";
    private StoreService storeService;
    /**
     * Set from bindService's return value and by the connection callbacks; onDestroy unbinds only
     * while it is true.
     */
    boolean serviceBound = false;
    /**
     * The update on screen. It is built in refreshState or replaced by the key passed to
     * onInstallStart and onDownloadCompleted. The install and download paths read it and need it
     * non-null.
     */
    private DownloadKey currentUpdate;
    private TextView availableTitle;
    private TextView versionText;
    private RelativeLayout centerLayout;
    private LinearLayout contentLayout;
    private TextView downloadSizeText;
    private TextView contentMsgText;
    private TextView whatsNewText;
    private LinearLayout downloadLayout;
    private TextView downloadText;
    private ProgressBar progressBar;
    private LinearLayout buttonsLayout;
    private TextView updateButton;
    private TextView laterButton;
    /**
     * Update details read from settings in onCreate; it may be replaced by a matching GopResult in
     * onAppStateChanged.
     */
    private Media updateInfo;
    private boolean initialized = false;
    private boolean destroyed = false;
    private StoreDatabase dbHelper;
    private SettingsManager repository;

    /**
     * Ignores back while StoreService reports a running download, so the user cannot leave this
     * way mid-download.
     */
    @Override
    public void onBackPressed() {
        if (StoreService.isDownloadRunning()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_ota);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor("#259199"));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        dbHelper = new StoreDatabase(Main.getAppContext());
        repository = new SettingsManager(dbHelper);

        // The settings values are carried in a Media object: version_code in mediaType,
        // version_name in thumbUrl, the HTML notes "content" in mimeType, the download url in
        // mediaUrl, the hash in caption and the byte size in lengthMillis.
        Media media = new Media();

        media.mediaType = SettingsManager.getInt("version_code");
        media.thumbUrl = SettingsManager.getString("version_name");
        media.mimeType = SettingsManager.getString("content");
        media.mediaUrl = SettingsManager.getString("url");
        media.caption = SettingsManager.getString("hash");
        media.lengthMillis = SettingsManager.getLong("size", 0L);
        updateInfo = media;


        // A stored version code of 505 or below stops onCreate with an exception instead of
        // showing the screen.
        if (updateInfo == null || updateInfo.mediaType <= 505) {
            throw new IllegalStateException("778451");
        }

        // With no download URL there is nothing to offer, so the screen closes before any views
        // are looked up or the service is bound.
        if (TextUtils.isEmpty(updateInfo.mediaUrl)) {
            finish();
            return;
        }

        // In left-to-right locales, rotating by 180 and then mirroring horizontally amounts to a
        // vertical flip; in right-to-left locales the icon is only rotated.
        View icon = findViewById(R.id.icon);
        icon.setRotation(180);
        if (!GeneralUtils.isRtlLocale(Locale.getDefault())) {
            icon.setScaleX(-1);
        }

        availableTitle = findViewById(R.id.ota_available_title);
        versionText = findViewById(R.id.ota_version);

        centerLayout = findViewById(R.id.center_layout);
        contentLayout = findViewById(R.id.content_layout);
        downloadSizeText = findViewById(R.id.download_size);
        contentMsgText = findViewById(R.id.content_msg);
        whatsNewText = findViewById(R.id.whats_new);

        downloadLayout = findViewById(R.id.download_layout);
        downloadText = findViewById(R.id.download_tv);
        progressBar = findViewById(R.id.progress_bar);

        buttonsLayout = findViewById(R.id.btns_layout);
        updateButton = findViewById(R.id.ota_update_btn);
        laterButton = findViewById(R.id.ota_rml_btn);

        // The views must be found before binding, since onServiceConnected calls refreshState,
        // which writes to them.
        Intent intent = new Intent(this, StoreService.class);
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Unbinds once bound, also before the connection came. The reference is cleared afterwards
        // so later callbacks cannot reach the unbound service.
        if (serviceBound) {
            if (storeService != null) {
                storeService.unregisterListener(this);
            }
            unbindService(serviceConnection);
            serviceBound = false;
            storeService = null;
        }
        destroyed = true;
        super.onDestroy();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The activity registers as a listener before refreshState reads the service's task
            // state.
            storeService = ((StoreService.StoreBinder) service).getService();
            serviceBound = true;
            storeService.registerListener(OtaActivity.this);
            refreshState();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            storeService = null;
            serviceBound = false;
        }
    };

    /**
     * Runs from the service connection and from matching GopResult callbacks. With no task
     * running, it builds a DownloadKey for this package from updateInfo and picks a view from its
     * progress code. Otherwise it shows the downloading or installing view, depending on which
     * task the service reports.
     */
    final void refreshState() {
        if (!StoreService.isAnyTaskRunning()) {
            currentUpdate = new DownloadKey(getPackageName());
            currentUpdate.versionName = getString(R.string.app_name);
            currentUpdate.channel = updateInfo.thumbUrl;
            currentUpdate.versionCode = updateInfo.mediaType;
            currentUpdate.fileName = updateInfo.mediaUrl;
            currentUpdate.startedAt = updateInfo.lengthMillis;
            // 700: apk already downloaded, 201: download needed
            currentUpdate.progress = isApkDownloaded()
                    ? 700
                    : 201;
            currentUpdate.buttonType = UpdateSections.Triggers.UpdateTrigger.UPDATE_BUTTON;

            // The two error checks come before the 201 and 700 branches, so if AppStatus
            // classifies the progress code as retryable or as an install error, that view is
            // chosen first.
            if (AppStatus.isRetryable(currentUpdate.progress)) {
                showDownloadFailed();
            } else if (AppStatus.isInstallError(currentUpdate.progress)) {
                showErrorState();
                availableTitle.setText(R.string.ota_install_failed_title);
                if (SettingsManager.isUmodeEnabled()) {
                    whatsNewText.setText(AppStatus.describeState(currentUpdate));
                } else {
                    whatsNewText.setText(R.string.ota_install_failed_title);
                }
                updateButton.setOnClickListener((View v) -> onUpdateClick(v));

            } else if (currentUpdate.progress == 201) {
                availableTitle.setText(R.string.ota_available);
                contentLayout.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.GONE);
                // The size shown is updateInfo.lengthMillis, the stored byte count, narrowed to
                // int before formatting.
                downloadSizeText.setText(getString(R.string.app_info_size, Formatter.formatFileSize(this, (int) updateInfo.lengthMillis)));
                downloadSizeText.setVisibility(View.VISIBLE);

                // The notes are rendered as HTML; when there are none, both the heading and the
                // notes view are hidden.
                if (!TextUtils.isEmpty(updateInfo.mimeType)) {
                    whatsNewText.setText(Html.fromHtml(updateInfo.mimeType), TextView.BufferType.SPANNABLE);
                    contentMsgText.setVisibility(View.VISIBLE);
                    whatsNewText.setVisibility(View.VISIBLE);
                } else {
                    contentMsgText.setVisibility(View.GONE);
                    whatsNewText.setVisibility(View.GONE);
                }

                // The label depends on whether the app may install packages, but either way the
                // button starts the same download path.
                if (GeneralUtils.canInstallPackages(getApplicationContext())) {
                    updateButton.setText(getString(R.string.update));
                } else {
                    updateButton.setText(getString(R.string.download));
                }

                updateButton.setOnClickListener((View v) -> onDownloadClick(v));

            } else if (currentUpdate.progress == 700) {
                showInstallReady();
            }

        } else if (StoreService.isDownloadTaskActive()) {
            showDownloadingState();
        } else {
            showInstallingState();
        }

        versionText.setText(getString(R.string.ota_version, updateInfo.thumbUrl));
        laterButton.setOnClickListener((View v) -> onLaterClick(v));
        // The later button gets its handler but is hidden each time the state is refreshed.
        laterButton.setVisibility(View.GONE);
    }

    /**
     * Counts the APK as downloaded only when its file exists and its length equals the stored size
     * in bytes, so a partial or oversized file gives false. Needs currentUpdate to be set.
     */
    private boolean isApkDownloaded() {
        File file = GeneralUtils.getApkFile(currentUpdate.packageName, currentUpdate.versionCode);
        return file.exists() && file.length() == updateInfo.lengthMillis;
    }

    /**
     * Re-checks the file before acting. A missing file means a download, and a file of the wrong
     * length is deleted and downloaded again. A complete file is installed straight away, and then
     * the activity closes. Starting a download needs storeService to be connected.
     */
    private void startDownload() {
        if (!isApkDownloaded()) {
            File file = GeneralUtils.getApkFile(currentUpdate.packageName, currentUpdate.versionCode);
            if (!file.exists()) {
                currentUpdate.progress = 201;
            } else if (file.length() == updateInfo.lengthMillis) {
                currentUpdate.progress = 700;
            } else {
                Log.d(TAG, "");
                file.delete();
                currentUpdate.progress = 201;
            }
        } else {
            currentUpdate.progress = 700;
        }
        if (currentUpdate.progress == 201) {
            // The service's callbacks, such as onDownloadStart and onDownloadCompleted, then
            // update the view.
            storeService.startDownloadTask(currentUpdate);
        } else {
            ApkInstaller.installPackage(currentUpdate, this);
            finish();
        }

    }

    /**
     * Used in the install-error state; without a network connection it just closes the screen.
     */
    private void onUpdateClick(View view) {
        if (GeneralUtils.isNetworkConnected(getApplicationContext())) {
            showInstallingState();
            ApkInstaller.installPackage(currentUpdate, this);
        } else finish();
    }

    private void onRetryClick(View view) {
        if (GeneralUtils.isNetworkConnected(getApplicationContext())) {
            showDownloadingState();
            startDownload();
        } else finish();
    }

    /**
     * Shared by the downloading and installing views: shows the progress area and hides the
     * content block.
     */
    private void showProgressLayout() {
        availableTitle.setText(R.string.ota_progress_title);
        downloadLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    private void showDownloadingState() {
        showProgressLayout();
        downloadText.setText(R.string.app_item_state_downloading);
        progressBar.setIndeterminate(true);
    }

    private void showInstallingState() {
        showProgressLayout();
        downloadText.setText(R.string.app_item_state_installing);
        progressBar.setIndeterminate(true);
    }

    /**
     * Unlike the other click handlers, this one closes the screen whether or not a network
     * connection is present; installation starts only when connected.
     */
    private void onInstallClick(View view) {
        if (GeneralUtils.isNetworkConnected(getApplicationContext())) {
            showInstallingState();
            ApkInstaller.installPackage(currentUpdate, this);
        }
        finish();
    }

    private void showInstallReady() {
        availableTitle.setText(R.string.ota_install_title);
        downloadSizeText.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        downloadLayout.setVisibility(View.GONE);
        contentMsgText.setText(R.string.ota_download_completed);
        whatsNewText.setText(R.string.ota_wait_install);

        contentMsgText.setVisibility(View.VISIBLE);
        whatsNewText.setVisibility(View.VISIBLE);
        updateButton.setText(R.string.update);
        updateButton.setOnClickListener((View v) -> onInstallClick(v));

    }

    /**
     * Base for both failure views; the callers set the title, the message and the button's handler
     * afterwards.
     */
    private void showErrorState() {
        downloadSizeText.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        downloadLayout.setVisibility(View.GONE);
        contentMsgText.setText("Error");

        contentMsgText.setVisibility(View.VISIBLE);
        whatsNewText.setVisibility(View.VISIBLE);
        updateButton.setText(R.string.retry);
    }

    private void showDownloadFailed() {
        showErrorState();
        availableTitle.setText(R.string.ota_download_failed_title);
        if (SettingsManager.isUmodeEnabled()) {
            whatsNewText.setText(AppStatus.describeState(currentUpdate));
        } else {
            whatsNewText.setText(R.string.ota_download_failed_title);
        }
        updateButton.setOnClickListener((View v) -> onRetryClick(v));
    }

    private void onDownloadClick(View view) {
        if (GeneralUtils.isNetworkConnected(getApplicationContext())) {
            showDownloadingState();
            startDownload();
        } else finish();
    }

    /**
     * Stores the current time through SyncUtils.setPrefOtaRml and opens MainActivity with the FOTA
     * extra set before closing this screen.
     */
    private void onLaterClick(View view) {
        SyncUtils.setPrefOtaRml(getApplicationContext(), ClockUtils.now().getTime());
        startActivity(new Intent(getApplicationContext(), MainActivity.class).putExtra("com.callelio.nativstore.FOTA", true));
        finish();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncProgress(int processed, int total) {

    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onSyncCancelled() {

    }

    @Override
    public void onPackagesLoaded(List<String> packages) {

    }

    @Override
    public void onPackagesRemoved(List<String> packages) {

    }

    @Override
    public void onInstallFailed(DownloadKey update) {

    }

    /**
     * Reacts only to this app's own package; other installs reported by the shared service are
     * ignored.
     */
    @Override
    public void onInstallStart(DownloadKey update) {
        Log.d(TAG, "onInstallStart/" + update.packageName);

        if ("com.callelio.nativstore".equals(update.packageName)) {
            currentUpdate = update;
            showInstallingState();
        }
    }

    @Override
    public void onPackageStarted(String packageName) {

    }

    @Override
    public void onDownloadStart(String packageName) {
        // Only this app's own download switches the view; downloads of other packages leave the
        // screen as it is.
        if ("com.callelio.nativstore".equals(packageName)) {
            showDownloadingState();
        }
    }

    @Override
    public void onDownloadProgress(String packageName, long totalBytes, long downloadedBytes) {

    }

    @Override
    public void onDownloadRemoved(String packageName) {

    }

    @Override
    public void onPackageError(String packageName) {

    }

    @Override
    public void onInstallCompleted(String packageName) {
        Log.d(TAG, "onInstallCompleted/" + packageName);

    }

    @Override
    public void onPackageStatusChanged(String packageName, boolean willUpdate) {

    }

    @Override
    public void onAppStateChanged(DownloadKey app, boolean ready) {

    }

    /**
     * Refreshes only for a successful result whose media equals the update on screen, and only
     * while no task runs, so a running download or install keeps its view.
     */
    @Override
    public void onAppStateChanged(GopResult result, boolean updated) {
        if (result.status == 0 && result.appInfo != null && result.appInfo.media != null) {
            if (result.appInfo.media.equals(updateInfo) && !StoreService.isAnyTaskRunning()) {
                updateInfo = result.appInfo.media;
                refreshState();
            }

        }
    }

    @Override
    public void onProgressUpdated(int status, int errorCode) {

    }

    /**
     * For this app's package, adopts the service's key, then shows the retry view on failure or
     * the install-ready view on success.
     */
    @Override
    public void onDownloadCompleted(DownloadKey app, boolean successful) {
        if ("com.callelio.nativstore".equals(app.packageName)) {
            currentUpdate = app;
            if (!successful) {
                showDownloadFailed();
                return;
            }

            showInstallReady();
        }
    }

    @Override
    public void onAppDetailsLoaded(LoginResult appInfo, boolean successful, AppSummary summary) {

    }

    @Override
    public void onTaskCompleted(AppInfoResult appInfoResult) {

    }

    @Override
    public void onTaskCompleted(GetUpdates.UpdateResult result) {

    }
}
