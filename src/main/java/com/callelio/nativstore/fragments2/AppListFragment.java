/*
 * Shows one scrolling list of apps whose rows come from the activity's database, with the query
 * chosen by the list type: given package names, a category, a sorted listing, or the pending,
 * completed or failed download queues. The first load and each later page run on the executor,
 * then post to the UI thread, where items2, the list handed to AppListAdapter, is replaced or
 * appended to and the adapter is notified. App listings get ad rows mixed into the first load at
 * fixed gaps, and an endless scroll listener asks for more pages while loadedCount stays below
 * totalCount. Download, install, sync and update callbacks look up a package's row positions
 * through getRecyclerPositionsForApp, then redraw the bound holder, swap in a fresh row, drop it
 * or append it, and switch between the list and the empty view. For the three download lists, the
 * options menu adds a matching clear entry and shows it only while rows exist.
 */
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
import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.model.AppDetails;
import com.callelio.nativstore.item.AppItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.scroll.EndlessScrollListener;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.callelio.nativstore.threads.state.GopResult;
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
 * listType must be set through one of the newInstance factories before onViewCreated, because most
 * methods call listType.equals and a null listType would throw a NullPointerException.
 */
public class AppListFragment extends SwipeListFragment {

    /**
     * Log tag, used by onCreateOptionsMenu.
     */
    public static final String TAG = AppListFragment.class.getSimpleName();

    /**
     * Picks the query branch in loadItemsInBackground, whether ads are inserted, which clear entry
     * the menu gets, and whether event callbacks replace, remove or append rows.
     */
    private BaseItemAdapter.ItemType listType;
    private String title;
    /**
     * Read only for TYPE_SUBCATEGORY; stays 0 when the package-name factory is used.
     */
    private int categoryId;
    /**
     * Read in onViewCreated and loadItemsInBackground for TYPE_TOP, TYPE_NEW and TYPE_SUGGEST;
     * stays null when the category factory is used.
     */
    private List<String> packageNames;
    /**
     * Returned by the scroll listener's isLoading, so a new page is requested only while it is
     * false; set true before each load and cleared by appendItems or setItems.
     */
    private boolean loading;
    private final int PAGE_SIZE = 30;
    private int page2 = 1;
    /**
     * Rows shown in order, with app rows and ad rows mixed, so an index here is an adapter
     * position and changes are announced to the adapter by that position.
     */
    private List<ListItemBase> items2 = new ArrayList<>();
    /**
     * Kept from onCreateOptionsMenu so updateMenuItems can show or hide the clear entry later;
     * null until the menu has been created.
     */
    private Menu optionsMenu;
    /**
     * Upper bound for endless paging and the limit for package-name lists, set in onViewCreated
     * and capped at 400. It stays 0 for the sorted and download list types, so loadedCount <
     * totalCount is false there and no further page is requested.
     */
    private int totalCount;
    /**
     * Number of AppItem rows loaded so far, used as the offset of the next category or sorted
     * query; ad rows are not counted.
     */
    private int loadedCount;

    /**
     * Only loading is set here; the list settings arrive through newInstance.
     */
    public AppListFragment() {
        super();
        loading = false;
    }

    /**
     * Builds a list from the given package names; categoryId keeps its default of 0. listType,
     * title and packageNames are written straight into fields of the new instance, not into the
     * arguments bundle.
     */
    public static AppListFragment newInstance(Bundle bundle,
                                              MainActivity activity,
                                              String title,
                                              BaseItemAdapter.ItemType listType,
                                              List<String> packageNames) {

        AppListFragment fragment = new AppListFragment();
        fragment.setArguments(bundle);
        fragment.attachActivity(activity);

        fragment.listType = listType;
        fragment.title = title;
        fragment.packageNames = packageNames;

        return fragment;
    }

    /**
     * Builds a list for one category; packageNames stays null, so this factory must not be paired
     * with TYPE_TOP, TYPE_NEW or TYPE_SUGGEST, whose branch in onViewCreated reads
     * packageNames.size().
     */
    public static AppListFragment newInstance(Bundle bundle,
                                              MainActivity activity,
                                              String title,
                                              BaseItemAdapter.ItemType listType,
                                              int categoryId) {

        AppListFragment fragment = new AppListFragment();
        fragment.setArguments(bundle);
        fragment.attachActivity(activity);

        fragment.listType = listType;
        fragment.title = title;
        fragment.categoryId = categoryId;

        return fragment;
    }

