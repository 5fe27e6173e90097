/*
 * Binds a LinkItem as a card with an optional HTML title, an expandable HTML body, and an action
 * button. The URL scheme picks the button's label and behavior: "tel:" posts a CallEvent, "pkg:"
 * runs a store check, and any other non-empty URL opens through ACTION_VIEW. The store check runs
 * on a fresh single-thread executor against StoreDatabase. It may post a DownloadEvent. Otherwise
 * it hands a message to a Handler created with the holder, which shows it as an AlertDialog in the
 * container's context.
 */
package com.callelio.nativstore.appitem;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.R;
import com.callelio.nativstore.bus.EventBus;
import com.callelio.nativstore.bus.events.CallEvent;
import com.callelio.nativstore.bus.events.DownloadEvent;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.model.record.InstallRecord;
import com.callelio.nativstore.item.LinkItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.viewholders.BaseViewHolder;
import com.callelio.nativstore.views.expandable_layout.ExpandableTextViewLL;

import java.util.Locale;
import java.util.concurrent.Executors;

public final class LinkViewHolder extends BaseViewHolder {

    private RelativeLayout container;
    private TextView title;
    private ExpandableTextViewLL bodyWrapper;
    private TextView expandableText;
    private TextView expandCollapse;
    private TextView action;
    /**
     * new Handler() binds to the Looper of the thread that builds the holder; the holder must be
     * built on the UI thread for showDialog to run there.
     */
    private Handler handler = new Handler();

    public LinkViewHolder(View itemView, int viewType) {
        super(itemView, viewType);
    }

