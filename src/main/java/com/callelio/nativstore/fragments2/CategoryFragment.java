/*
 * Shows the system messages from SettingsManager as a list of link items, and reacts to app and
 * package events by passing the affected package names to selectPackage. onViewCreated first looks
 * up the views and then submits loadCategories to the executor. That task builds the items off the
 * UI thread and posts them to showCategories, which refills the categories list that the adapter
 * wraps. Update and package-list results are moved onto the UI thread before their names are
 * selected, while single-package callbacks select directly on the thread that delivered them.
 */
package com.callelio.nativstore.fragments2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.list.AppListAdapter;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.fragments.LinearRecyclerFragment;
import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.model.AppDetails.AppSummary;
import com.callelio.nativstore.model.AppDetails.Attachment;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.item.LinkItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.callelio.nativstore.threads.state.GopResult;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.views.CategoryDividerDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the system messages as link items.
 */
public class CategoryFragment extends LinearRecyclerFragment {

    public static final String TAG = CategoryFragment.class.getSimpleName();
    /**
     * Handed once to the adapter, so it is refilled in place rather than reassigned; a new list
     * assigned here would not be the one the adapter shows.
     */
    private List<ListItemBase> categories = new ArrayList<>();
    private NestedScrollView scrollLayout;
    private SwipeRefreshLayout swipeContainer;
    private ProgressBar progressBar;
    private TextView emptyMessageView;
    private int scrollPosition = 0;

    /**
     * Use this factory rather than the constructor, so the arguments and the activity are attached
     * before the fragment is added.
     */
    public static CategoryFragment newInstance(Bundle args, MainActivity mainActivity) {
        final CategoryFragment f = new CategoryFragment();
        f.setArguments(args);
        f.attachActivity(mainActivity);
        return f;
    }

    /**
     * Sync events do not change this list, so the four sync callbacks are left empty.
     */
    @Override
    public final void onSyncStarted() {

    }

    @Override
    public final void onSyncFinished() {

    }

    @Override
    public final void onSyncProgress(int progress, int max) {

    }

    @Override
    public final void onSyncCancelled() {

    }

    @Override
    public final void onTaskCompleted(AppInfoResult appInfoResult) {

        // Only the package selection is refreshed; the link items come from system messages and do
        // not depend on the app info.
        selectPackage(appInfoResult.app.packageName);
    }

    /**
     * The update lists are merged on the UI thread, where the selection changes. A package found
     * in several lists is refreshed once per listing.
     */
    @Override
    public final void onTaskCompleted(GetUpdates.UpdateResult updateResult) {

        // The UpdateResult is captured by the lambda and read only when the UI thread runs it.
        mainActivity.runOnUiThread(() -> handleUpdates(updateResult));
    }

    /**
     * Concatenates gpUpdatePackages, then updatedPackages, then removedPackages. For [a], [a, b]
     * and [] the list is [a, a, b], so selectPackage runs for a twice and b once. Each array must
     * be non-null, because reading length on null throws a NullPointerException.
     */
    private void handleUpdates(GetUpdates.UpdateResult updateResult) {

        List<String> packageNames = new ArrayList<>();

        if (updateResult.gpUpdatePackages.length > 0) {
            packageNames.addAll(Arrays.asList(updateResult.gpUpdatePackages));
        }
        if (updateResult.updatedPackages.length > 0) {
            packageNames.addAll(Arrays.asList(updateResult.updatedPackages));
        }
        if (updateResult.removedPackages.length > 0) {
            packageNames.addAll(Arrays.asList(updateResult.removedPackages));
        }

        // A result with all three arrays empty skips refreshItems entirely.
        if (packageNames.size() > 0) {
            refreshItems(packageNames);
        }
    }

    @Override
    public final void onAppStateChanged(GopResult result, boolean isGop) {

        super.onAppStateChanged(result, isGop);
    }

    @Override
    public final void onAppDetailsLoaded(LoginResult appInfo, boolean isGop, AppSummary summary) {

        super.onAppDetailsLoaded(appInfo, isGop, summary);
    }

    @Override
    public final void onProgressUpdated(int page, int index) {

    }

    /**
     * Install, download and state callbacks for a single package all reduce to selecting that
     * package, on whatever thread delivered the event.
     */
    @Override
    public final void onInstallFailed(DownloadKey downloadKey) {

        selectPackage(downloadKey.packageName);
    }

    @Override
    public final void onInstallStart(DownloadKey downloadKey) {

        selectPackage(downloadKey.packageName);
    }

    @Override
    public final void onDownloadCompleted(DownloadKey downloadKey, boolean isAdd) {

        selectPackage(downloadKey.packageName);
    }

    @Override
    public final void onAppStateChanged(DownloadKey downloadKey, boolean b) {

        selectPackage(downloadKey.packageName);
    }

    /**
     * Download progress is not forwarded to selectPackage, unlike the other download events.
     */
    @Override
    public final void onDownloadProgress(String packageName, long totalBytes, long downloadedBytes) {

    }

    @Override
    public final void onPackageStarted(String packageName) {

        selectPackage(packageName);
    }

    @Override
    public final void onPackageError(String packageName) {

        selectPackage(packageName);
    }

    @Override
    public final void onDownloadStart(String packageName) {

        selectPackage(packageName);
    }

    @Override
    public final void onInstallCompleted(String packageName) {

        selectPackage(packageName);
    }

