package com.callelio.nativstore.fragments2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.adapters.list.AppListAdapter;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.fragments.SwipeListFragment;
import com.callelio.nativstore.appitem.AppItemViewHolder;
import com.callelio.nativstore.http.AppInfo2;
import com.callelio.nativstore.model.AppDetails;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.scroll.EndlessScrollListener;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.state;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.UpdateSections;
import com.callelio.nativstore.views.ItemDividerDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shows the apps of one list type: top, new, suggested, a subcategory, a sorted list, or the
 * download, wait-install and failed-download lists. Queries run on the executor and results are
 * applied on the UI thread. items2 backs the adapter, and loadedCount tracks how many rows are
 * loaded.
 */
public class AppListFragment extends SwipeListFragment {

    public static final String TAG6 = "g";

    private BaseItemAdapter.ItemType listType;
    private String title;
    private int categoryId;
    private List<String> packageNames;
    private boolean loading;
    private final int PAGE_SIZE = 30;
    private int page2 = 1;
    private List<ListItemBase> items2 = new ArrayList<>();
    private Menu optionsMenu;
    private int totalCount;
    private int loadedCount;

    public AppListFragment() {
        super();
        loading = false;
    }

    /**
     * TOP, NEW and SUGGEST lists read packageNames.size() in onViewCreated and copy the list for
     * their query, so they must be built with this overload. Other types leave packageNames null.
     */
    public static AppListFragment newInstance(Bundle bundle,
                                              MainActivity activity,
                                              String title,
                                              BaseItemAdapter.ItemType listType,
                                              List<String> packageNames) {

        AppListFragment fragment = new AppListFragment();
        fragment.e(bundle);
        fragment.setActivity(activity);

        fragment.listType = listType;
        fragment.title = title;
        fragment.packageNames = packageNames;

        return fragment;
    }

    /**
     * Subcategory lists must be built with this overload, because categoryId drives both the count
     * in onViewCreated and every page query. Without it the field stays 0.
     */
    public static AppListFragment newInstance(Bundle bundle,
                                              MainActivity activity,
                                              String title,
                                              BaseItemAdapter.ItemType listType,
                                              int categoryId) {

        AppListFragment fragment = new AppListFragment();
        fragment.e(bundle);
        fragment.setActivity(activity);

        fragment.listType = listType;
        fragment.title = title;
        fragment.categoryId = categoryId;

        return fragment;
    }

    /**
     * Fetches the next page on the executor, starting at offset loadedCount. TYPE_SUBCATEGORY
     * pages by category and every other type uses the sorted query. No ads are added to later
     * pages.
     */
    private void loadMoreInBackground() {

        List<ListItemBase> list;

        if (listType.equals(BaseItemAdapter.ItemType.TYPE_SUBCATEGORY)) {
            list =
                    activity.database.getAppsByCategory(categoryId,
                            loadedCount,
                            GeneralUtils.getRequestParams(context));
        } else {
            list =
                    activity.database.getSortedApps(listType,
                            loadedCount,
                            GeneralUtils.getRequestParams(context));
        }

        // The size is read before the page is posted, so it is the position where the new rows
        // start. appendItems passes it to the adapter together with the page size.
        final int index2 = items2.size();
        final List<ListItemBase> list2 = list;
        activity.runOnUiThread(() -> {
            AppListFragment.this.appendItems(list2, index2);
        });
    }

    private void replaceItem(int index, ListItemBase item) {
        items2.remove(index);
        items2.add(index, item);
        adapter.d(index);
    }

    private void appendItems(List list, int index) {
        items2.addAll(list);
        adapter.a(index, list.size());
        // loadedCount is the offset for the next page query, so it is set to the list size after
        // every append and after every full replace.
        loadedCount = items2.size();
        loading = false;
    }

