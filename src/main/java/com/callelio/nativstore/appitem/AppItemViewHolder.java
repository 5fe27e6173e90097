/*
 * Shows one app row in a list and runs its download, install, update and launch controls. bind
 * fills the row from an AppItem. updateActionState then picks the action button's text, color,
 * enabled flag and click listener from the item's installedVersion status code. Click handlers
 * hand database lookups to the executor thread pool; those tasks post bus events (download,
 * resume, cancel, delete, install, update) and report back to the main thread through uiHandler
 * messages. The progress bar and label are created on demand, resetViews removes them, and their
 * getters build them again once detached. The public show and on methods let other code update the
 * row for each download or install stage.
 */
package com.callelio.nativstore.appitem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.callelio.nativstore.Main;
import com.callelio.nativstore.R;
import com.callelio.nativstore.bus.EventBus;
import com.callelio.nativstore.bus.events.AppClickEvent;
import com.callelio.nativstore.bus.events.CancelDownloadEvent;
import com.callelio.nativstore.bus.events.DeleteDownloadEvent;
import com.callelio.nativstore.bus.events.DownloadEvent;
import com.callelio.nativstore.bus.events.InstallDownloadedEvent;
import com.callelio.nativstore.bus.events.ResumeDownloadEvent;
import com.callelio.nativstore.bus.events.UpdateRequestEvent;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.model.record.DetailedRecord;
import com.callelio.nativstore.model.record.RecordBase;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.model.AppDetails.AppBanner;
import com.callelio.nativstore.item.AppItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.util.AppStatus;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.ImageUtils;
import com.callelio.nativstore.util.UpdateSections;
import com.callelio.nativstore.viewholders.BaseViewHolder;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppItemViewHolder extends BaseViewHolder {
    private static final String TAG = "AppItemViewHolder";
    /**
     * Bound to the main looper so tasks on the executor can change views. message.what chooses the
     * reaction: 0 when a login check fails, 1 when the stored record is not visible, 2 when a
     * download record exists, 3 to show the default label, 4 when launchApp finds no app, and 5 or
     * 6 when a delete or install finds no stored download.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    final AppItem item = (AppItem) message.obj;
                    // The click that led here put the row into the waiting state, so the bar and
                    // label are dropped and the description comes back before the button is
                    // restored.
                    resetViews(false);
                    updateActionState(item);
                    (new AlertDialog.Builder(AppItemViewHolder.this.rowContainer.getContext()))
                            .setTitle(R.string.app_item_dialog_title)
                            .setMessage(AppItemViewHolder.this.rowContainer.getContext().getString(R.string.unable_to_download_app_ie, item.title))
                            .setPositiveButton(android.R.string.ok, (dialog, i) -> dismissDialog(dialog, i)).create().show();
                    break;
                case 1:
                    final AppItem item1 = (AppItem) message.obj;
                    resetViews(false);
                    updateActionState(item1);
                    (new AlertDialog.Builder(AppItemViewHolder.this.rowContainer.getContext()))
                            .setTitle(R.string.app_item_dialog_title)
                            .setMessage(AppItemViewHolder.this.rowContainer.getContext().getString(R.string.unable_to_download_paid_app, item1.title))
                            .setPositiveButton(android.R.string.ok, (dialog, i) -> dismissPaidDialog(dialog, i)).create().show();
                    // return and break end the same way here; nothing follows the switch.
                    return;
                case 4:
                    final AppItem item2 = (AppItem) message.obj;
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppItemViewHolder.this.rowContainer.getContext());
                    builder.setTitle(R.string.app_item_dialog_title);
                    builder.setMessage(AppItemViewHolder.this.rowContainer.getContext().getString(R.string.unable_to_open_app, item2.title));
                    builder.setPositiveButton(android.R.string.ok, (dialog, i) -> dismissOpenDialog(dialog, i));
                    builder.create().show();
                    break;
                case 5:
                case 6:
                    // Sent by deleteDownload and installDownloaded when the database holds no
                    // download for the package; the whole row is hidden rather than showing a
                    // dialog.
                    AppItemViewHolder.this.rowContainer.setVisibility(View.GONE);
                    break;
                case 3:
                    AppItemViewHolder.this.getLabelView().setText(R.string.app_item_state_default);
                    break;
                case 2:
                    final AppItem item3 = (AppItem) message.obj;
                    // Values above 100 are status codes that getStatusText maps to text; 100 or
                    // less count as download progress. A code above 100 that getStatusText does
                    // not list makes it throw IllegalStateException here on the main thread.
                    if (item3.installedVersion > 100) {
                        AppItemViewHolder.this.getLabelView().setText(AppItemViewHolder.getStatusText(item3.installedVersion));
                        AppItemViewHolder.this.getLabelView().setVisibility(View.VISIBLE);
                    } else {
                        AppItemViewHolder.this.getLabelView().setText(R.string.app_item_state_downloading);
                        AppItemViewHolder.this.getLabelView().setVisibility(View.VISIBLE);
                    }
                default:
                    break;
            }
        }
    };
    /**
     * Root layout of the row. The progress bar is added straight into it, and the public state
     * methods return early while it is still null.
     */
    public RelativeLayout rowContainer;
    /**
     * One cached pool per holder. Every shown database lookup and bus post runs here, started from
     * click handlers so the main thread does not wait on them.
     */
    ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Item from the most recent bind. Many lambdas copy it into a local first, so a listener keeps
     * acting on the item that was bound when the listener was made.
     */
    private AppItem appItem;
    private TextView nameView;
    private ImageView iconView;
    private TextView descriptionView;
    private TextView labelView;
    private TextView actionButton;
    private RelativeLayout labelContainer;
    private ProgressBar downloadProgressBar;

    public AppItemViewHolder(View view, int i) {
        super(view, i);
    }

    /**
     * The three dialog buttons only close their dialog; nothing else runs on OK.
     */
    private static void dismissOpenDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    private static void dismissPaidDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    /**
     * Posted through View.post from installDownloaded, so it runs on the main thread. INVISIBLE
     * keeps the button's space, and the false flag hides the bar's stop layer.
     */
    private void showPreparingState() {
        getLabelView().setText(R.string.preparing_file);
        actionButton.setText(R.string.open);
        actionButton.setVisibility(View.INVISIBLE);
        ProgressBar progressBar = getDownloadProgressBar(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Posted after a CancelDownloadEvent. An indeterminate, non-clickable bar means further taps
     * do nothing while the cancel is handled.
     */
    private void showCancellingState() {
        ProgressBar progressBar = getDownloadProgressBar(false);
        progressBar.setIndeterminate(true);
        progressBar.setClickable(false);
        getLabelView().setText(R.string.noti_cancel_download_massage);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the executor. When the database knows the package, it posts AppClickEvent with the
     * icon and name views, whose transition names bind has set. Otherwise message 4 shows the
     * cannot-open dialog.
     */
    private void launchApp() {
        StoreDatabase database = new StoreDatabase(Main.getAppContext());
        if (database.hasApp(appItem.packageName)) {
            EventBus.getInstance().post(new AppClickEvent(appItem.packageName, appItem.title, appItem.iconUrl, iconView, nameView));
            return;
        }
        uiHandler.obtainMessage(4, appItem).sendToTarget();
    }

    /**
     * Maps a status code to a string resource id. For example, 305 gives
     * app_item_state_download_failed while 306 gives app_item_state_undownloadable. Any unlisted
     * code throws, including progress values of 100 or less, so bind and handler message 2 only
     * pass values above 100.
     */
    static int getStatusText(int status) {
        switch (status) {
            case 200: {
                return R.string.app_item_state_default;
            }
            case 201: {
                return R.string.app_item_state_download_wait;
            }
            case 202: {
                return R.string.installing;
            }
            case 306:
            case 310:
            case 350:
            case 351:
            case 352:
            case 353:
            case 400: {
                return R.string.app_item_state_undownloadable;
            }
            case 300:
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 307:
            case 308:
            case 309:
            case 311:
            case 312:
            case 354:
            case 355:
            case 356:
            case 357:
            case 358:
            case 359:
            case 360:
            case 361:
            case 362:
            case 401:
            case 501:
            case 502:
            case 503:
            case 504:
            case 506: {
                return R.string.app_item_state_download_failed;
            }
            case 600: {
                return R.string.app_item_state_delta_patching;
            }
            case 700: {
                return R.string.app_item_state_wait_install;
            }
            case 601:
            case 701:
            case 702:
            case 703:
            case 704:
            case 705:
            case 706:
            case 707:
            case 708:
            case 709:
            case 710:
            case 711:
            case 712:
            case 713:
            case 714:
            case 715:
            case 716:
            case 717:
            case 718:
            case 719:
            case 720:
            case 721:
            case 722:
            case 723:
            case 724: {
                return R.string.app_item_state_install_failed;
            }
            default: {
                throw new IllegalStateException("Illegal status " + status);
            }
        }
    }

    /**
     * Goes through deleteDownloadAsync and deleteDownload, which posts DeleteDownloadEvent for an
     * existing download record.
     */
    private void onRemoveClick(AppItem item, View v) {
        GeneralUtils.vibrate(rowContainer.getContext());
        deleteDownloadAsync(item);
    }

    /**
     * Always returns true, so the menu click counts as handled; an unknown id does nothing.
     */
    private boolean onMenuItemSelected(Context context, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_delete_download: {
                deleteDownloadAsync(appItem);
                break;
            }
            case R.id.menu_item_launch_app: {
                GeneralUtils.launchApp(appItem.packageName, appItem.title, context);
                break;
            }
        }
        return true;
    }

    /**
     * Built anew on each long press from the current appItem, anchored to the row. Returning true
     * tells Android the long click was consumed.
     */
    private boolean showContextMenu(Context context, View view) {
        PopupMenu menu = new PopupMenu(context, rowContainer);
        Menu menu2 = menu.getMenu();
        // Open is offered for featured items, and for a sponsored item at position 1 that also has
        // a status (installedVersion of zero or more).
        if (appItem.featured || (appItem.position == 1 && appItem.sponsored && appItem.installedVersion >= 0)) {
            menu2.add(0, R.id.menu_item_launch_app, 0, R.string.open);
        }
        // Delete is offered for code 700 and for any code in AppStatus.errorCodes.
        if (appItem.installedVersion == 700 || AppStatus.errorCodes.contains(appItem.installedVersion)) {
            menu2.add(0, R.id.menu_item_delete_download, 0, R.string.delete_download);
        }
        menu.setOnMenuItemClickListener(item -> onMenuItemSelected(context, item));
        menu.show();
        return true;
    }

    /**
     * Uses the same code groups as updateActionButton, so each button text gets the matching
     * handler. Retry codes get onDownloadClick, 700 gets install and the remove group gets
     * onRemoveClick.
     */
    private View.OnClickListener createClickListener(AppItem item) {
        View.OnClickListener listener;
        switch (item.installedVersion) {
            case 300:
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 307:
            case 308:
            case 309:
            case 311:
            case 312:
            case 354:
            case 355:
            case 356:
            case 357:
            case 358:
            case 359:
            case 360:
            case 361:
            case 362:
            case 401:
            case 501:
            case 502:
            case 503:
            case 504:
            case 506: {
                // Retry goes through startDownload, which resumes when a download record is still
                // stored and otherwise starts a new one.
                listener = (v) -> onDownloadClick(item, v);
                return listener;
            }
            // For 700, onInstallClick runs installDownloaded on the executor, which posts
            // InstallDownloadedEvent for the stored download.
            case 700: {
                listener = (v) -> onInstallClick(item, v);
                return listener;
            }
            // These codes share the remove button. onRemoveClick deletes the stored download
            // through deleteDownload.
            case 350:
            case 351:
            case 352:
            case 353:
            case 601:
            case 701:
            case 702:
            case 703:
            case 704:
            case 705:
            case 706:
            case 707:
            case 708:
            case 709:
            case 710:
            case 711:
            case 712:
            case 713:
            case 714:
            case 715:
            case 716:
            case 717:
            case 718:
            case 719:
            case 720:
            case 721:
            case 722:
            case 723:
            case 724: {
                listener = (v) -> onRemoveClick(item, v);
                return listener;
            }
            // Codes 0, 200 to 202, 600, 306, 310 and 400 get null, which clears any listener left
            // on the button by an earlier bind.
            default: {
                listener = null;
                return listener;
            }
        }
    }

    /**
     * Row click; the database check in launchApp runs off the main thread.
     */
    private void onOpenClick(View v) {
        executor.submit(this::launchApp);
    }

    private void onInstallClick(AppItem item, View v) {
        executor.submit(() -> installDownloaded(item, v));
    }

    /**
     * Inflates the bar on first use, or again after resetViews has removed it (its parent is then
     * null). It is inflated without a root, so its layout params are set here: square, vertically
     * centred, aligned to the end edge from API 17 and to the right edge before that. The flag
     * sets whether the stop layer of the background is shown.
     */
    private ProgressBar getDownloadProgressBar(boolean visibility) {
        ProgressBar dbProgressBar = downloadProgressBar;
        if (dbProgressBar == null || dbProgressBar.getParent() == null) {
            Log.d(TAG, "getDownloadProgressBar ##CREATE##");
            Context context = rowContainer.getContext();
            downloadProgressBar = ((ProgressBar) LayoutInflater.from(context).inflate(R.layout.layout_row_app_pb, null));
            int pb_size = context.getResources().getDimensionPixelSize(R.dimen.app_item_pb_size);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pb_size, pb_size);
            layoutParams.addRule(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            int m = context.getResources().getDimensionPixelSize(R.dimen.app_item_pb_vertical_margin);
            int m2 = context.getResources().getDimensionPixelSize(R.dimen.app_item_pb_horizontal_margin);
            layoutParams.setMargins(m2, m, m2, m);
            downloadProgressBar.setLayoutParams(layoutParams);

            Drawable progressDrawable = downloadProgressBar.getProgressDrawable();
            // mutate gives this bar's progress drawable its own state, so changes to it do not
            // reach bars of other rows loaded from the same resource.
            progressDrawable.mutate();
            AppItem item = appItem;
            // Set only when the bar is created, with the item bound at that moment; bind and the
            // state methods set the listener again where they need it.
            downloadProgressBar.setOnClickListener(v -> onProgressClick(item, v));
            rowContainer.addView(downloadProgressBar);
        }
        // Alpha 255 shows the stop layer and 0 hides it. Drawable.getAlpha exists only from
        // KitKat, so below that the alpha is set every time without reading it.
        GradientDrawable gradientDrawable = (GradientDrawable) ((LayerDrawable) downloadProgressBar.getBackground())
                .findDrawableByLayerId(R.id.stop_btn);
        if (visibility) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || gradientDrawable.getAlpha() == 0) {
                gradientDrawable.setAlpha(255);
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || gradientDrawable.getAlpha() == 255) {
            gradientDrawable.setAlpha(0);
        }
        return downloadProgressBar;
    }

    /**
     * Runs deleteDownload on the executor. Used by the delete-download menu item and by buttons
     * wired through onRemoveClick.
     */
    private void deleteDownloadAsync(final AppItem item) {
        executor.submit(() -> deleteDownload(item));
    }

    /**
     * Runs on the executor. A stored record is sent as InstallDownloadedEvent, and the preparing
     * state is posted back to the main thread through the view. With no record, message 6 hides
     * the row.
     */
    private void installDownloaded(AppItem item, View v) {
        android.content.Context context = rowContainer.getContext();
        GeneralUtils.vibrate(context);
        StoreDatabase database = new StoreDatabase(Main.getAppContext());
        if (database.hasDownload(item.packageName)) {
            DownloadKey downloadKey = database.getDownloadRecord(item.packageName);
            if (downloadKey != null) {
                v.post(this::showPreparingState);
                EventBus.getInstance().post(new InstallDownloadedEvent(downloadKey));
                return;
            }
        }
        uiHandler.obtainMessage(6, appItem).sendToTarget();
    }

    // Returns the action button visibility; GONE stands for "visible but disabled".
    private int updateActionButton(int installedVersion) {
        // Sets the button's text and color for a status code. For example, 700 gives a red Install
        // button, VISIBLE. resetViews(true) removes the progress bar but keeps the label for the
        // codes that show a usable button. Unlisted codes throw.
        switch (installedVersion) {
            case 300:
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 307:
            case 308:
            case 309:
            case 311:
            case 312:
            case 354:
            case 355:
            case 356:
            case 357:
            case 358:
            case 359:
            case 360:
            case 361:
            case 362:
            case 401:
            case 506:
            case 501:
            case 502:
            case 503:
            case 504: {
                resetViews(true);
                actionButton.setTextColor(ContextCompat.getColorStateList(actionButton.getContext(), R.color.app_btn_blue_tc_selector));
                actionButton.setText(R.string.retry);
                return View.VISIBLE;
            }
            case 700: {
                resetViews(true);
                actionButton.setTextColor(ContextCompat.getColorStateList(actionButton.getContext(), R.color.app_btn_red_tc_selector));
                actionButton.setText(R.string.install);
                return View.VISIBLE;
            }
            case 350:
            case 351:
            case 352:
            case 353:
            case 601:
            case 701:
            case 702:
            case 703:
            case 704:
            case 705:
            case 706:
            case 707:
            case 708:
            case 709:
            case 710:
            case 711:
            case 712:
            case 713:
            case 714:
            case 715:
            case 716:
            case 717:
            case 718:
            case 719:
            case 720:
            case 721:
            case 722:
            case 723:
            case 724: {
                resetViews(true);
                actionButton.setTextColor(ContextCompat.getColorStateList(actionButton.getContext(), R.color.app_btn_blue_tc_selector));
                actionButton.setText(R.string.remove);
                return View.VISIBLE;
            }
            case 0:
            case 200:
            case 201:
            case 202:
            case 600: {
                actionButton.setTextColor(ContextCompat.getColorStateList(actionButton.getContext(), R.color.app_btn_blue_tc_selector));
                actionButton.setText(R.string.open);
                return View.INVISIBLE;
            }
            case 306:
            case 310:
            case 400: {
                actionButton.setTextColor(ContextCompat.getColorStateList(actionButton.getContext(), R.color.app_btn_blue_tc_selector));
                actionButton.setText(R.string.download);
                return View.GONE;
            }
            default: {
                throw new IllegalStateException("Illegal status " + installedVersion);
            }
        }
    }

    /**
     * Runs on the executor. The DeleteDownloadEvent carries package name, version code and
     * progress code taken from the stored record, not from the item.
     */
    private void deleteDownload(final AppItem item) {
        GeneralUtils.vibrate(rowContainer.getContext());
        StoreDatabase database = new StoreDatabase(Main.getAppContext());
        if (database.hasDownload(item.packageName)) {
            DownloadKey downloadRecord = database.getDownloadRecord(item.packageName);
            if (downloadRecord != null) {
                EventBus.getInstance().post(new DeleteDownloadEvent(downloadRecord.packageName, downloadRecord.versionCode, downloadRecord.progress));
                return;
            }
        }
        uiHandler.obtainMessage(5, appItem).sendToTarget();
    }

    /**
     * The database read behind the cancel runs on the executor.
     */
    private void onProgressClick(AppItem item, View v) {
        executor.submit(() -> cancelDownloadTask(item, v));
    }

    /**
     * Order matters: a not-installed item that needs a new login gets dialog 0 and nothing is
     * posted. Otherwise the label is reset, a stored download is resumed, or a new DownloadEvent
     * is built from the app record, using the URL prefix from the device settings.
     */
    private void startDownload(final AppItem item) {
        StoreDatabase database = new StoreDatabase(Main.getAppContext());
        // A SettingsManager is built on this database before the static SettingsManager getters
        // are read; the instance itself is not kept.
        new SettingsManager(database);
        if (!item.installed && StoreService.needsReauth(SettingsManager.getPlayLoginSettings())) {
            uiHandler.obtainMessage(0, item).sendToTarget();
            return;
        }
        uiHandler.obtainMessage(3, item).sendToTarget();
        if (database.hasDownload(item.packageName)) {
            EventBus.getInstance().post(new ResumeDownloadEvent(item.packageName));
            return;
        }
        AppBanner deviceSettings = SettingsManager.getDeviceSettings();
        EventBus.getInstance().post(new DownloadEvent(database.getAppByPackage(item.packageName, GeneralUtils.getUrlPrefix(deviceSettings))));
    }

    /**
     * Cancels only while the stored status is from 0 to 201. For example, status 150 posts
     * CancelDownloadEvent, while 202 (installing) or 600 does nothing. This matches bind, which
     * makes the bar unclickable for 202 and 600.
     */
    private void cancelDownloadTask(AppItem item, View v) {
        StoreDatabase database = new StoreDatabase(Main.getAppContext());
        if (database.hasDownload(item.packageName)) {
            int status = database.getDownloadStatus(item.packageName);
            if (status >= 0 && status < 202) {
                GeneralUtils.vibrate(rowContainer.getContext());
                EventBus.getInstance().post(new CancelDownloadEvent(item.packageName));
                v.post(this::showCancellingState);
            }
        }
    }

    /**
     * Unlike startDownload, an existing download record is not resumed. Its progress code is
     * copied into the item and into appItem, and message 2 only refreshes the label.
     */
    private void checkDownloadState(final AppItem item) {
        StoreDatabase database = new StoreDatabase(Main.getAppContext());
        if (database.hasDownload(item.packageName)) {
            item.installedVersion = database.getDownloadRecord(item.packageName).progress;
            appItem.installedVersion = item.installedVersion;
            uiHandler.obtainMessage(2, item).sendToTarget();
            return;
        }
        new SettingsManager(database);
        AppBanner deviceSettings = SettingsManager.getDeviceSettings();
        if (database.hasAppInfo(item.packageName)) {
            RecordBase appInfo = database.getRecord(database.getAppByPackage(
                    item.packageName, GeneralUtils.getUrlPrefix(deviceSettings)));
            // A DetailedRecord marked not visible stops the download with dialog 1; other record
            // types go on.
            if (appInfo instanceof DetailedRecord && !((DetailedRecord) appInfo).visible) {
                uiHandler.obtainMessage(1, item).sendToTarget();
                return;
            }
        }
        // Same login check as startDownload, done after the visibility check so the visibility
        // dialog wins.
        if (!item.installed && StoreService.needsReauth(SettingsManager.getPlayLoginSettings())) {
            uiHandler.obtainMessage(0, item).sendToTarget();
            return;
        }
        uiHandler.obtainMessage(3, item).sendToTarget();
        EventBus.getInstance().post(new DownloadEvent(database.getAppByPackage(item.packageName, GeneralUtils.getUrlPrefix(deviceSettings))));
    }

    /**
     * The waiting state is shown at once on the main thread; the database work follows on the
     * executor.
     */
    private void onDownloadClick(final AppItem item, View v) {
        showWaitingState();
        GeneralUtils.vibrate(rowContainer.getContext());
        executor.submit(() -> startDownload(item));
    }

    /**
     * Same first step as checkDownloadState. After that, an installed item, or one that needs no
     * new login, posts an UpdateRequestEvent marked as coming from the update button; any other
     * item gets dialog 0.
     */
    private void checkUpdateState(final AppItem item) {
        StoreDatabase database = new StoreDatabase(Main.getAppContext());
        if (database.hasDownload(item.packageName)) {
            item.installedVersion = database.getDownloadRecord(item.packageName).progress;
            appItem.installedVersion = item.installedVersion;
            uiHandler.obtainMessage(2, item).sendToTarget();
            return;
        }
        new SettingsManager(database);
        if (item.installed || !StoreService.needsReauth(SettingsManager.getPlayLoginSettings())) {
            uiHandler.obtainMessage(3, item).sendToTarget();
            EventBus.getInstance().post(new UpdateRequestEvent(item.packageName, UpdateSections.Triggers.UpdateTrigger.UPDATE_BUTTON));
            return;
        }
        uiHandler.obtainMessage(0, item).sendToTarget();
    }

    private void onCheckClick(final AppItem item, View v) {
        showWaitingState();
        GeneralUtils.vibrate(rowContainer.getContext());
        executor.submit(() -> checkDownloadState(item));
    }

    private void onUpdateClick(final AppItem item, View v) {
        showWaitingState();
        GeneralUtils.vibrate(rowContainer.getContext());
        executor.submit(() -> checkUpdateState(item));
    }

    /**
     * Runs on the main thread with no database check, unlike the row click through onOpenClick.
     */
    private void onLaunchClick(AppItem item, View v) {
        android.content.Context context = rowContainer.getContext();
        GeneralUtils.vibrate(context);
        GeneralUtils.launchApp(item.packageName, item.title, actionButton.getContext());
    }

    /**
     * Creates the single-line label lazily and again whenever resetViews has detached it.
     */
    private TextView getLabelView() {
        TextView textView = labelView;
        if (textView == null || textView.getParent() == null) {
            android.content.Context context = labelContainer.getContext();
            int verticalMargin = context.getResources().getDimensionPixelSize(R.dimen.app_item_label_vertical_padding);
            int horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.app_item_label_horizontal_padding);
            labelView = new TextView(context, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);
            labelView.setLayoutParams(layoutParams);
            labelView.setMaxLines(1);
            labelView.setGravity(Gravity.START);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            labelView.setPadding(horizontalMargin, verticalMargin, horizontalMargin, 0);
            // getDimension already returns pixels.
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.app_item_description_text_size));
            labelView.setTextColor(ContextCompat.getColor(context, R.color.app_item_description_text_color));
            // Added to labelContainer, not rowContainer, so resetViews removes it from there.
            labelContainer.addView(labelView);
        }
        return labelView;
    }

    /**
     * Turns the bar indeterminate with the stop layer shown, hides the description (GONE),
     * and keeps the button's space with INVISIBLE.
     */
    public final void showWaitingState() {
        // Each getDownloadProgressBar(true) call may create the bar and sets the stop layer shown
        // again.
        if (!getDownloadProgressBar(true).isIndeterminate()) {
            getDownloadProgressBar(true).setIndeterminate(true);
        }
        if (descriptionView.getVisibility() == View.VISIBLE) {
            descriptionView.setVisibility(View.GONE);
        }
        if (actionButton.getVisibility() == View.VISIBLE) {
            actionButton.setVisibility(View.INVISIBLE);
        }
        if (getDownloadProgressBar(true).getVisibility() != View.VISIBLE) {
            getDownloadProgressBar(true).setVisibility(View.VISIBLE);
        }
        getLabelView().setText(R.string.app_item_state_download_wait);
        ProgressBar progressBar = getDownloadProgressBar(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The percent is computed in float. For example, max 2000 and value 500 give 500 × 100 / 2000
     * = 25, shown as "25%". With max 0, Java float division gives infinity (cast to
     * Integer.MAX_VALUE) or NaN (cast to 0). Long values outside int range wrap when cast.
     */
    public final void updateProgress(long max, long value) {
        if (rowContainer == null) {
            return;
        }
        if (getDownloadProgressBar(true).isIndeterminate()) {
            getDownloadProgressBar(true).setIndeterminate(false);
        }
        getDownloadProgressBar(true).setMax((int) max);
        getDownloadProgressBar(true).setProgress((int) value);
        getLabelView().setText(rowContainer.getContext()
                .getString(R.string.app_item_download_progress, (int) (value * 100.0F / max), "%"));
        // Only the first update after the bar was hidden switches the row to the progress layout;
        // later calls just move the bar and text.
        if (getDownloadProgressBar(true).getVisibility() != View.VISIBLE) {
            descriptionView.setVisibility(View.GONE);
            actionButton.setVisibility(View.INVISIBLE);
            getDownloadProgressBar(true).setVisibility(View.VISIBLE);
            getLabelView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void bindViews(View v) {
        // The other methods dereference these fields, so they need this lookup to have run first.
        rowContainer = (RelativeLayout) v.findViewById(R.id.row_app_container);
        nameView = (TextView) v.findViewById(R.id.app_name);
        iconView = (ImageView) v.findViewById(R.id.iv_icon);
        labelContainer = (RelativeLayout) v.findViewById(R.id.label_container);
        descriptionView = (TextView) v.findViewById(R.id.app_description);
        actionButton = (TextView) v.findViewById(R.id.action_button);
    }

    /**
     * The status code comes from the download record. The label is set through getStatusText, so
     * the code must be one that it lists.
     */
    public final void onDownloadStarted(DownloadKey downloadKey) {
        appItem.installedVersion = downloadKey.progress;
        if (!getDownloadProgressBar(true).isClickable()) {
            getDownloadProgressBar(true).setClickable(true);
        }
        // Adds the cancel listener only when the bar has none, so an existing listener and the
        // item it holds stay in place.
        if (!downloadProgressBar.hasOnClickListeners()) {
            AppItem item = appItem;
            downloadProgressBar.setOnClickListener((v) -> onProgressClick(item, v));
        }
        getLabelView().setText(getStatusText(appItem.installedVersion));
        updateActionState(appItem);
    }

    @Override
    public final void bind(ListItemBase base) {
        // The application context is used for strings, Glide and the context menu, so none of them
        // hold the row's own context.
        Context applicationContext = iconView.getContext().getApplicationContext();

        if (base instanceof AppItem) {
            appItem = (AppItem) base;
            nameView.setText(appItem.title);

            nameView.setGravity(GeneralUtils.isRtlLocale(Locale.getDefault()) ?
                    Gravity.RIGHT : Gravity.LEFT);
            // A non-empty category shows a label with the category text instead of the
            // description. It also skips the status-based layout further down, though
            // updateActionState still runs.
            boolean isCategorized = !TextUtils.isEmpty(appItem.category);
            if (isCategorized) {
                descriptionView.setVisibility(View.GONE);
                getLabelView().setText(applicationContext.getString(
                        R.string.app_item_version, appItem.category));
                getLabelView().setVisibility(View.VISIBLE);
            } else {
                // Downloads use the default locale's number grouping, for example 12345 becomes
                // "12,345" in an English locale.
                descriptionView.setText(applicationContext.getString(R.string.app_item_description,
                        NumberFormat.getNumberInstance().format(appItem.downloads),
                        String.valueOf(appItem.rating)));
                descriptionView.setVisibility(View.VISIBLE);
            }

            String iconUrl = appItem.iconUrl;
            // An empty URL leaves the icon view as it was.
            if (!TextUtils.isEmpty(iconUrl)) {
                Glide.with(applicationContext).load(iconUrl).asBitmap().centerCrop().dontAnimate()
                        .into(ImageUtils.getRoundedBitmapTarget(applicationContext, iconView, applicationContext.getResources()
                                .getDimension(R.dimen.app_item_icon_radius)));
            }

            // A suffix from 1 to 500 is added to both transition names, for example "pkg.icon137"
            // and "pkg.name137", so the two names of a row share it.
            int rand = new Random().nextInt(500) + 1;
            ViewCompat.setTransitionName(iconView, appItem.packageName + ".icon" + rand);
            ViewCompat.setTransitionName(nameView, appItem.packageName + ".name" + rand);

            rowContainer.setOnClickListener((v) -> onOpenClick(v));
            rowContainer.setOnLongClickListener((v) -> showContextMenu(applicationContext, v));

            if (!isCategorized) {
                // A negative status means there is no download state: resetViews(false) drops the
                // bar and label, and the description and button are shown.
                if (appItem.installedVersion < 0) {
                    resetViews(false);
                    descriptionView.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    descriptionView.setVisibility(View.GONE);
                    actionButton.setVisibility(View.INVISIBLE);
                    // For 200 and 201 the bar shows its stop layer and cancels on tap. For 202 and
                    // 600 it has no stop layer, no listener and cannot be clicked, matching the
                    // range that cancelDownloadTask accepts.
                    if (appItem.installedVersion == 200 || appItem.installedVersion == 201 ||
                            appItem.installedVersion == 202 || appItem.installedVersion == 600) {
                        getDownloadProgressBar(appItem.installedVersion != 202
                                && appItem.installedVersion != 600).setIndeterminate(true);

                        if (appItem.installedVersion == 200 || appItem.installedVersion == 201) {
                            AppItem item = appItem;
                            downloadProgressBar.setOnClickListener((v) -> onProgressClick(item, v));
                            downloadProgressBar.setClickable(true);
                        } else {
                            downloadProgressBar.setOnClickListener(null);
                            downloadProgressBar.setClickable(false);
                        }
                    }
                    if (appItem.installedVersion > 100) {
                        getLabelView().setText(AppItemViewHolder.getStatusText(appItem.installedVersion));
                    } else {
                        // A status of 100 or less is progress, so the bar spins until
                        // updateProgress sets real values.
                        getLabelView().setText(R.string.app_item_state_downloading);
                        getDownloadProgressBar(true).setIndeterminate(true);
                        getDownloadProgressBar(true).setVisibility(View.VISIBLE);
                    }
                    getLabelView().setVisibility(View.VISIBLE);
                }
            }
            updateActionState(appItem);
        }
    }

    /**
     * Most choices read the appItem field, while installed and installedVersion come from the item
     * argument. A negative status picks the button from featured, position and sponsored; for
     * example, a featured updatable item gets a red Update button wired to onUpdateClick. When no
     * branch enables the button, it stays disabled.
     */
    final void updateActionState(AppItem item) {
        int visibility = View.VISIBLE;
        boolean enabled = false;
        AppItem current = appItem;
        if (appItem.installedVersion < 0) {
            if (appItem.featured) {
                actionButton.setTextColor(ContextCompat.getColorStateList(actionButton.getContext(), R.color.app_btn_red_tc_selector));
                actionButton.setText(R.string.update);
                if (appItem.updatable || item.installed) {
                    enabled = true;
                    actionButton.setOnClickListener((v) -> onUpdateClick(current, v));
                }
            } else if (appItem.position <= 0) {
                actionButton.setTextColor(ContextCompat.getColorStateList(actionButton.getContext(), R.color.app_btn_blue_tc_selector));
                // The text is Install when the platform says this app may install packages, and
                // Download otherwise.
                actionButton.setText(GeneralUtils.canInstallPackages(actionButton.getContext()) ? R.string.install : R.string.download);
                if (appItem.updatable || item.installed) {
                    enabled = true;
                    actionButton.setOnClickListener((v) -> onCheckClick(current, v));
                }
            } else if (appItem.position == 1 && appItem.sponsored) {
                actionButton.setTextColor(ContextCompat.getColorStateList(actionButton.getContext(), R.color.app_btn_blue_tc_selector));
                actionButton.setText(R.string.open);
                enabled = true;
                actionButton.setOnClickListener((v) -> onLaunchClick(current, v));
            } else {
                if (appItem.position == 2) {
                    actionButton.setTextColor(ContextCompat.getColorStateList(actionButton.getContext(), R.color.app_btn_red_tc_selector));
                    actionButton.setText(R.string.enable);
                } else {
                    actionButton.setTextColor(ContextCompat.getColorStateList(actionButton.getContext(), R.color.app_btn_blue_tc_selector));
                    actionButton.setText(R.string.open);
                }
                // The Enable and plain Open buttons get no listener and stay disabled.
                actionButton.setOnClickListener(null);
            }
        } else {
            // Throws for statuses updateActionButton does not list. Download progress (100 or
            // less) gets the button of status 0.
            visibility = updateActionButton(item.installedVersion > 100 ? item.installedVersion : 0);
            actionButton.setOnClickListener(createClickListener(appItem));
            enabled = true;
        }
        // Turns a GONE result into a visible but disabled button.
        if (visibility == View.GONE) {
            visibility = View.VISIBLE;
            enabled = false;
        }
        // Changes visibility only when it differs. Becoming visible also removes the progress bar,
        // so the bar and button never show together after this.
        if (actionButton.getVisibility() != visibility) {
            actionButton.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                resetViews(true);
            }
        }
        if (actionButton.isEnabled() != enabled) {
            actionButton.setEnabled(enabled);
        }
    }

    /**
     * The status is stored before the null check, so it is kept even when the row is not bound.
     * The bar has no stop layer, listener or clicks, so the install cannot be stopped from the
     * row.
     */
    public final void onInstallStart(DownloadKey downloadKey) {
        Log.d(TAG, "handleInstallStart/" + downloadKey.versionName + "/" + this.appItem.title);
        appItem.installedVersion = downloadKey.progress;
        if (rowContainer == null) {
            return;
        }
        actionButton.setText(R.string.open);
        actionButton.setVisibility(View.INVISIBLE);
        getLabelView().setText(getStatusText(downloadKey.progress));
        ProgressBar progressBar = getDownloadProgressBar(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(true);
        progressBar.setClickable(false);
        progressBar.setOnClickListener(null);
    }

    /**
     * true removes only the progress bar. false also removes the label and shows the description
     * again. The getters rebuild removed views because their parent is then null.
     */
    public final void resetViews(boolean isAppError) {
        ProgressBar progressBar = downloadProgressBar;
        if (progressBar != null) {
            rowContainer.removeView(progressBar);
        }
        if (!isAppError) {
            TextView textView = labelView;
            if (textView != null) {
                labelContainer.removeView(textView);
            }
            if (descriptionView.getVisibility() != View.VISIBLE) {
                descriptionView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * As in onInstallStart, the status is stored before the row is checked.
     */
    public final void onInstallFailed(DownloadKey downloadKey) {
        Log.d(TAG, "handleInstallFailed/" + downloadKey.versionName + "/" + appItem.title);
        appItem.installedVersion = downloadKey.progress;
        if (rowContainer == null) {
            return;
        }
        // 700 goes through the normal button logic. Other failures set the label first, then
        // reset, and wire a remove button to onRemoveClick.
        if (downloadKey.progress == 700) {
            resetViews(true);
            getLabelView().setText(getStatusText(appItem.installedVersion));
            updateActionState(appItem);
        } else {
            // The label is set before resetViews; with true it stays attached, so the failure text
            // stays visible under the Remove button.
            getLabelView().setText(getStatusText(appItem.installedVersion));
            resetViews(true);
            actionButton.setTextColor(ContextCompat.getColorStateList(actionButton.getContext(), R.color.app_btn_blue_tc_selector));
            actionButton.setText(R.string.remove);
            AppItem item = appItem;
            actionButton.setOnClickListener((v) -> onRemoveClick(item, v));
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the connecting label with a cancellable spinning bar. The description is hidden, and
     * the button keeps its space but is not shown.
     */
    public final void showConnectingState() {
        if (rowContainer == null) {
            return;
        }
        if (!getDownloadProgressBar(true).isIndeterminate()) {
            getDownloadProgressBar(true).setIndeterminate(true);
        }
        getLabelView().setText(R.string.connecting);
        if (!getDownloadProgressBar(true).isClickable()) {
            getDownloadProgressBar(true).setClickable(true);
        }
        if (!downloadProgressBar.hasOnClickListeners()) {
            AppItem item = appItem;
            downloadProgressBar.setOnClickListener((v) -> onProgressClick(item, v));
        }
        if (descriptionView.getVisibility() == View.VISIBLE) {
            descriptionView.setVisibility(View.GONE);
        }
        if (actionButton.getVisibility() == View.VISIBLE) {
            actionButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same layout as the connecting state, with the default state text that getStatusText gives
     * for 200.
     */
    public final void showPendingState() {
        if (rowContainer == null) {
            return;
        }
        if (!getDownloadProgressBar(true).isIndeterminate()) {
            getDownloadProgressBar(true).setIndeterminate(true);
        }
        getLabelView().setText(R.string.app_item_state_default);
        if (!getDownloadProgressBar(true).isClickable()) {
            getDownloadProgressBar(true).setClickable(true);
        }
        if (!downloadProgressBar.hasOnClickListeners()) {
            AppItem item = appItem;
            downloadProgressBar.setOnClickListener((v) -> onProgressClick(item, v));
        }
        if (descriptionView.getVisibility() == View.VISIBLE) {
            descriptionView.setVisibility(View.GONE);
        }
        if (actionButton.getVisibility() == View.VISIBLE) {
            actionButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets the bar to determinate 0 and the label to "0%", and makes the bar cancellable. Unlike
     * the other states, it sets visibility on every call, not only on change.
     */
    public final void showDownloadStartedState() {
        if (rowContainer == null) {
            return;
        }
        if (getDownloadProgressBar(true).getVisibility() != View.VISIBLE) {
            getDownloadProgressBar(true).setVisibility(View.VISIBLE);
        }
        if (getDownloadProgressBar(true).isIndeterminate()) {
            getDownloadProgressBar(true).setIndeterminate(false);
        }
        if (!getDownloadProgressBar(true).isClickable()) {
            getDownloadProgressBar(true).setClickable(true);
        }
        if (!downloadProgressBar.hasOnClickListeners()) {
            AppItem item = appItem;
            downloadProgressBar.setOnClickListener((v) -> onProgressClick(item, v));
        }
        getDownloadProgressBar(true).setProgress(0);
        getLabelView().setText(rowContainer.getContext().getString(R.string.app_item_download_progress, 0, "%"));
        descriptionView.setVisibility(View.GONE);
        actionButton.setVisibility(View.INVISIBLE);
        getLabelView().setVisibility(View.VISIBLE);
    }
}