    /**
     * Runs on the executor and fetches the next page starting at offset loadedCount, using the
     * category query for TYPE_SUBCATEGORY and getAppsSorted for any other type; no ads are added
     * here. Example: after a first load of 30 apps and 2 ads, loadedCount is 30, so the query
     * starts at 30 and the rows are appended at index 32.
     */
    private void loadMoreInBackground() {

        List<ListItemBase> list;

        if (listType.equals(BaseItemAdapter.ItemType.TYPE_SUBCATEGORY)) {
            list =
                    mainActivity.database.getAppsByCategory(categoryId,
                            loadedCount,
                            GeneralUtils.getUrlPrefix(cacheInfo));
        } else {
            list =
                    mainActivity.database.getAppsSorted(listType,
                            loadedCount,
                            GeneralUtils.getUrlPrefix(cacheInfo));
        }

        // Read before posting, so the insertion index is the row count at the time the page was
        // fetched.
        final int index2 = items2.size();
        mainActivity.runOnUiThread(() -> {
            AppListFragment.this.appendItems(list, index2);
        });
    }

    /**
     * Swaps one row in place and sends a change rather than a removal and an insertion, so the row
     * keeps its position; index must lie within items2 or List.remove throws
     * IndexOutOfBoundsException.
     */
    private void replaceItem(int index, ListItemBase item) {
        items2.remove(index);
        items2.add(index, item);
        adapter.notifyItemChanged(index);
    }

    /**
     * Runs on the UI thread; the new rows are announced as one range starting at the old end of
     * the list. An empty page inserts nothing, leaves loadedCount unchanged and clears loading, so
     * the next scroll asks for the same offset again.
     */
    private void appendItems(List list, int index) {
        items2.addAll(list);
        adapter.notifyItemRangeInserted(index, list.size());
        // loadedCount is the offset for the next page query: the apps loaded so far, without the
        // ad rows. Later pages hold no ads.
        loadedCount += list.size();
        loading = false;
    }