    /**
     * Positive-button handler; it dismisses whatever the button index.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Uri.parse does no validation, so a bad url surfaces only as ActivityNotFoundException from
     * startActivity.
     */
    private static void openLink(LinkItem linkItem, Context context, View view) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(linkItem.url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles the link (malformed or unknown scheme).
        }
    }

    /**
     * The whole url, "tel:" prefix included, is posted unchanged in the CallEvent.
     */
    private static void dispatchCall(LinkItem linkItem, View view) {
        EventBus.getInstance().post(new CallEvent(linkItem.url));
    }

    @Override
    public final void bindViews(View view) {
        this.container = view.findViewById(R.id.container);
        this.title = view.findViewById(R.id.title);
        this.bodyWrapper = view.findViewById(R.id.body_wrapper);
        this.expandableText = view.findViewById(R.id.expandable_text);
        this.expandCollapse = view.findViewById(R.id.expand_collapse);
        this.action = view.findViewById(R.id.action);
    }

    @Override
    public final void bind(ListItemBase listItemBase) {
        final LinkItem linkItem = (LinkItem) listItemBase;
        final Context context = this.container.getContext();
        // A null or empty title hides the title view instead of showing blank space.
        if (TextUtils.isEmpty(linkItem.title)) {
            this.title.setVisibility(View.GONE);
        } else {
            this.title.setText(Html.fromHtml(linkItem.title), TextView.BufferType.SPANNABLE);
            this.title.setVisibility(View.VISIBLE);
        }
        // The item's nested scroll view is handed to the expandable body before its text is set.
        this.bodyWrapper.setNestedScrollView(linkItem.scrollView);
        this.bodyWrapper.setText(Html.fromHtml(linkItem.subtitle), TextView.BufferType.SPANNABLE);
        boolean showActionButton = false;
        if (TextUtils.isEmpty(linkItem.url)) {
            this.action.setVisibility(View.GONE);
            showActionButton = false;
        } else {
            // The scheme checks lower-case the url with the default locale, so "TEL:" and "Pkg:"
            // also match.
            if (!linkItem.url.toLowerCase().startsWith("pkg:")) {
                if (linkItem.url.toLowerCase().startsWith("tel:")) {
                    this.action.setText(R.string.call);
                    this.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            dispatchCall(linkItem, view);
                        }
                    });
                    showActionButton = true;
                } else {
                    this.action.setText(R.string.open);
                    this.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            openLink(linkItem, context, view);
                        }
                    });
                    showActionButton = true;
                }
            } else {
                // "pkg:<package>" links point to an app in the store
                final String pkg = linkItem.url.replaceFirst("pkg:", "");
                // A bare "pkg:" yields an empty package, leaving showActionButton false so the
                // button is hidden below.
                if (!TextUtils.isEmpty(pkg)) {
                    // A link to this store itself returns at once with the action button hidden.
                    if ("com.callelio.nativstore".equals(pkg)) {
                        this.action.setVisibility(View.GONE);
                        // Returning here also skips the expand/collapse margin adjustment below.
                        return;
                    }
                    // selected changes only the label; both labels lead to the same background
                    // check.
                    if (linkItem.selected) {
                        this.action.setText(R.string.install);
                    } else {
                        this.action.setText(R.string.download);
                    }
                    this.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            downloadInBackground(pkg, context, view);
                        }
                    });
                    showActionButton = true;
                }
            }
        }
        // The 16 is in raw pixels (layout-param margins are pixels) and goes on the right in RTL
        // locales and on the left otherwise.
        if (showActionButton) {
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) this.expandCollapse.getLayoutParams();
            if (GeneralUtils.isRtlLocale(Locale.getDefault())) {
                linearLayoutParams.rightMargin = 16;
            } else {
                linearLayoutParams.leftMargin = 16;
            }
            this.expandCollapse.setLayoutParams(linearLayoutParams);
            this.action.setVisibility(View.VISIBLE);
        } else {
            this.action.setVisibility(View.GONE);
        }
    }

    /**
     * Called from the worker thread; posting through the handler moves dialog creation onto the
     * handler's thread.
     */
    private void postShowDialog(final String msg) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                showDialog(msg);
            }
        });
    }

    /**
     * Runs off the UI thread. The checks run in this order: an existing download record first,
     * then absence from the store, then install state. For example, an app that is installed and
     * has an update posts a DownloadEvent, while one that is installed and has no update gets the
     * already-installed dialog.
     */
    private void checkAndDownload(String pkg, Context context) {
        // Opens a new StoreDatabase on the app-wide Main instance for each check.
        StoreDatabase storeDatabase = new StoreDatabase(Main.getInstance());
        if (storeDatabase.hasDownload(pkg)) {
            // An existing download record wins; its app name (kept in versionName) fills the first argument of
            // unable_to_download, the reason fills the second.
            postShowDialog(context.getString(R.string.unable_to_download, storeDatabase.getDownloadRecord(pkg).versionName, context.getString(R.string.app_already_downloaded)));
        } else if (!storeDatabase.hasApp(pkg)) {
            postShowDialog(context.getString(R.string.unable_to_download, context.getString(R.string.the_app), context.getString(R.string.app_not_in_store)));
        } else {
            // The SettingsManager instance is not kept; it is built with this database just before
            // the static getDeviceSettings read.
            new SettingsManager(storeDatabase);
            // The record is looked up with a URL prefix derived from the device settings.
            InstallRecord appByPackage = storeDatabase.getAppByPackage(pkg, GeneralUtils.getUrlPrefix(SettingsManager.getDeviceSettings()));
            if (!storeDatabase.isInstalled(pkg)) {
                EventBus.getInstance().post(new DownloadEvent(appByPackage));
            } else if (storeDatabase.hasUpdate(pkg)) {
                EventBus.getInstance().post(new DownloadEvent(appByPackage));
            } else {
                // Installed with no update: the dialog names the app.
                postShowDialog(context.getString(R.string.unable_to_download, appByPackage.name, context.getString(R.string.app_already_installed)));
            }
        }
    }

    private void downloadInBackground(String pkg, Context context, View view) {
        // Moves the database work off the UI thread; each tap creates its own executor.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                checkAndDownload(pkg, context);
            }
        });
    }

    /**
     * Uses the container's context, so the dialog attaches to the window that hosts this list.
     */
    private void showDialog(String message) {
        DialogInterface.OnClickListener okClickListener;
        AlertDialog.Builder aux = new AlertDialog.Builder(this.container.getContext()).setTitle(R.string.app_item_dialog_title).setMessage(message);
        aux.setCancelable(true);
        okClickListener = (dialogInterface, i) -> dismissDialog(dialogInterface, i);
        aux.setPositiveButton(R.string.ok, okClickListener);
        aux.create().show();
    }
}
