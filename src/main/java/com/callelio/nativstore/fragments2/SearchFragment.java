/*
 * Shows the apps that match a search query and keeps their rows in step with download, install and
 * package events. fetchPackageNames runs a SearchTask on the executor. Its Handler accepts only a
 * reply for the current searchQuery, stores the package names and calls resetPage. resetPage runs
 * buildResults on the executor, which reads the matching items, inserts an ad and posts them to
 * setItems on the UI thread. setItems refills items3, the list the adapter wraps, and notifies the
 * adapter by range. Later events either redraw the visible view holder of each row holding the
 * package, or swap that row's item for a fresh database copy and notify its position.
 */
package com.callelio.nativstore.fragments2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.list.AppListAdapter;
import com.callelio.nativstore.fragments.SwipeListFragment;
import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.model.AppDetails.AppSummary;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.SearchTask;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.callelio.nativstore.threads.state.GopResult;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.UpdateSections;
import com.callelio.nativstore.appitem.AppItemViewHolder;
import com.callelio.nativstore.views.ItemDividerDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends SwipeListFragment {

    public static final String TAG = SearchFragment.class.getSimpleName();
    /**
     * Backs the adapter: setItems passes this same instance to AppListAdapter. Every change is
     * therefore made in place and must be followed by an adapter notification on the UI thread.
     */
    private List<ListItemBase> items3 = new ArrayList<>();
    /**
     * Spinner shown while a search runs; setQuery shows it and setItems hides it.
     */
    private ProgressBar progressBar4;
    /**
     * The query whose results are accepted; a SearchTask reply for any other query is dropped.
     */
    private String searchQuery;
    /**
     * Package names from the last accepted search, which buildResults passes to searchApps.
     */
    private List<String> packageNames = new ArrayList<>();
    private boolean firstLoad = true;
    private boolean firstResults = true;

    /**
     * Stores the query on the new instance, so the first loadData searches for it.
     */
    public static SearchFragment newInstance(Bundle args, MainActivity mainActivity, String query) {
        final SearchFragment f = new SearchFragment();
        f.setArguments(args);
        f.attachActivity(mainActivity);
        f.searchQuery = query;
        return f;
    }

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

        selectPackage(appInfoResult.app.packageName);

        // Rows are looked up only while the view exists and the adapter has been created; before
        // that there are no positions to find.
        if (getView() != null && adapter != null) {

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, appInfoResult.app.packageName);

            for (Integer pos: appPositions) {

                recyclerView.findViewHolderForAdapterPosition(pos);
            }
        }
    }

    @Override
    public final void onTaskCompleted(GetUpdates.UpdateResult updateResult) {

        if (getView() != null && adapter != null) {

            // The name list is built on the executor, and only the row refresh is posted back to
            // the UI thread, where items3 may be changed.
            executor.submit(() -> {

                // Order is gpUpdatePackages, updatedPackages, removedPackages; a name found in two
                // arrays is refreshed twice.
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

                if (packageNames.size() > 0) {
                    mainActivity.runOnUiThread(() -> refreshInstalledItems(packageNames));
                }
            });
        }
    }

    /**
     * For each package, every position reported by getRecyclerPositionsForApp gets a fresh item
     * from the database, read with the URL prefix from cacheInfo and currentSnapshot. Removing and
     * then inserting at the same index keeps the list size. For [x, y, z] and position 1 the list
     * becomes [x, y', z], and only position 1 is notified.
     */
    private void refreshInstalledItems(List<String> packageNames) {

        for (String packageName: packageNames) {

            selectPackage(packageName);

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, packageName);

            for (Integer pos: appPositions) {

                items3.remove(pos.intValue());
                items3.add(pos, mainActivity.database.getAppItem(packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));

                recyclerView.getAdapter().notifyItemChanged(pos.intValue());
            }
        }
    }

    /**
     * Called from the executor; hands the row refresh to the UI thread through
     * refreshRemovedItems.
     */
    private void refreshUpdatedItems(List<String> packageNames) {

        mainActivity.runOnUiThread(() -> {

            refreshRemovedItems(packageNames);
        });
    }

    /**
     * Same per-position swap as refreshInstalledItems, applied to the names from onPackagesLoaded.
     */
    private void refreshRemovedItems(List<String> packageNames) {

        for (String packageName: packageNames) {

            selectPackage(packageName);

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, packageName);

            for (Integer pos: appPositions) {

                items3.remove(pos.intValue());
                items3.add(pos, mainActivity.database.getAppItem(packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));

                recyclerView.getAdapter().notifyItemChanged(pos.intValue());
            }
        }
    }

    @Override
    public final void onAppStateChanged(GopResult result, boolean isGop) {

        // hasChanges is evaluated before the superclass call, so its answer does not depend on
        // anything that call updates.
        boolean hasChanges = hasChanges(result.appInfo.packages);

        super.onAppStateChanged(result, isGop);

        // Only a non-Gop result with changes, while the list is shown, rebuilds the page through
        // the executor.
        if (!isGop && getView() != null && adapter != null) {

            if (hasChanges) {
                resetPage();
            }
        }
    }

    @Override
    public final void onAppDetailsLoaded(LoginResult appInfo, boolean isGop, AppSummary summary) {

        super.onAppDetailsLoaded(appInfo, isGop, summary);
    }

    @Override
    public final void onProgressUpdated(int page, int index) {

    }

    /**
     * Events that only change how a row looks update its view holder.
     * findViewHolderForAdapterPosition returns null for positions not currently laid out, so only
     * visible rows are touched.
     */
    @Override
    public final void onInstallFailed(DownloadKey downloadKey) {

        selectPackage(downloadKey.packageName);

        if (getView() != null && adapter != null) {

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, downloadKey.packageName);

            for (Integer pos: appPositions) {

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);

                if (holder != null && holder instanceof AppItemViewHolder) {
                    ((AppItemViewHolder)holder).onInstallFailed(downloadKey);
                }
            }
        }
    }

    @Override
    public final void onInstallStart(DownloadKey downloadKey) {

        selectPackage(downloadKey.packageName);

        if (getView() != null && adapter != null) {

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, downloadKey.packageName);

            for (Integer pos: appPositions) {

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);

                if (holder != null && holder instanceof AppItemViewHolder) {
                    ((AppItemViewHolder)holder).onInstallStart(downloadKey);
                }
            }
        }
    }

    /**
     * A finished download changes the item itself, so the row's data is replaced from the database
     * and its position notified, rather than the holder only being redrawn.
     */
    @Override
    public final void onDownloadCompleted(DownloadKey downloadKey, boolean isAdd) {

        selectPackage(downloadKey.packageName);

        if (getView() != null && adapter != null) {

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, downloadKey.packageName);

            for (Integer pos: appPositions) {

                items3.remove(pos.intValue());
                items3.add(pos, mainActivity.database.getAppItem(downloadKey.packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));

                adapter.notifyItemChanged(pos.intValue());
            }
        }
    }

    /**
     * A state change for a download key shows the download-started state on visible rows.
     */
    @Override
    public final void onAppStateChanged(DownloadKey downloadKey, boolean b) {

        selectPackage(downloadKey.packageName);

        if (getView() != null && adapter != null) {

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, downloadKey.packageName);

            for (Integer pos: appPositions) {

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);

                if (holder != null && holder instanceof AppItemViewHolder) {
                    ((AppItemViewHolder)holder).onDownloadStarted(downloadKey);
                }
            }
        }
    }

    /**
     * Progress does not change the selection; it only moves the progress shown by visible holders.
     */
    @Override
    public final void onDownloadProgress(String packageName, long totalBytes, long downloadedBytes) {

        if (getView() != null && adapter != null) {

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, packageName);

            for (Integer pos: appPositions) {

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);

                if (holder != null && holder instanceof AppItemViewHolder) {
                    ((AppItemViewHolder)holder).updateProgress(totalBytes, downloadedBytes);
                }
            }
        }
    }

    /**
     * A started package shows the connecting state on visible rows.
     */
    @Override
    public final void onPackageStarted(String packageName) {

        selectPackage(packageName);

        if (getView() != null && adapter != null) {

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, packageName);

            for (Integer pos: appPositions) {

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);

                if (holder != null && holder instanceof AppItemViewHolder) {
                    ((AppItemViewHolder)holder).showConnectingState();
                }
            }
        }
    }

    @Override
    public final void onPackageError(String packageName) {

        selectPackage(packageName);

        if (getView() != null && adapter != null) {

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, packageName);

            for (Integer pos: appPositions) {

                recyclerView.findViewHolderForAdapterPosition(pos);
            }
        }
    }

    @Override
    public final void onDownloadStart(String packageName) {

        selectPackage(packageName);

        if (getView() != null && adapter != null) {

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, packageName);

            for (Integer pos: appPositions) {

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);

                if (holder != null && holder instanceof AppItemViewHolder) {
                    ((AppItemViewHolder)holder).showDownloadStartedState();
                }
            }
        }
    }

    /**
     * Completed installs and removed downloads replace the row item as onDownloadCompleted does,
     * reading through the database field.
     */
    @Override
    public final void onInstallCompleted(String packageName) {

        selectPackage(packageName);

        if (getView() != null && adapter != null) {

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, packageName);

            for (Integer pos: appPositions) {

                items3.remove(pos.intValue());
                items3.add(pos, database.getAppItem(packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));

                adapter.notifyItemChanged(pos.intValue());
            }
        }
    }

    @Override
    public final void onDownloadRemoved(String packageName) {

        selectPackage(packageName);

        if (getView() != null && adapter != null) {

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, packageName);

            for (Integer pos: appPositions) {

                items3.remove(pos.intValue());
                items3.add(pos, database.getAppItem(packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));

                adapter.notifyItemChanged(pos.intValue());
            }
        }
    }

    /**
     * Without a view nothing is rebuilt. With a view but no adapter, the first setItems has not
     * run yet, so there is nothing to reset.
     */
    @Override
    public final void onDataChanged() {

        if (getView() == null) {
            return;
        }

        if (adapter != null) {

            resetPage();
        }
    }

    @Override
    public final void onPackagesLoaded(List<String> packageNames, boolean isListChange) {

        // The title is posted first, whichever branch follows.
        mainActivity.runOnUiThread(this::setSearchTitle);

        // Before results are shown there are no rows to patch, so only the selection is updated.
        if (getView() == null || adapter == null || items3.size() == 0) {

            selectPackages(packageNames);
        }
        else {

            if (packageNames.isEmpty()) {
                return;
            }

            // Every name gets an entry, even with no positions, and is added to selectedPackages
            // at most once. For names [a, b], where a sits at positions 0 and 3 and b is not
            // shown, idMap is {a: [0, 3], b: []}. Both names are fetched, and only positions 0 and
            // 3 are swapped and notified.
            Map<String, List<Integer>> idMap = new HashMap<>();

            for (String packageName : packageNames) {

                List<Integer> indexes = getRecyclerPositionsForApp(recyclerView, packageName);

                idMap.put(packageName, indexes);

                if (!selectedPackages.contains(packageName)) {
                    selectedPackages.add(packageName);
                }
            }

            if (idMap.isEmpty()) {
                return;
            }

            // All items are fetched in one database call on the calling thread before the swap is
            // posted.
            Map<String, ListItemBase> packageItems = mainActivity.database.getAppsByPackageNames(new ArrayList<>(idMap.keySet()), GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot);

            // items3 backs the adapter, so its rows are replaced and notified on the UI thread.
            mainActivity.runOnUiThread(() -> {

                for (String packageName: idMap.keySet()) {

                    ListItemBase newItem = packageItems.get(packageName);

                    List<Integer> ids = idMap.get(packageName);

                    for (Integer id: ids) {

                        items3.remove(id.intValue());
                        items3.add(id, newItem);
                    }
                }

                showMatchedItems(idMap);
            });
        }

    }

    /**
     * When the package no longer exists, its row item is reloaded; while it exists, visible rows
     * only show the pending state.
     */
    @Override
    public final void onPackageStatusChanged(String packageName, boolean exists) {

        selectPackage(packageName);

        if (getView() != null && adapter != null) {

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, packageName);

            for (Integer pos: appPositions) {

                if (!exists) {

                    items3.remove(pos.intValue());
                    items3.add(pos, mainActivity.database.getAppItem(packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));

                    adapter.notifyItemChanged(pos.intValue());
                }
                else {

                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);

                    if (holder != null && holder instanceof AppItemViewHolder) {

                        ((AppItemViewHolder)holder).showPendingState();
                    }
                }
            }
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Same menu as the category list: ask4app only when the store enables it, developer
        // options only in debugMode, ordered 2 to 5.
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

        // Pull-to-refresh is disabled; new results come only from setQuery or loadData.
        view.findViewById(R.id.swipe_container).setEnabled(false);

        progressBar4 = view.findViewById(R.id.progress_bar);

        // Added after the superclass has set up recyclerView, once per view creation.
        ItemDividerDecoration divider = new ItemDividerDecoration(getResources().getDrawable(R.drawable.app_item_divider));
        recyclerView.addItemDecoration(divider);
    }

    private void showResults(List<ListItemBase> items) {

        setItems(items);
    }

    /**
     * Notifies each swapped position, or shows the apps_not_found text when items3 is empty. The
     * inherited progressBar is hidden in both branches; it is a different field from progressBar4.
     */
    private void showMatchedItems(Map<String, List<Integer>> itemIds) {

        if (items3.size() > 0) {

            for (List<Integer> ids: itemIds.values()) {

                for (int id: ids) {
                    adapter.notifyItemChanged(id);
                }
            }
        }
        else {

            recyclerView.setVisibility(View.GONE);

            emptyView.setText(R.string.apps_not_found);
            emptyView.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);
    }

    private void setSearchTitle() {

        // Formats the search_result_title string with the current query and sets it as the
        // activity title.
        mainActivity.setTitle(getString(R.string.search_result_title, searchQuery));
    }

    /**
     * Runs on the executor through resetPage. pageSize counts the search results before the ad is
     * added. For example, 5 results give pageSize 5 and the list [r1, r2, ad, r3, r4, r5], 2
     * results give [r1, r2, ad], and 1 result gets no ad. A null package list shows an empty
     * result.
     */
    private void buildResults() {

        if (packageNames != null) {

            List<ListItemBase> items = mainActivity.database.searchApps(searchQuery, packageNames, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot);

            pageSize = items.size();

            // With at least two results an ad is inserted at the third position
            if (items.size() >= 2) {

                ListItemBase randomAd = mainActivity.database.getRandomAd(UpdateSections.Section.SEARCH3);

                // getRandomAd may return null, in which case the results are shown unchanged.
                if (randomAd != null) {
                    items.add(2, randomAd);
                }
            }

            mainActivity.runOnUiThread(() -> showResults(items));
        }
        else {

            mainActivity.runOnUiThread(() -> setItems(new ArrayList<>()));
        }
    }

    // Rebuilds the result list in the background
    final void resetPage() {

        executor.submit(this::buildResults);
    }

    /**
     * Returns before touching items3 if there is no view. Otherwise it refills items3 in place and
     * tells the adapter which ranges changed. From 3 old items to 5 new ones, positions 0 to 2 are
     * changed and 2 are inserted at 3. From 5 to 2, positions 0 and 1 are changed and 3 are
     * removed from 2. Equal sizes mark every position changed. The first call, with no adapter
     * yet, creates one around items3.
     */
    private void setItems(final List<ListItemBase> items) {

        if (getView() == null) {
            return;
        }

        int itemsOld = items3.size();

        items3.clear();
        items3.addAll(items);

        if (adapter == null) {
            adapter = new AppListAdapter(items3);
            setAdapter(adapter);
        }
        else {

            if (items3.size() > itemsOld) {

                adapter.notifyItemRangeChanged(0, itemsOld);
                adapter.notifyItemRangeInserted(itemsOld, items3.size() - itemsOld);
            }
            else if (items3.size() < itemsOld) {

                adapter.notifyItemRangeChanged(0, items3.size());
                adapter.notifyItemRangeRemoved(items3.size(), itemsOld - items3.size());
            }
            else {
                adapter.notifyItemRangeChanged(0, itemsOld);
            }
        }

        // page becomes the number of rows shown, the ad included.
        page = items3.size();

        if (items3.size() > 0) {

            progressBar4.setVisibility(View.GONE);

            emptyView.setVisibility(View.GONE);

            recyclerView.setVisibility(View.VISIBLE);
        }
        else {

            recyclerView.setVisibility(View.GONE);

            progressBar4.setVisibility(View.GONE);

            emptyView.setText(R.string.no_items_search_result);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the spinner, empties the rows and starts a fresh search; the rows stay empty until the
     * Handler accepts a reply for this query. Call it on the UI thread, since it changes views and
     * items3.
     */
    public final void setQuery(String query) {

        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        progressBar4.setVisibility(View.VISIBLE);

        searchQuery = query;

        items3.clear();

        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        fetchPackageNames();
    }

    /**
     * Swaps one row and notifies it; it runs on the UI thread, which is why reloadItems posts it.
     */
    private void replaceItem(int pos, ListItemBase item) {

        items3.remove(pos);
        items3.add(pos, item);

        adapter.notifyItemChanged(pos);
    }

    /**
     * Runs on the UI thread, so the positions found are still the rows swapped. Each item is read
     * from the database and swapped in there.
     */
    private void reloadItems(List<String> packageNames) {

        for (String packageName: packageNames) {

            List<Integer> appPositions = getRecyclerPositionsForApp(recyclerView, packageName);

            for (Integer pos: appPositions) {

                ListItemBase item = database.getAppItem(packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot);
                // pos and item are captured per iteration, so each posted swap targets its own
                // position with its own item.
                mainActivity.runOnUiThread(() -> replaceItem(pos, item));
            }
        }
    }

    @Override
    public final void onPackagesLoaded(List<String> packageNames) {

        // The refresh runs on the executor, then refreshUpdatedItems posts refreshRemovedItems to
        // the UI thread, so rows change only there; an empty list does nothing.
        if (getView() != null && adapter != null && packageNames.size() > 0) {

            executor.submit(() -> refreshUpdatedItems(packageNames));
        }
    }

    /**
     * The package state is refreshed at once. The rows are reloaded on the UI thread only while
     * the list is shown.
     */
    @Override
    public final void onPackagesRemoved(List<String> packageNames) {

        selectPackages(packageNames);

        if (getView() != null && adapter != null) {

            mainActivity.runOnUiThread(() -> reloadItems(packageNames));
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        // Handled like the category menu. The debug branch has no return, so after opening
        // developer options the superclass result is returned; ask4app is started from
        // mainActivity.
        int itemId = item.getItemId();

        if (itemId == R.id.menu_item_ask4app) {

            GeneralUtils.startAsk4AppActivity(mainActivity);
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
        // Title and subtitle use different strings: search and fragment_search.
        return context.getString(R.string.search);
    }

    @Override
    public final String getSubtitle(Context context) {
        return context.getString(R.string.fragment_search);
    }

    @Override
    public final void loadData() {

        // Starts a search for the stored query.
        fetchPackageNames();
    }

    /**
     * The previous package list is replaced by an empty one before the task is started, so a
     * search still reading it on the executor keeps it whole.
     */
    private void fetchPackageNames() {

        packageNames = new ArrayList<>();

        // A Handler built without a Looper is bound to the Looper of the current thread, so
        // handleMessage runs on the thread that called fetchPackageNames.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // A reply has what 0 and an obj of Object[2] holding the query it was made for and
                // its package list; anything else is ignored.
                if (msg.what == 0) {

                    Object[] data = (Object[]) msg.obj;

                    if (data != null && data.length == 2) {

                        String query = (String) data[0];

                        // Results of an outdated query are ignored
                        if (query != null) {
                            // Example: setQuery("a") and then setQuery("ab") before the first
                            // reply arrives. The reply for "a" no longer equals searchQuery and is
                            // dropped; only the "ab" reply sets packageNames and rebuilds the
                            // page.
                            if (query.equals(searchQuery)) {

                                // Unchecked cast: data[1] is taken to be a List of String.
                                packageNames = (List<String>) data[1];

                                resetPage();
                            }
                        }
                    }
                }
            }
        };

        // The task receives the query value now, so a later change to searchQuery does not change
        // what it searches for; its reply carries that query back for the check above.
        SearchTask searchTask = new SearchTask(mainActivity.storeService, searchQuery, handler);
        executor.submit(searchTask);
    }
}