    /**
     * Builds the whole first list on the executor for the current list type, inserts ads where
     * they apply, then posts setItems to the UI thread.
     */
    private void loadItemsInBackground() {
        List<ListItemBase> itemsAsync;

        if (listType.equals(BaseItemAdapter.ItemType.TYPE_TOP) ||
                listType.equals(BaseItemAdapter.ItemType.TYPE_NEW) ||
                listType.equals(BaseItemAdapter.ItemType.TYPE_SUGGEST)) {

            StoreDatabase database = activity.database;
            // The package names are copied before the query. The limit is totalCount, which
            // onViewCreated caps at 400.
            ArrayList<String> packages = new ArrayList<>(packageNames);
            String requestParams = GeneralUtils.getRequestParams(context);
            int limit = totalCount;
            new SettingsManager(database);
            itemsAsync =
                    database.getAppsByPackagesLimit(packages,
                            requestParams,
                            limit,
                            SettingsManager.getPlayLoginSettings());

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_SUBCATEGORY)) {
            itemsAsync =
                    activity.database.getAppsByCategory(categoryId,
                            loadedCount,
                            GeneralUtils.getRequestParams(context));


        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOADS)) {

            // The download-related lists copy the map's values, so row order follows the order of
            // the returned map.
            itemsAsync = new ArrayList<>(activity.database.getDownloadsMap(filter).values());


        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL)) {
            itemsAsync = new ArrayList<>(activity.database.getCompletedDownloads(filter).values());

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED)) {
            itemsAsync = new ArrayList<>(activity.database.getDownloadsInRange(filter).values());

        } else {
            itemsAsync =
                    activity.database.getSortedApps(listType,
                            loadedCount,
                            GeneralUtils.getRequestParams(context));
        }

        // The download, wait-install and failed lists come from the download maps and get no ads.
        if (listType != BaseItemAdapter.ItemType.TYPE_DOWNLOADS &&
                listType != BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL &&
                listType != BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED) {

            if (itemsAsync.size() >= 2) {
                // Ads are spliced into the fetched list at growing offsets. This happens only for
                // lists other than the download lists, and only when the list holds at least two
                // items. With ten apps A0..A9 and every ad found, the result is A0 A1 ad A2 ad A3
                // A4 ad A5 A6 ad, with ads at indices 2, 4, 7 and 10.
                int adPosition = 2;
                ListItemBase item =
                        activity.database.getRandomAd(UpdateSections.Section.MORE_APPS2);

                if (item != null) {
                    itemsAsync.add(adPosition, item);
                    // Stepping past a placed ad keeps the number of apps between slots the same
                    // whether or not an ad came back. If the first ad is missing, the next slot
                    // lands at index 3 instead of 4, which is still after three apps.
                    adPosition += 1;
                }

                adPosition += 1;
                // The test uses >= because List.add accepts an index equal to the size, so an ad
                // can be appended after the last app.
                if (itemsAsync.size() >= adPosition) {
                    item = activity.database.getRandomAd(UpdateSections.Section.MORE_APPS3);

                    if (item != null) {
                        itemsAsync.add(adPosition, item);
                        adPosition += 1;
                    }

                    adPosition += 2;
                    if (itemsAsync.size() >= adPosition) {
                        item =
                                activity.database.getRandomAd(UpdateSections.Section.MORE_APPS5);

                        if (item != null) {
                            itemsAsync.add(adPosition, item);

                            adPosition += 1;
                        }

                        adPosition += 2;
                        if (itemsAsync.size() >= adPosition) {
                            item =
                                    activity.database.getRandomAd(UpdateSections.Section.MORE_APPS7);

                            if (item != null) {
                                itemsAsync.add(adPosition, item);
                            }
                        }
                    }
                }
            }
        }

        final List<ListItemBase> itemsAsync2 = itemsAsync;
        activity.runOnUiThread(() -> {
            AppListFragment.this.setItems(itemsAsync2);
        });
    }

    /**
     * The map values are lists of row positions, as built in reloadItemsWithKeys. When there are
     * no rows at all, the empty view is shown instead.
     */
    private void showItemsFor(Map map) {
        if (S == null) {
            return;
        }

        if (items2.size() > 0) {
            Iterator it = map.values().iterator();

            while (it.hasNext()) {
                Iterator as = ((List) it.next()).iterator();

                while (as.hasNext()) {
                    int index = (Integer) as.next();
                    adapter.d(index);
                }
            }

        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);
    }

    private void updateMenuItems() {

        // Before onCreateOptionsMenu has run the menu is still null, and nothing changes.
        if (optionsMenu == null) {
            return;
        }

        // When rows exist, the downloads clear entry is shown but disabled, and it is hidden when
        // the list is empty. The other two clear entries only toggle visibility.
        if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOADS)) {
            //Delete all info
            MenuItem item =
                    optionsMenu.findItem(R.id.menu_item_clear_downloads);

            if (item == null) {
                return;
            }

            if (items2.size() > 0) {
                item.setVisible(true);
                item.setEnabled(false);
            } else {
                item.setVisible(false);
            }

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL)) {
            MenuItem item =
                    optionsMenu.findItem(R.id.menu_item_clear_install);

            if (item == null) {
                return;
            }

            if (items2.size() > 0) {
                item.setVisible(true);

            } else {
                item.setVisible(false);
            }

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED)) {
            MenuItem item =
                    optionsMenu.findItem(R.id.menu_item_clear_failed);

            if (item == null) {
                return;
            }

            if (items2.size() > 0) {
                item.setVisible(true);

            } else {
                item.setVisible(false);
            }
        }
    }

    private void refresh() {
        // Restarting from offset 0 makes the subcategory and sorted queries return the first page
        // again, and setItems then replaces the whole list. Callers raise loading first.
        loadedCount = 0;
        executor.submit(this::loadItemsInBackground);
    }

    private void openPackageDetails() {
        activity.openList(title);
    }

    private void handleUpdates(GetUpdates.UpdateResult result) {
        // Packages from the three result arrays are merged into one list. When all three are
        // empty, nothing is posted to the UI thread.
        List<String> updatePackages = new ArrayList<>();

        if (result.gpUpdatePackages.length > 0) {
            updatePackages.addAll(Arrays.asList(result.gpUpdatePackages));
        }

        if (result.updatedPackages.length > 0) {
            updatePackages.addAll(Arrays.asList(result.updatedPackages));
        }

        if (result.removedPackages.length > 0) {
            updatePackages.addAll(Arrays.asList(result.removedPackages));
        }

        if (updatePackages.size() > 0) {
            activity.runOnUiThread(() -> refreshItems(updatePackages));
        }
    }

    private void loadInstalledItems(List packageNames) {
        Iterator it = packageNames.iterator();

        while (it.hasNext()) {
            String packageName = (String) it.next();
            Iterator as = findPositions(recyclerView, packageName).iterator();

            while (as.hasNext()) {
                int index = (Integer) as.next();
                ListItemBase item =
                        appRepository.getAppItem(packageName,
                                GeneralUtils.getRequestParams(context),
                                filter);

                // index and item are fresh locals on each iteration, so each posted task replaces
                // its own row.
                activity.runOnUiThread(() -> replaceItem(index, item));
            }
        }

        // Posted from the same worker thread after the per-row replacements, so the UI queue runs
        // it once they have all been applied.
        activity.runOnUiThread(new Runnable() {

            public void run() {
                AppListFragment.this.resetPage();
            }
        });
    }

    private void refreshItems(List packageNames) {
        Iterator it = packageNames.iterator();

        while (true) {
            while (it.hasNext()) {
                String packageName = (String) it.next();
                clearCachedPackage(packageName);
                Iterator as = findPositions(recyclerView, packageName).iterator();

                while (as.hasNext()) {
                    int index = (Integer) as.next();
                    items2.remove(index);
                    items2.add(index, activity.database.getAppItem(packageName,
                            GeneralUtils.getRequestParams(context),
                            filter));
                    RecyclerView.a adapter = recyclerView.getAdapter();
                    adapter.d(index);
                }
            }

            return;
        }
    }

    private void refreshItemsOnUi(List packageNames) {
        activity.runOnUiThread(() -> {
            AppListFragment.this.updateItems(packageNames);
        });
    }

    private void updateItems(List packageNames) {
        Iterator it = packageNames.iterator();

        while (true) {
            while (it.hasNext()) {
                String packageName = (String) it.next();
                clearCachedPackage(packageName);
                Iterator as = findPositions(recyclerView, packageName).iterator();

                while (as.hasNext()) {
                    int index = (Integer) as.next();
                    items2.remove(index);
                    items2.add(index, activity.database.getAppItem(packageName,
                            GeneralUtils.getRequestParams(context),
                            filter));
                    RecyclerView.a adapter = recyclerView.getAdapter();
                    adapter.d(index);
                }
            }

            return;
        }
    }

    private void setItems(List list) {
        if (S == null) {
            return;
        }

        items2.clear();
        // items2 is handed to the adapter only here and is never reassigned. Later changes edit
        // the same list in place, which is why it is cleared and refilled rather than replaced.
        items2.addAll(list);

        if (adapter == null) {
            adapter = new AppListAdapter(items2);
            attachAdapter(adapter);
        } else {
            recyclerView.getRecycledViewPool().a();
            adapter.a.b();
        }

        loadedCount = items2.size();
        loading = false;
        if (items2.size() > 0) {
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        updateMenuItems();
    }

    private void reloadItemsWithKeys(List<String> packageNames) {
        // Maps each package name to every position where it appears. A name with no rows maps to
        // an empty list and changes nothing.
        Map<String, List<Integer>> map = new HashMap();
        final Iterator it = packageNames.iterator();

        while (it.hasNext()) {
            final String packageName = (String) it.next();

            map.put(packageName, findPositions(recyclerView, packageName));

            // Keeps seenPackages free of duplicates.
            if (!seenPackages.contains(packageName)) {
                seenPackages.add(packageName);
            }
        }

        if (!map.isEmpty()) {
            Map items =
                    activity.database.getAppsByPackageNames(new ArrayList<>(map.keySet()),
                            GeneralUtils.getRequestParams(context),
                            filter);

            final Iterator it3 = map.keySet().iterator();
            while (it3.hasNext()) {
                final String packageName = (String) it3.next();
                final ListItemBase item = (ListItemBase) items.get(packageName);
                final Iterator it4 = ((List) map.get(packageName)).iterator();
                while (it4.hasNext()) {
                    int index = (Integer) it4.next();
                    items2.remove(index);
                    items2.add(index, item);
                }
            }

            final Map map3 = map;

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AppListFragment.this.showItemsFor(map3);
                }
            });
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG6, "onCreateOptionsMenu");
        optionsMenu = menu;

        // The third argument sets the order. The clear entry for this list type takes 2, 3 or 4,
        // ahead of installed apps, ask4app, settings and developer options at 5 to 8. Only the
        // clear entry matching this list type is added.
        if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOADS)) {
            //Delete all info
            menu.add(0, R.id.menu_item_clear_downloads, 2, R.string.delete_all_downloads);

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL)) {
            menu.add(0, R.id.menu_item_clear_install, 3, R.string.delete_all_wait_install);

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED)) {
            menu.add(0, R.id.menu_item_clear_failed, 4, R.string.delete_all_failed);
        }

        menu.add(0, R.id.menu_item_installed_apps, 5, R.string.installed_apps);

        SettingsManager settings = settingsManager;
        activity.getApplicationContext();
        if (settings.store.hasCategories()) {
            menu.add(0, R.id.menu_item_ask4app, 6, R.string.ask4app);
        }

        menu.add(0, R.id.menu_item_settings, 7, R.string.settings);

        if (debugEnabled) {
            menu.add(0, R.id.menu_item_debug, 8, R.string.developer_options);
        }

        // Runs after the clear entry exists, so its visibility matches the rows already loaded.
        updateMenuItems();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View swipeContainer = view.findViewById(R.id.swipe_container);
        swipeContainer.setEnabled(false);

        emptyView.setText(R.string.apps_not_found);

        if (listType.equals(BaseItemAdapter.ItemType.TYPE_TOP) ||
                listType.equals(BaseItemAdapter.ItemType.TYPE_NEW) ||
                listType.equals(BaseItemAdapter.ItemType.TYPE_SUGGEST)) {

            totalCount = packageNames.size();

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_SUBCATEGORY)) {
            totalCount = activity.database.countAppsByCategory(categoryId);
        }

        // Paging stops at 400 rows. A category with 1000 apps keeps loading only while loadedCount
        // is below 400. List types not matched above keep totalCount at 0, so onLoadMore never
        // fetches more for them.
        if (totalCount > 400) {
            totalCount = 400;
        }

        ItemDividerDecoration dividerItemDecoration =
                new ItemDividerDecoration(l()
                        .getDrawable(R.drawable.app_item_divider));

        recyclerView.a(dividerItemDecoration);

        NestedScrollView scrollLayout = (NestedScrollView) view.findViewById(R.id.scroll_layout);
        scrollLayout
                .setOnScrollChangeListener(
                        new EndlessScrollListener((LinearLayoutManager)
                                recyclerView.getLayoutManager()) {

                            @Override
                            public final void onLoadMore() {

                                if (loadedCount < totalCount) {
                                    // Set before submitting so that another scroll event arriving
                                    // during the query queues no second page.
                                    loading = true;

                                    executor.submit(() -> {
                                        AppListFragment.this.loadMoreInBackground();
                                    });
                                }
                            }

                            @Override
                            public final boolean isLoading() {
                                return loading;
                            }
                        });

        // The flag is raised before the first load so the scroll listener, which checks isLoading,
        // starts no page while the initial query runs. setItems or appendItems lowers it again.
        loading = true;
        refresh();
    }

    @Override
    public final void onRangeChanged(int start, int count) {

    }

    @Override
    public final void onHide() {

    }

    @Override
    public final void onShow() {

        // Reloads only once the first load has built the adapter. Before that, the refresh in
        // onViewCreated covers it.
        if (S == null) {
            return;
        }

        if (adapter != null) {
            loading = true;
            refresh();
        }
    }

    @Override
    public final void onRangeRemoved(int start, int count) {

    }

    @Override
    public final void loadData() {

    }

    @Override
    public final void onStateChanged(AppInfo2 appInfo,
                                     boolean installed,
                                     AppDetails.AppSummary noAds) {
        super.onStateChanged(appInfo, installed, noAds);
    }

    @Override
    public final void onDownloadStarted(String packageName) {
        clearCachedPackage(packageName);

        if (S == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = findPositions(recyclerView, packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            RecyclerView.w holder = recyclerView.a(index, false);

            if (holder == null || !(holder instanceof AppItemViewHolder)) {
                continue;
            }

            ((AppItemViewHolder) holder).showConnecting();
        }
    }

    @Override
    public final void onProgress(String packageName, long progress, long size) {

        if (S == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = findPositions(recyclerView, packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            RecyclerView.w holder = recyclerView.a(index, false);

            if (holder == null || !(holder instanceof AppItemViewHolder)) {
                continue;
            }

            ((AppItemViewHolder) holder).updateProgress(progress, size);
        }
    }

    @Override
    public final void onDownloadStopped(String packageName) {

        clearCachedPackage(packageName);

        if (S == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = findPositions(recyclerView, packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            RecyclerView.w holder = recyclerView.a(index, false);

            if (holder == null || !(holder instanceof AppItemViewHolder)) {
                continue;
            }

            ((AppItemViewHolder) holder).showDownloadStart();
        }
    }

    @Override
    public final void onDownloadFinished(DownloadKey key, boolean success) {

        clearCachedPackage(key.packageName);

        if (S == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        List<Integer> positions =
                findPositions(recyclerView, key.packageName);

        // A failed download for a package not yet on the failed-downloads list is appended as a
        // new last row instead of touching existing positions.
        if (!success && listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED) &&
                positions.isEmpty()) {
            items2
                    .add(
                            activity.database.getAppItem(key.packageName,
                                    GeneralUtils.getRequestParams(context),
                                    filter));

            adapter.f(items2.size() - 1);

            resetPage();
            return;
        }

        Iterator it = positions.iterator();

        while (true) {
            while (it.hasNext()) {
                int index = (Integer) it.next();

                // On the downloads list a failed download drops the row. Any other outcome or list
                // only refreshes the visible holder.
                if (!success && listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOADS)) {
                    items2.remove(index);
                    adapter.g(index);

                } else {

                    RecyclerView.w holder = recyclerView.a(index, false);

                    if (holder == null || !(holder instanceof AppItemViewHolder)) {
                        continue;
                    }

                    ((AppItemViewHolder) holder).onDownloadStarted(key);
                }
            }

            resetPage();
            return;
        }

    }

    @Override
    public final void onInstallFailed(DownloadKey key) {
        clearCachedPackage(key.packageName);

        if (S == null) {
            return;
        }

        if (adapter == null) {
            return;
        }

        Iterator it = findPositions(recyclerView, key.packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            RecyclerView.w holder = recyclerView.a(index, false);

            if (holder == null || !(holder instanceof AppItemViewHolder)) {
                continue;
            }

            ((AppItemViewHolder) holder).onInstallFailed(key);
        }
    }

    @Override
    public final void onInstallStart(DownloadKey key) {

        clearCachedPackage(key.packageName);

        if (S == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = findPositions(recyclerView, key.packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            RecyclerView.w holder = recyclerView.a(index, false);

            if (holder == null || !(holder instanceof AppItemViewHolder)) {
                continue;
            }

            ((AppItemViewHolder) holder).onInstallStart(key);
        }
    }

    @Override
    public final void onInstallFinished(DownloadKey key, boolean success) {

        clearCachedPackage(key.packageName);

        if (S == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        List<Integer> positions =
                findPositions(recyclerView, key.packageName);

        // Since && binds tighter than ||, a row is appended only when the package has no row yet
        // and one of two things holds: a failed install arrives on the failed list, or a
        // successful one arrives on the wait-install list.
        if (positions.isEmpty() &&
                (!success && listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED) ||
                        success && listType.equals(BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL))) {

            items2
                    .add(activity.database.getAppItem(key.packageName,
                            GeneralUtils.getRequestParams(context),
                            filter));

            adapter.f(items2.size() - 1);

            resetPage();
            return;
        }

        Iterator it_2 = positions.iterator();
        while (it_2.hasNext()) {
            int index = ((Integer) it_2.next()).intValue();

            if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOADS)) {
                items2.remove(index);
                adapter.g(index);

            } else {

                items2.remove(index);
                items2
                        .add(index,
                                activity.database.getAppItem(key.packageName,
                                        GeneralUtils.getRequestParams(context),
                                        filter));

                adapter.d(index);
            }
        }

        resetPage();
    }

    @Override
    public final void onInstalledPackagesLoaded(List<String> packageNames) {
        notifyPackagesChanged(packageNames);

        // Rows are re-fetched on the executor only once the view and adapter exist, while
        // notifyPackagesChanged runs in every case.
        if (S != null && adapter != null) {
            executor.submit(() -> {
                AppListFragment.this.loadInstalledItems(packageNames);
            });
        }
    }

    @Override
    public final void onDownloadVerifying(String packageName) {
        clearCachedPackage(packageName);

        if (S == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = findPositions(recyclerView, packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            // the holder is looked up, but not used
            recyclerView.a(index, false);
        }
    }

    @Override
    public final void onUpdatesLoaded(GetUpdates.UpdateResult updates) {

        if (S == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        executor.submit(() -> {
            AppListFragment.this.handleUpdates(updates);
        });
    }

    @Override
    public final void onGopResult(state.GopResult result,
                                  boolean skipped) {

        // addPackages runs before the superclass handles the result. The list is reloaded only for
        // a result that was not skipped and brought new apps.
        boolean gotNewApps = addPackages(result.appResult.packages);
        super.onGopResult(result, skipped);

        if (!skipped) {
            if (S == null) {
                return;

            } else if (adapter == null) {
                return;
            }

            if (gotNewApps) {
                loading = true;
                refresh();
            }
        }


    }

    @Override
    public final void onDownloadProgress(state.AppInfoResult result) {

        clearCachedPackage(result.appInfo.packageName);

        if (S == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = findPositions(recyclerView, result.appInfo.packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            // the holder is looked up, but not used
            recyclerView.a(index, false);
        }
    }

    @Override
    public final void onPackageUninstalled(String packageName) {
        clearCachedPackage(packageName);

        if (S == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = findPositions(recyclerView, packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();

            // Download-related lists drop an uninstalled package. Other lists keep the row and
            // reload it so its new state shows.
            if (!listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED) &&
                    !listType.equals(BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL) &&
                    !listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOADS)) {

                items2.remove(index);
                items2.add(index,
                        activity.database.getAppItem(packageName,
                                GeneralUtils.getRequestParams(context),
                                filter));

                adapter.d(index);

            } else {
                items2.remove(index);
                adapter.g(index);
            }
        }

        resetPage();
    }

    public final void onPackageFailed(String packageName) {

        clearCachedPackage(packageName);

        if (S == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        // Only the failed-downloads list reacts here, and it removes every row of the failed
        // package.
        if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED)) {

            List<Integer> positions =
                    findPositions(recyclerView, packageName);

            if (!positions.isEmpty()) {
                Iterator it = positions.iterator();

                while (it.hasNext()) {
                    int index = (Integer) it.next();
                    items2.remove(index);
                    adapter.g(index);
                }
            }
        }
    }

    @Override
    public final void onPackageModified(String packageName) {

        clearCachedPackage(packageName);

        if (S == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = findPositions(recyclerView, packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            items2.remove(index);
            items2.add(index,
                    appRepository.getAppItem(packageName,
                            GeneralUtils.getRequestParams(context),
                            filter));

            adapter.d(index);
        }

    }

    @Override
    public final void onPackageStatusChanged(String packageName, boolean success) {

        clearCachedPackage(packageName);

        if (S == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        List<Integer> positions =
                findPositions(recyclerView, packageName);

        // The append below is reached only when the change failed, this is the failed-downloads
        // list, and the package has no row yet. Every other case updates existing rows.
        if (success || !listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED) ||
                !positions.isEmpty()) {

            Iterator i = positions.iterator();

            while (i.hasNext()) {
                int position = (Integer) i.next();

                if (!success) {

                    if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOADS)) {

                        items2.remove(position);
                        adapter.g(position);

                    } else {

                        items2.remove(position);
                        items2.add(position,
                                activity.database.getAppItem(packageName,
                                        GeneralUtils
                                                .getRequestParams(context),
                                        filter));

                        adapter.d(position);
                    }

                } else {

                    RecyclerView.w vH =
                            recyclerView.a(position, false);

                    if (vH == null || !(vH instanceof AppItemViewHolder)) {
                        continue;
                    }

                    ((AppItemViewHolder) vH).showDefaultState();
                }
            }

            resetPage();
            return;
        }

        items2
                .add(activity.database.getAppItem(packageName,
                        GeneralUtils.getRequestParams(context),
                        filter));
        adapter.f(items2.size() - 1);

        resetPage();
    }

    @Override
    public final void onPackagesChanged(List<String> packageNames) {
        // An empty package list submits no work.
        if (S != null && adapter != null && packageNames.size() > 0) {
            executor.submit(() -> {
                AppListFragment.this.refreshItemsOnUi(packageNames);
            });
        }
    }

    @Override
    public final void onPackagesUpdated(List<String> packageNames, boolean forUi) {
        // openPackageDetails is posted on every call, before the checks below, even when the
        // package list is empty.
        activity.runOnUiThread(new Runnable() {

            public void run() {
                AppListFragment.this.openPackageDetails();
            }
        });

        // Rows are reloaded only when the view, the adapter and at least one row exist. Otherwise
        // the change goes to notifyPackagesChanged. An empty package list with rows present
        // returns without doing either.
        if (S != null && adapter != null && items2.size() != 0) {

            int length = packageNames.size();
            if (length == 0) {
                return;
            }

            executor.submit(() -> {
                AppListFragment.this.reloadItemsWithKeys(packageNames);
            });
            return;
        }

        notifyPackagesChanged(packageNames);
    }

    @Override
    public final boolean a(MenuItem item) {

        switch (item.getItemId()) {

            // Unlike the other entries, this case breaks out of the switch and still reaches
            // super.a.
            case R.id.menu_item_debug:
                GeneralUtils.openDeveloperOptions(k());
                break;

            case R.id.menu_item_ask4app:
                GeneralUtils.openAsk4App(k());
                return true;

            case R.id.menu_item_clear_downloads:

                if (!listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOADS)) {
                    return true;
                }

                if (items2.size() <= 0) {
                    updateMenuItems();
                }

                return true;

            case R.id.menu_item_clear_install:

                if (!listType.equals(BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL)) {
                    return true;
                }

                if (items2.size() > 0) {
                    activity.clearPendingInstalls();
                } else {
                    updateMenuItems();
                }

                return true;

            case R.id.menu_item_clear_failed:

                if (!listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED)) {
                    return true;
                }

                if (items2.size() > 0) {
                    activity.clearFailedDownloads();
                } else {
                    updateMenuItems();
                }

                return true;

            case R.id.menu_item_installed_apps:
                activity.navigator.showInstalledApps();
                return true;

            case R.id.menu_item_settings:
                GeneralUtils.openSettings(k());
                return true;

            default:
                break;
        }

        return super.a(item);
    }

    /**
     * Switches between the rows and the empty view by list size, changing visibility only when it
     * differs. The progress bar is left as it is.
     */
    void resetPage() {

        if (items2.size() > 0) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }

            if (recyclerView.getVisibility() != View.VISIBLE) {
                recyclerView.setVisibility(View.VISIBLE);
            }

        } else {
            if (recyclerView.getVisibility() == View.VISIBLE) {
                recyclerView.setVisibility(View.GONE);
            }

            if (emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void clearWaitInstallItems() {
        if (S == null) {
            return;

        } else if (recyclerView.getAdapter() == null) {
            return;

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL)) {

            // Acts only on the wait-install list, and other lists ignore the call. The menu is
            // refreshed last so the clear entry hides once items2 is empty.
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            items2.clear();

            RecyclerView.a adapter = recyclerView.getAdapter();
            adapter.a.b();

            updateMenuItems();
        }
    }

    public final void clearFailedItems() {
        if (S == null) {
            return;

        } else if (recyclerView.getAdapter() == null) {
            return;

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED)) {

            // Same steps as clearWaitInstallItems, for the failed-downloads list.
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            items2.clear();

            RecyclerView.a adapter = recyclerView.getAdapter();
            adapter.a.b();

            updateMenuItems();
        }
    }

    @Override
    public final String getTitle(Context context) {
        // A title passed to newInstance takes precedence. Without one the generic string is used,
        // which getSubtitle always returns.
        if (title != null) {
            return title;
        }

        return context.getString(R.string.fragment_more);
    }

    @Override
    public final String getSubtitle(Context context) {
        return context.getString(R.string.fragment_more);
    }

    @Override
    public final void onPageStarted() {

    }

    @Override
    public final void onPageStopped() {

    }
}