    @Override
    public final void onDownloadRemoved(String packageName) {

        selectPackage(packageName);
    }

    @Override
    public final void onDataChanged() {

    }

    /**
     * Selects each name in list order, duplicates included; both callers run it on the UI thread.
     */
    private void refreshItems(List<String> packageNames) {

        for (String packageName: packageNames) {

            selectPackage(packageName);
        }
    }

    /**
     * This two-argument variant is ignored; only the one-argument variant refreshes the selection.
     */
    @Override
    public final void onPackagesLoaded(List<String> packageNames, boolean isListChange) {

    }

    @Override
    public final void onPackagesLoaded(List<String> packageNames) {

        // An empty list posts nothing to the UI thread.
        if (packageNames.size() > 0) {

            mainActivity.runOnUiThread(() -> refreshItems(packageNames));
        }
    }

    @Override
    public final void onPackagesRemoved(List<String> packageNames) {

        // Removal is forwarded as one selectPackages call on the calling thread, with no hop to
        // the UI thread.
        selectPackages(packageNames);
    }

    @Override
    public final void onPackageStatusChanged(String packageName, boolean exists) {

        selectPackage(packageName);
    }

    /**
     * The options menu is turned on after the superclass creation step.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Order values 2 to 5 fix the sequence of entries. The ask4app entry exists only when the
        // store enables it and the developer entry only in debugMode, so onOptionsItemSelected can
        // receive those ids only in those cases.
        menu.add(Menu.NONE, R.id.menu_item_installed_apps, 2, R.string.installed_apps);

        if (dao.store.isAsk4AppEnabled()) {
            menu.add(Menu.NONE, R.id.menu_item_ask4app, 3, R.string.ask4app);
        }

        menu.add(Menu.NONE, R.id.menu_item_settings, 4, R.string.settings);

        if (debugMode) {
            menu.add(Menu.NONE, R.id.menu_item_debug, 5, R.string.developer_options);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // setPadding takes pixels, so the list gets a 10 px top inset whatever the screen density.
        recyclerView.setPadding(0, 10, 0, 0);

        // The views are looked up before loadCategories is submitted, because that background task
        // reads scrollLayout and needs it already set.
        scrollLayout = view.findViewById(R.id.scroll_layout);
        swipeContainer = view.findViewById(R.id.swipe_container);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyMessageView = view.findViewById(R.id.tv_empty_msg);

        // Pull-to-refresh is turned off; the list is loaded once per view creation.
        swipeContainer.setEnabled(false);

        executor.submit(this::loadCategories);
    }

    /**
     * Runs on the UI thread and refills categories, the list the adapter shows.
     */
    private void showCategories(List<ListItemBase> items) {

        categories.clear();
        categories.addAll(items);

        if (categories.size() > 0) {

            // The adapter and divider are created only on the first non-empty load, so repeated
            // loads do not stack decorations.
            if (recyclerView.getAdapter() == null) {
                setAdapter(new AppListAdapter(categories));
                CategoryDividerDecoration divider = new CategoryDividerDecoration(getResources().getDrawable(R.drawable.category_divider));
                recyclerView.addItemDecoration(divider);
            }
            else {

                // Clearing the recycled view pool drops cached holders before the full rebind, so
                // no holder bound to an old item is reused.
                recyclerView.getRecycledViewPool().clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        else {

            // With no messages, the list and the spinner are hidden and the empty text is shown in
            // their place.
            recyclerView.setVisibility(View.GONE);

            progressBar.setVisibility(View.GONE);

            emptyMessageView.setText(R.string.no_items_categories);

            emptyMessageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the executor. Each Attachment becomes one LinkItem, and an empty message list yields
     * an empty items list, which showCategories turns into the empty text. The list is built
     * locally and handed to the UI thread only when complete, so categories is never changed off
     * the UI thread.
     */
    private void loadCategories() {

        List<Attachment> messages = SettingsManager.getSystemMessages();
        List<ListItemBase> items = new ArrayList<>();

        if (!messages.isEmpty()) {

            for (Attachment msg: messages) {

                LinkItem item = new LinkItem(msg.name, msg.url);
                // Each link item keeps the scroll view; the attachment's mimeType field holds the link URL.
                item.scrollView = scrollLayout;
                item.url = msg.mimeType;

                items.add(item);
            }
        }

        mainActivity.runOnUiThread(() -> showCategories(items));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        // ask4app, installed apps and settings return true to mark the item handled. The debug
        // branch has no return, so after opening developer options its result comes from the
        // superclass.
        int itemId = item.getItemId();

        if (itemId == R.id.menu_item_ask4app) {

            GeneralUtils.startAsk4AppActivity(getActivity());
            return true;
        }
        else if (itemId == R.id.menu_item_debug) {
            GeneralUtils.openDeveloperOptions(getActivity());
        }
        else if (itemId == R.id.menu_item_installed_apps) {

            mainActivity.navigator.showInstalledApps();
            return true;
        }
        else if (itemId == R.id.menu_item_settings) {

            GeneralUtils.openSettings(getActivity());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final String getTitle(Context context) {
        // Title and subtitle both use the same fragment_msgs string.
        return context.getString(R.string.fragment_msgs);
    }

    @Override
    public final String getSubtitle(Context context) {
        return context.getString(R.string.fragment_msgs);
    }
}