    /**
     * Runs on the executor for the first load and for every reload started by refresh, then hands
     * the full result to setItems on the UI thread. Category and sorted queries start at
     * loadedCount, which refresh has just reset to 0.
     */
    private void loadItemsInBackground() {
        List<ListItemBase> itemsAsync;

        if (listType.equals(BaseItemAdapter.ItemType.TYPE_TOP) ||
                listType.equals(BaseItemAdapter.ItemType.TYPE_NEW) ||
                listType.equals(BaseItemAdapter.ItemType.TYPE_SUGGEST)) {

            StoreDatabase database = mainActivity.database;
            // Copies the names into a new ArrayList before passing them to the database query.
            ArrayList<String> packages = new ArrayList<>(packageNames);
            String requestParams = GeneralUtils.getUrlPrefix(cacheInfo);
            // totalCount was set from packageNames.size() in onViewCreated and capped at 400, so
            // at most that many names are requested.
            int limit = totalCount;
            // The instance is not kept; only the static getPlayLoginSettings call that follows
            // reads from SettingsManager.
            new SettingsManager(database);
            itemsAsync =
                    database.getAppsByPackagesLimit(packages,
                            requestParams,
                            limit,
                            SettingsManager.getPlayLoginSettings());

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_SUBCATEGORY)) {
            itemsAsync =
                    mainActivity.database.getAppsByCategory(categoryId,
                            loadedCount,
                            GeneralUtils.getUrlPrefix(cacheInfo));


        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOADS)) {

            // Map.values() is a Collection, so the download rows are copied into an ArrayList to
            // get the List type that setItems takes.
            itemsAsync = new ArrayList<>(mainActivity.database.getPendingDownloads(currentSnapshot).values());


        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL)) {
            itemsAsync = new ArrayList<>(mainActivity.database.getCompletedDownloads(currentSnapshot).values());

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED)) {
            itemsAsync = new ArrayList<>(mainActivity.database.getDownloadsInRange(currentSnapshot).values());

        } else {
            itemsAsync =
                    mainActivity.database.getAppsSorted(listType,
                            loadedCount,
                            GeneralUtils.getUrlPrefix(cacheInfo));
        }

        // Ad rows go into app listings only, not into the three download lists.
        if (listType != BaseItemAdapter.ItemType.TYPE_DOWNLOADS &&
                listType != BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL &&
                listType != BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED) {

            // Ads are placed so that 2, 3, 5 and 7 app rows come before the first, second, third
            // and fourth ad. With 10 apps and all four ads found, they land at indexes 2, 4, 7 and
            // 10. When an ad is missing, the next slot moves back by one, so the gaps counted in
            // apps stay the same. The size checks use >=, so an ad can become the last row: with
            // exactly 2 apps, one ad is appended at index 2 and the check for index 4 ends the
            // chain.
            if (itemsAsync.size() >= 2) {
                int adPosition = 2;
                ListItemBase item =
                        mainActivity.database.getRandomAd(UpdateSections.Section.MORE_APPS2);

                if (item != null) {
                    itemsAsync.add(adPosition, item);
                    adPosition += 1;
                }

                adPosition += 1;
                if (itemsAsync.size() >= adPosition) {
                    item = mainActivity.database.getRandomAd(UpdateSections.Section.MORE_APPS3);

                    if (item != null) {
                        itemsAsync.add(adPosition, item);
                        adPosition += 1;
                    }

                    adPosition += 2;
                    if (itemsAsync.size() >= adPosition) {
                        item =
                                mainActivity.database.getRandomAd(UpdateSections.Section.MORE_APPS5);

                        if (item != null) {
                            itemsAsync.add(adPosition, item);

                            adPosition += 1;
                        }

                        adPosition += 2;
                        if (itemsAsync.size() >= adPosition) {
                            item =
                                    mainActivity.database.getRandomAd(UpdateSections.Section.MORE_APPS7);

                            if (item != null) {
                                itemsAsync.add(adPosition, item);
                            }
                        }
                    }
                }
            }
        }

        // setItems touches views and the adapter, so it is posted to the UI thread.
        mainActivity.runOnUiThread(() -> {
            AppListFragment.this.setItems(itemsAsync);
        });
    }

    /**
     * Runs on the UI thread after reloadItemsWithKeys has replaced the rows; map goes from package
     * name to its adapter positions, and each position is announced as changed. If no rows exist
     * at all, the empty view is shown instead, and the progress bar is hidden in both cases.
     */
    private void showItemsFor(Map map) {
        if (getView() == null) {
            return;
        }

        if (items2.size() > 0) {
            Iterator it = map.values().iterator();

            while (it.hasNext()) {
                Iterator as = ((List) it.next()).iterator();

                while (as.hasNext()) {
                    int index = (Integer) as.next();
                    adapter.notifyItemChanged(index);
                }
            }

        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Each list type has at most one clear entry, the one onCreateOptionsMenu added for it; other
     * types change nothing. The entry is looked up by id and left alone if missing, then shown
     * only while items2 has rows.
     */
    private void updateMenuItems() {

        if (optionsMenu == null) {
            return;
        }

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

    /**
     * Resets the paging offset so category and sorted queries restart from the first row, then
     * reloads on the executor. Callers set loading to true first, which keeps the scroll listener
     * from paging during the reload.
     */
    private void refresh() {
        loadedCount = 0;
        executor.submit(this::loadItemsInBackground);
    }

    private void setAppBarTitle() {
        mainActivity.setTitle(title);
    }

    /**
     * Runs on the executor. The three arrays are merged in order without removing duplicates, so a
     * package listed in two of them is refreshed twice; nothing is posted when all three are
     * empty.
     */
    private void handleUpdates(GetUpdates.UpdateResult result) {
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
            mainActivity.runOnUiThread(() -> refreshItems(updatePackages));
        }
    }

    /**
     * Called on the UI thread from onPackagesRemoved. The database is read right here, while each
     * row swap is posted as its own UI task; index and item are fresh locals for each step, so
     * every posted lambda keeps its own pair.
     */
    private void loadInstalledItems(List packageNames) {
        Iterator it = packageNames.iterator();

        while (it.hasNext()) {
            String packageName = (String) it.next();
            Iterator as = getRecyclerPositionsForApp(recyclerView, packageName).iterator();

            while (as.hasNext()) {
                int index = (Integer) as.next();
                ListItemBase item =
                        database.getAppItem(packageName,
                                GeneralUtils.getUrlPrefix(cacheInfo),
                                currentSnapshot);

                mainActivity.runOnUiThread(() -> replaceItem(index, item));
            }
        }

        // Runs after the per-row replacements, once they have all been applied.
        mainActivity.runOnUiThread(new Runnable() {

            public void run() {
                AppListFragment.this.showListOrEmptyView();
            }
        });
    }

    /**
     * Runs on the UI thread, posted by handleUpdates. For each package it calls selectPackage,
     * then swaps every row of that package for a fresh database item; the outer loop body runs
     * once and returns when the packages are used up.
     */
    private void refreshItems(List packageNames) {
        Iterator it = packageNames.iterator();

        while (true) {
            while (it.hasNext()) {
                String packageName = (String) it.next();
                selectPackage(packageName);
                Iterator as = getRecyclerPositionsForApp(recyclerView, packageName).iterator();

                while (as.hasNext()) {
                    int index = (Integer) as.next();
                    items2.remove(index);
                    items2.add(index, mainActivity.database.getAppItem(packageName,
                            GeneralUtils.getUrlPrefix(cacheInfo),
                            currentSnapshot));
                    recyclerView.getAdapter().notifyItemChanged(index);
                }
            }

            return;
        }
    }

    /**
     * Called from the executor by onPackagesLoaded; the row swaps themselves happen on the UI
     * thread.
     */
    private void refreshItemsOnUi(List packageNames) {
        mainActivity.runOnUiThread(() -> {
            AppListFragment.this.updateItems(packageNames);
        });
    }

    /**
     * Same per-package steps as refreshItems, reached through refreshItemsOnUi.
     */
    private void updateItems(List packageNames) {
        Iterator it = packageNames.iterator();

        while (true) {
            while (it.hasNext()) {
                String packageName = (String) it.next();
                selectPackage(packageName);
                Iterator as = getRecyclerPositionsForApp(recyclerView, packageName).iterator();

                while (as.hasNext()) {
                    int index = (Integer) as.next();
                    items2.remove(index);
                    items2.add(index, mainActivity.database.getAppItem(packageName,
                            GeneralUtils.getUrlPrefix(cacheInfo),
                            currentSnapshot));
                    recyclerView.getAdapter().notifyItemChanged(index);
                }
            }

            return;
        }
    }

    /**
     * Replaces every row with the result of a full load. items2 is cleared and refilled rather
     * than reassigned, so the list object the adapter was built with stays the one it reads. If
     * the view is already gone, the result is dropped and loading keeps the value the caller set.
     */
    private void setItems(List list) {
        if (getView() == null) {
            return;
        }

        items2.clear();
        items2.addAll(list);

        if (adapter == null) {
            adapter = new AppListAdapter(items2);
            setAdapter(adapter);
        } else {
            // Pooled view holders are discarded before all rows are rebound.
            recyclerView.getRecycledViewPool().clear();
            adapter.notifyDataSetChanged();
        }

        // Counts app rows only, so ads do not shift the next offset: 30 apps and 4 ads give
        // loadedCount 30.
        loadedCount = 0;
        for (ListItemBase row : items2) {
            if (row instanceof AppItem) loadedCount++;
        }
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

        // The clear entry's visibility follows the new row count.
        updateMenuItems();
    }

    /**
     * Posted to the UI thread by onPackagesLoaded. Positions are collected for every name, and
     * map.put keeps one entry per name, so a duplicate name is queried once. The fresh rows are
     * fetched in a single database call on this thread, then swapped in by a further UI task
     * before showItemsFor announces them. A name with no rows keeps an empty position list and
     * replaces nothing.
     */
    private void reloadItemsWithKeys(List<String> packageNames) {
        Map<String, List<Integer>> map = new HashMap();
        final Iterator it = packageNames.iterator();

        while (it.hasNext()) {
            final String packageName = (String) it.next();

            map.put(packageName, getRecyclerPositionsForApp(recyclerView, packageName));

            // Keeps selectedPackages free of duplicates.
            if (!selectedPackages.contains(packageName)) {
                selectedPackages.add(packageName);
            }
        }

        // The map is empty only when packageNames is.
        if (!map.isEmpty()) {
            Map items =
                    mainActivity.database.getAppsByPackageNames(new ArrayList<>(map.keySet()),
                            GeneralUtils.getUrlPrefix(cacheInfo),
                            currentSnapshot);

            final Map map3 = map;

            // items2 backs the adapter, so its rows are replaced on the UI thread.
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    final Iterator it3 = map3.keySet().iterator();
                    while (it3.hasNext()) {
                        final String packageName = (String) it3.next();
                        final ListItemBase item = (ListItemBase) items.get(packageName);
                        final Iterator it4 = ((List) map3.get(packageName)).iterator();
                        while (it4.hasNext()) {
                            int index = (Integer) it4.next();
                            items2.remove(index);
                            items2.add(index, item);
                        }
                    }
                    AppListFragment.this.showItemsFor(map3);
                }
            });
        }
    }

    /**
     * The order values 2 to 8 set where each entry sits. Only the clear entry that matches the
     * list type is added; ask4app depends on the store's categories setting and the developer
     * options entry on debugMode. updateMenuItems then shows or hides the clear entry against the
     * rows already loaded.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");
        optionsMenu = menu;

        if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOADS)) {
            //Delete all info
            menu.add(Menu.NONE, R.id.menu_item_clear_downloads, 2, R.string.delete_all_downloads);

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL)) {
            menu.add(Menu.NONE, R.id.menu_item_clear_install, 3, R.string.delete_all_wait_install);

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED)) {
            menu.add(Menu.NONE, R.id.menu_item_clear_failed, 4, R.string.delete_all_failed);
        }

        menu.add(Menu.NONE, R.id.menu_item_installed_apps, 5, R.string.installed_apps);

        if (dao.store.isCategoriesEnabled()) {
            menu.add(Menu.NONE, R.id.menu_item_ask4app, 6, R.string.ask4app);
        }

        menu.add(Menu.NONE, R.id.menu_item_settings, 7, R.string.settings);

        if (debugMode) {
            menu.add(Menu.NONE, R.id.menu_item_debug, 8, R.string.developer_options);
        }

        updateMenuItems();

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sets the paging bound, then attaches the endless scroll listener to the NestedScrollView
     * scroll_layout, passing it the RecyclerView's LinearLayoutManager, before starting the first
     * load.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.swipe_container).setEnabled(false);

        emptyView.setText(R.string.apps_not_found);

        if (listType.equals(BaseItemAdapter.ItemType.TYPE_TOP) ||
                listType.equals(BaseItemAdapter.ItemType.TYPE_NEW) ||
                listType.equals(BaseItemAdapter.ItemType.TYPE_SUGGEST)) {

            // packageNames must be non-null for these three types.
            totalCount = packageNames.size();

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_SUBCATEGORY)) {
            totalCount = mainActivity.database.countAppsByCategory(categoryId);
        }

        // Example: a category with 1000 apps gets totalCount 400.
        if (totalCount > 400) {
            totalCount = 400;
        }

        ItemDividerDecoration dividerItemDecoration =
                new ItemDividerDecoration(getResources()
                        .getDrawable(R.drawable.app_item_divider));

        recyclerView.addItemDecoration(dividerItemDecoration);

        NestedScrollView scrollLayout = view.findViewById(R.id.scroll_layout);
        scrollLayout
                .setOnScrollChangeListener(
                        new EndlessScrollListener((LinearLayoutManager)
                                recyclerView.getLayoutManager()) {

                            @Override
                            public final void onLoadMore() {

                                // Paging stops once loadedCount reaches totalCount: with
                                // totalCount 400 and loadedCount 390, one more page is requested
                                // and appended in full, so loadedCount can end above totalCount.
                                if (loadedCount < totalCount) {
                                    // Set before submitting so isLoading blocks a second request
                                    // until appendItems clears it on the UI thread.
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

        // Marks a load in progress before the first query so the scroll listener does not page
        // ahead of it.
        loading = true;
        refresh();
    }

    /**
     * No action; the list reloads in onSyncFinished instead.
     */
    @Override
    public final void onSyncProgress(int start, int count) {

    }

    @Override
    public final void onDataChanged() {

    }

    /**
     * Reloads only when the adapter already exists; while the view is gone or no adapter is set, a
     * finished sync changes nothing here.
     */
    @Override
    public final void onSyncFinished() {

        if (getView() == null) {
            return;
        }

        if (adapter != null) {
            loading = true;
            refresh();
        }
    }

    @Override
    public final void onProgressUpdated(int start, int count) {

    }

    @Override
    public final void loadData() {

    }

    /**
     * Passes the details to the superclass only.
     */
    @Override
    public final void onAppDetailsLoaded(LoginResult appInfo,
                                     boolean installed,
                                     AppDetails.AppSummary noAds) {
        super.onAppDetailsLoaded(appInfo, installed, noAds);
    }

    /**
     * selectPackage runs before the view checks, so the package is marked even while the view is
     * gone. Only holders currently bound are told to show the connecting state; positions with no
     * holder or another holder type are skipped.
     */
    @Override
    public final void onPackageStarted(String packageName) {
        selectPackage(packageName);

        if (getView() == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = getRecyclerPositionsForApp(recyclerView, packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);

            if (holder == null || !(holder instanceof AppItemViewHolder)) {
                continue;
            }

            ((AppItemViewHolder) holder).showConnectingState();
        }
    }

    /**
     * Unlike the other event handlers here, it does not call selectPackage; it forwards size and
     * progress to each bound app holder of the package.
     */
    @Override
    public final void onDownloadProgress(String packageName, long size, long progress) {

        if (getView() == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = getRecyclerPositionsForApp(recyclerView, packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);

            if (holder == null || !(holder instanceof AppItemViewHolder)) {
                continue;
            }

            ((AppItemViewHolder) holder).updateProgress(size, progress);
        }
    }

    /**
     * Same lookup as onPackageStarted, switching bound holders to the download-started state.
     */
    @Override
    public final void onDownloadStart(String packageName) {

        selectPackage(packageName);

        if (getView() == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = getRecyclerPositionsForApp(recyclerView, packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);

            if (holder == null || !(holder instanceof AppItemViewHolder)) {
                continue;
            }

            ((AppItemViewHolder) holder).showDownloadStartedState();
        }
    }

    /**
     * A failed download for a package not yet in the failed list is appended as the last row.
     * Otherwise the downloads list drops the package's rows on failure, and every other case
     * passes the key to each bound app holder.
     */
    @Override
    public final void onDownloadCompleted(DownloadKey key, boolean success) {

        selectPackage(key.packageName);

        if (getView() == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        List<Integer> positions =
                getRecyclerPositionsForApp(recyclerView, key.packageName);

        // Example: items2 holds 3 rows and the package has none of them, so the new row goes to
        // index 3 and notifyItemInserted(3) is sent.
        if (!success && listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED) &&
                positions.isEmpty()) {
            items2
                    .add(
                            mainActivity.database.getAppItem(key.packageName,
                                    GeneralUtils.getUrlPrefix(cacheInfo),
                                    currentSnapshot));

            adapter.notifyItemInserted(items2.size() - 1);

            showListOrEmptyView();
            return;
        }

        Iterator it = positions.iterator();

        while (true) {
            while (it.hasNext()) {
                int index = (Integer) it.next();

                if (!success && listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOADS)) {
                    items2.remove(index);
                    adapter.notifyItemRemoved(index);

                } else {

                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);

                    if (holder == null || !(holder instanceof AppItemViewHolder)) {
                        continue;
                    }

                    ((AppItemViewHolder) holder).onDownloadStarted(key);
                }
            }

            // The outer loop body runs once; the list or the empty view is chosen after all rows
            // are handled.
            showListOrEmptyView();
            return;
        }

    }

    /**
     * Passes the key to each bound app holder of the package; rows are neither removed nor
     * replaced.
     */
    @Override
    public final void onInstallFailed(DownloadKey key) {
        selectPackage(key.packageName);

        if (getView() == null) {
            return;
        }

        if (adapter == null) {
            return;
        }

        Iterator it = getRecyclerPositionsForApp(recyclerView, key.packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);

            if (holder == null || !(holder instanceof AppItemViewHolder)) {
                continue;
            }

            ((AppItemViewHolder) holder).onInstallFailed(key);
        }
    }

    /**
     * Same pattern as onInstallFailed, telling bound holders that the install has started.
     */
    @Override
    public final void onInstallStart(DownloadKey key) {

        selectPackage(key.packageName);

        if (getView() == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = getRecyclerPositionsForApp(recyclerView, key.packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);

            if (holder == null || !(holder instanceof AppItemViewHolder)) {
                continue;
            }

            ((AppItemViewHolder) holder).onInstallStart(key);
        }
    }

    /**
     * && binds tighter than ||, so a row is appended only when the package has no rows and either
     * a failure reaches the failed list or a success reaches the wait-install list. Otherwise the
     * downloads list drops the package's rows whatever success is, and other lists swap each row
     * for a fresh database item.
     */
    @Override
    public final void onAppStateChanged(DownloadKey key, boolean success) {

        selectPackage(key.packageName);

        if (getView() == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        List<Integer> positions =
                getRecyclerPositionsForApp(recyclerView, key.packageName);

        if (positions.isEmpty() &&
                (!success && listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED) ||
                        success && listType.equals(BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL))) {

            items2
                    .add(mainActivity.database.getAppItem(key.packageName,
                            GeneralUtils.getUrlPrefix(cacheInfo),
                            currentSnapshot));

            adapter.notifyItemInserted(items2.size() - 1);

            showListOrEmptyView();
            return;
        }

        Iterator it_2 = positions.iterator();
        while (it_2.hasNext()) {
            int index = ((Integer) it_2.next()).intValue();

            if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOADS)) {
                items2.remove(index);
                adapter.notifyItemRemoved(index);

            } else {

                items2.remove(index);
                items2
                        .add(index,
                                mainActivity.database.getAppItem(key.packageName,
                                        GeneralUtils.getUrlPrefix(cacheInfo),
                                        currentSnapshot));

                adapter.notifyItemChanged(index);
            }
        }

        showListOrEmptyView();
    }

    @Override
    public final void onPackagesRemoved(List<String> packageNames) {
        selectPackages(packageNames);

        // Rows are re-fetched on the UI thread only once the view and adapter exist, while
        // selectPackages runs in every case.
        if (getView() != null && adapter != null) {
            mainActivity.runOnUiThread(() -> {
                AppListFragment.this.loadInstalledItems(packageNames);
            });
        }
    }

    @Override
    public final void onDownloadRemoved(String packageName) {
        selectPackage(packageName);

        if (getView() == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = getRecyclerPositionsForApp(recyclerView, packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            // the holder is looked up, but not used
            recyclerView.findViewHolderForAdapterPosition(index);
        }
    }

    /**
     * Handing the result to handleUpdates on the executor keeps the merging off the UI thread;
     * handleUpdates then posts refreshItems back.
     */
    @Override
    public final void onTaskCompleted(GetUpdates.UpdateResult updates) {

        if (getView() == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        executor.submit(() -> {
            AppListFragment.this.handleUpdates(updates);
        });
    }

    /**
     * refresh resets loadedCount and reloads the whole list from its first row.
     */
    @Override
    public final void onAppStateChanged(GopResult result,
                                  boolean skipped) {

        // hasChanges runs before the superclass handles the result. The list is reloaded only for
        // a result that was not skipped and brought new apps.
        boolean gotNewApps = hasChanges(result.appInfo.packages);
        super.onAppStateChanged(result, skipped);

        if (!skipped) {
            if (getView() == null) {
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

    /**
     * selectPackage marks the result's app before the view checks.
     */
    @Override
    public final void onTaskCompleted(AppInfoResult result) {

        selectPackage(result.app.packageName);

        if (getView() == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = getRecyclerPositionsForApp(recyclerView, result.app.packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            // the holder is looked up, but not used
            recyclerView.findViewHolderForAdapterPosition(index);
        }
    }

    /**
     * The failed, wait-install and downloads lists drop the package's rows; any other list swaps
     * each row for a fresh database item. The list or the empty view is chosen afterwards.
     */
    @Override
    public final void onPackageError(String packageName) {
        selectPackage(packageName);

        if (getView() == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = getRecyclerPositionsForApp(recyclerView, packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();

            if (!listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED) &&
                    !listType.equals(BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL) &&
                    !listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOADS)) {

                items2.remove(index);
                items2.add(index,
                        mainActivity.database.getAppItem(packageName,
                                GeneralUtils.getUrlPrefix(cacheInfo),
                                currentSnapshot));

                adapter.notifyItemChanged(index);

            } else {
                items2.remove(index);
                adapter.notifyItemRemoved(index);
            }
        }

        showListOrEmptyView();
    }

    public final void onPackageFailed(String packageName) {

        selectPackage(packageName);

        if (getView() == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED)) {

            List<Integer> positions =
                    getRecyclerPositionsForApp(recyclerView, packageName);

            if (!positions.isEmpty()) {
                Iterator it = positions.iterator();

                while (it.hasNext()) {
                    int index = (Integer) it.next();
                    items2.remove(index);
                    adapter.notifyItemRemoved(index);
                }
            }
        }
    }

    /**
     * Swaps every row of the package for a fresh item read through the inherited database field,
     * in any list type.
     */
    @Override
    public final void onInstallCompleted(String packageName) {

        selectPackage(packageName);

        if (getView() == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        Iterator it = getRecyclerPositionsForApp(recyclerView, packageName).iterator();

        while (it.hasNext()) {
            int index = (Integer) it.next();
            items2.remove(index);
            items2.add(index,
                    database.getAppItem(packageName,
                            GeneralUtils.getUrlPrefix(cacheInfo),
                            currentSnapshot));

            adapter.notifyItemChanged(index);
        }

    }

    /**
     * The append at the end is reached only when success is false, the list is the failed list and
     * the package has no rows; every other case walks the existing rows. On failure the downloads
     * list drops rows and other lists swap them for fresh items; on success bound holders show the
     * pending state.
     */
    @Override
    public final void onPackageStatusChanged(String packageName, boolean success) {

        selectPackage(packageName);

        if (getView() == null) {
            return;

        } else if (adapter == null) {
            return;
        }

        List<Integer> positions =
                getRecyclerPositionsForApp(recyclerView, packageName);

        if (success || !listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED) ||
                !positions.isEmpty()) {

            Iterator i = positions.iterator();

            while (i.hasNext()) {
                int position = (Integer) i.next();

                if (!success) {

                    if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOADS)) {

                        items2.remove(position);
                        adapter.notifyItemRemoved(position);

                    } else {

                        items2.remove(position);
                        items2.add(position,
                                mainActivity.database.getAppItem(packageName,
                                        GeneralUtils.getUrlPrefix(cacheInfo),
                                        currentSnapshot));

                        adapter.notifyItemChanged(position);
                    }

                } else {

                    RecyclerView.ViewHolder vH =
                            recyclerView.findViewHolderForAdapterPosition(position);

                    if (vH == null || !(vH instanceof AppItemViewHolder)) {
                        continue;
                    }

                    ((AppItemViewHolder) vH).showPendingState();
                }
            }

            showListOrEmptyView();
            return;
        }

        // Example: with 5 rows, the new failed row goes to index 5.
        items2
                .add(mainActivity.database.getAppItem(packageName,
                        GeneralUtils.getUrlPrefix(cacheInfo),
                        currentSnapshot));
        adapter.notifyItemInserted(items2.size() - 1);

        showListOrEmptyView();
    }

    /**
     * Only posts to the UI thread, through refreshItemsOnUi, and only when the view, the adapter
     * and at least one name exist.
     */
    @Override
    public final void onPackagesLoaded(List<String> packageNames) {
        if (getView() != null && adapter != null && packageNames.size() > 0) {
            executor.submit(() -> {
                AppListFragment.this.refreshItemsOnUi(packageNames);
            });
        }
    }

    @Override
    public final void onPackagesLoaded(List<String> packageNames, boolean forUi) {
        // setAppBarTitle is posted on every call, before the checks below, even when the
        // package list is empty.
        mainActivity.runOnUiThread(new Runnable() {

            public void run() {
                AppListFragment.this.setAppBarTitle();
            }
        });

        // Rows are reloaded only when the view, the adapter and at least one row exist. Otherwise
        // the change goes to selectPackages. An empty package list with rows present
        // returns without doing either.
        if (getView() != null && adapter != null && items2.size() != 0) {

            if (packageNames.size() == 0) {
                return;
            }

            mainActivity.runOnUiThread(() -> {
                AppListFragment.this.reloadItemsWithKeys(packageNames);
            });
            return;
        }

        selectPackages(packageNames);
    }

    /**
     * Entries for clearing another list type are consumed with true and do nothing. When the
     * matching list is empty, a clear entry only re-runs updateMenuItems to hide itself.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Unlike the other entries, this case breaks out of the switch and still reaches
            // super.onOptionsItemSelected.
            case R.id.menu_item_debug:
                GeneralUtils.openDeveloperOptions(getActivity());
                break;

            case R.id.menu_item_ask4app:
                GeneralUtils.startAsk4AppActivity(getActivity());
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
                    mainActivity.clearWaitInstall();
                } else {
                    updateMenuItems();
                }

                return true;

            case R.id.menu_item_clear_failed:

                if (!listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED)) {
                    return true;
                }

                if (items2.size() > 0) {
                    mainActivity.clearFailedDownloads();
                } else {
                    updateMenuItems();
                }

                return true;

            case R.id.menu_item_installed_apps:
                mainActivity.navigator.showInstalledApps();
                return true;

            case R.id.menu_item_settings:
                GeneralUtils.openSettings(getActivity());
                return true;

            // Items not handled here go to the superclass.
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Package-private. Each visibility is set only when it differs, and the progress bar is left
     * untouched.
     */
    void showListOrEmptyView() {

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

    /**
     * Acts only for the wait-install list with a view and an adapter present. Rows are cleared and
     * the empty view is shown, and updateMenuItems then hides the clear entry because items2 is
     * empty; loadedCount is not reset.
     */
    public final void clearWaitInstallItems() {
        if (getView() == null) {
            return;

        } else if (recyclerView.getAdapter() == null) {
            return;

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL)) {

            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            items2.clear();

            recyclerView.getAdapter().notifyDataSetChanged();

            updateMenuItems();
        }
    }

    /**
     * Same steps as clearWaitInstallItems, for the failed list.
     */
    public final void clearFailedItems() {
        if (getView() == null) {
            return;

        } else if (recyclerView.getAdapter() == null) {
            return;

        } else if (listType.equals(BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED)) {

            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            items2.clear();

            recyclerView.getAdapter().notifyDataSetChanged();

            updateMenuItems();
        }
    }

    /**
     * Falls back to the fragment_more string when no title was passed to newInstance.
     */
    @Override
    public final String getTitle(Context context) {
        if (title != null) {
            return title;
        }

        return context.getString(R.string.fragment_more);
    }

    /**
     * Returns the same string as the title fallback, whatever the title.
     */
    @Override
    public final String getSubtitle(Context context) {
        return context.getString(R.string.fragment_more);
    }

    @Override
    public final void onSyncStarted() {

    }

    @Override
    public final void onSyncCancelled() {

    }
}
