/*
 * Shows the store's home list. loadData runs loadEntries on the executor, which gathers the system
 * message, top apps, most downloaded, most rated and most liked sections, with ads slotted in. It
 * then swaps them into items on the UI thread, where showList builds or notifies the adapter. Most
 * download, install and package callbacks share one pattern: call selectPackage, stop if there is
 * no view or adapter, and find the rows showing the package with getRecyclerPositionsForApp. They
 * then either update the visible view holder in place, or replace the stored item with a fresh
 * database lookup and notify that row. Background work here never touches items directly; it posts
 * its results through runOnUiThread.
 */
package com.callelio.nativstore.fragments2;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.callelio.nativstore.fragments.SwipeListFragment;
import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.model.AppDetails;
import com.callelio.nativstore.item.CategoryItem;
import com.callelio.nativstore.item.LinkItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.item.TopAppsItem;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.callelio.nativstore.threads.state.GopResult;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.ImageUtils;
import com.callelio.nativstore.util.UpdateSections;
import com.callelio.nativstore.appitem.AppItemViewHolder;
import com.callelio.nativstore.views.ItemDividerDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeFragment extends SwipeListFragment {
    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * getColumnCount must not return 0, because position divides by total. With 3 columns, total
     * is 3, selectedIndex is 6 and position is 6 / 3 = 2, so for any nonzero count position comes
     * out as 2.
     */
    public static HomeFragment newInstance(Bundle args, MainActivity activity) {
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        fragment.attachActivity(activity);
        int count = ImageUtils.getColumnCount();
        fragment.total = count;
        fragment.selectedIndex = count * 2;
        fragment.position = fragment.selectedIndex / fragment.total;
        return fragment;
    }

    /**
     * Removing and then inserting at the same index keeps the list size and every other row's
     * index, so notifying row i alone is enough. i must lie within 0..size-1 or remove throws.
     */
    private void replaceItem(int i, ListItemBase item) {
        this.items.remove(i);
        this.items.add(i, item);
        this.adapter.notifyItemChanged(i);
    }

    /**
     * Each package's list holds adapter positions, so a position listed under two packages is
     * notified twice. Once the view is gone nothing is notified, though the items may already have
     * been replaced by the caller.
     */
    private void notifyItemsChanged(Map<String, List<Integer>> positions) {
        if (getView() == null) return;
        Iterator<List<Integer>> iterator = positions.values().iterator();
        while (iterator.hasNext()) {
            Iterator<Integer> positionsIterator = iterator.next().iterator();
            while (positionsIterator.hasNext()) {
                int adapterPosition = positionsIterator.next();
                adapter.notifyItemChanged(adapterPosition);
            }
        }
    }

    private void setAppBarTitle() {
        if (getView() == null) return;
        this.mainActivity.setTitle(getString(R.string.app_name));
    }

    /**
     * Runs on the executor, started by loadData. It builds the sections in display order into a
     * list of its own: system message, top apps, most downloaded, most rated, then most liked. The
     * shown items are swapped for them, with showList, on the UI thread.
     */
    private void loadEntries() {

        // Built apart from items so the shown list stays untouched while the executor works. An
        // empty result still clears the screen when it is swapped in.
        final List<ListItemBase> entries = new ArrayList<>();

        final List<AppDetails.Attachment> broadcastMessages = SettingsManager.getSystemMessages();
        if (!broadcastMessages.isEmpty()) {
            entries.add(
                    new CategoryItem(this.getString(R.string.system_msgs),
                            BaseItemAdapter.ItemType.TYPE_SYSTEM_MESSAGES, true));
            // Only the last message in the list is shown beneath the header.
            final AppDetails.Attachment last = broadcastMessages.get(broadcastMessages.size() - 1);
            final LinkItem item = new LinkItem(last.name, last.url);
            item.url = last.mimeType;
            entries.add(item);
        }

        if (this.dao.store.isEnabled()) {
            String tops = PreferenceManager.getDefaultSharedPreferences(mainActivity).getString("top", "");
            List<String> packageNames = Arrays.asList(tops.split(","));
            if (!packageNames.isEmpty()) {
                // count is the smaller of 18 and the number of names. 25 names give count 18 and
                // enabled true, since 25 > 18; 10 names give count 10 and enabled false.
                int count = 18;
                if (count > packageNames.size()) count = packageNames.size();
                // Only the first count names are looked up, while the full number of names is
                // still passed to TopAppsItem.
                List<ListItemBase> apps = database.getAppsByPackagesBasic(packageNames.subList(0, count),
                        GeneralUtils.getUrlPrefix(cacheInfo), count);
                // The top apps item and the ad after it are added only when at least one app was
                // found for those names.
                if (apps.size() > 0) {
                    TopAppsItem topAppsItem = new TopAppsItem(this.mainActivity,
                            getString(R.string.top_apps_title), count, apps, packageNames.size());
                    topAppsItem.spanIndex = 10;
                    topAppsItem.enabled = packageNames.size() > count;
                    entries.add(topAppsItem);
                    ListItemBase randomAd = this.database.getRandomAd(UpdateSections.Section.AFTER_TOP);
                    if(randomAd != null) entries.add(randomAd);
                }
            }
        }

        final List<ListItemBase> popularApps = database.getMostDownloadedApps(
                GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot);
        if (!popularApps.isEmpty()) {
            entries.add(new CategoryItem(this.getString(R.string.popular_apps_title),
                    BaseItemAdapter.ItemType.TYPE_MOST_DOWNLOADED, true));

            // add(3, ...) needs at least 3 items. With exactly 3 the ad goes at the end; with 5 it
            // becomes the fourth entry. The list returned by the database must allow insertion.
            if(popularApps.size() >= 3) {
                ListItemBase randomAd = this.database.getRandomAd(UpdateSections.Section.MOST_POP3);
                if(randomAd != null) popularApps.add(3, randomAd);
            }
            entries.addAll(popularApps);
        }


        if (this.dao.store.isEnabled()) {
            final String ratedRequestParams = GeneralUtils.getUrlPrefix(cacheInfo);
            new SettingsManager(this.database);
            final List<ListItemBase> topRatedApps = this.database.getTopRatedApps(
                    ratedRequestParams, SettingsManager.getPlayLoginSettings());

            if (!topRatedApps.isEmpty()) {
                entries.add(new CategoryItem(this.getString(R.string.most_rated_apps_title),
                        BaseItemAdapter.ItemType.TYPE_MOST_RATED, true));


                // The same rule with index 4: at least 4 rated apps are needed, and the ad becomes
                // the fifth entry, after the first four.
                if(topRatedApps.size() >= 4) {
                    ListItemBase randomAd = this.database.getRandomAd(UpdateSections.Section.MOST_RATED4);
                    if(randomAd != null) topRatedApps.add(4, randomAd);
                }
                entries.addAll(topRatedApps);
            }

            final String likedRequestParams = GeneralUtils.getUrlPrefix(cacheInfo);
            new SettingsManager(this.database);
            final List<ListItemBase> highRatedApps = this.database.getPopularApps(
                    likedRequestParams, SettingsManager.getPlayLoginSettings());

            if (!highRatedApps.isEmpty()) {

                entries.add(new CategoryItem(this.getString(R.string.most_liked_apps_title),
                        BaseItemAdapter.ItemType.TYPE_HIGH_RATED, true));

                // Unlike the other sections, this ad needs no minimum count and always leads the
                // section, directly after its header.
                ListItemBase randomAd = this.database.getRandomAd(UpdateSections.Section.MOST_LIKED);
                if(randomAd != null) highRatedApps.add(0, randomAd);
                entries.addAll(highRatedApps);
            }
        }

        // If the view is gone by the time this runs, items are still replaced but showList returns
        // before touching any widget.
        this.mainActivity.runOnUiThread(() -> {
            this.items.clear();
            this.items.addAll(entries);
            showList();
        });
    }

    /**
     * The first call builds the adapter over items and attaches it; later calls, such as after a
     * reload, redraw every row with notifyDataSetChanged. The progress bar is hidden only when a
     * view exists.
     */
    private void showList() {
        if (getView() == null) return;
        if (this.adapter == null) {
            this.adapter = new AppListAdapter(this.items);
            setAdapter(this.adapter);
        } else {
            this.adapter.notifyDataSetChanged();
        }
        this.progressBar.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the executor, from onTaskCompleted. The three arrays are joined in order: Play
     * updates, updates, then removals. A package listed in two arrays appears twice and is
     * refreshed twice. Nothing is posted when all three are empty, and the arrays must be non-null
     * because their lengths are read.
     */
    private void handleUpdates(GetUpdates.UpdateResult updateResult) {
        List<String> packages = new ArrayList<>();
        if (updateResult.gpUpdatePackages.length > 0) {
            packages.addAll(Arrays.asList(updateResult.gpUpdatePackages));
        }
        if (updateResult.updatedPackages.length > 0) {
            packages.addAll(Arrays.asList(updateResult.updatedPackages));
        }
        if (updateResult.removedPackages.length > 0) {
            packages.addAll(Arrays.asList(updateResult.removedPackages));
        }
        if (packages.size() > 0) {
            this.mainActivity.runOnUiThread(() -> refreshItems(packages));
        }
    }

    /**
     * Runs on the UI thread, so the rows found are still the ones replaced. Each package maps to
     * the rows that currently show it. Removed packages are added to selectedPackages at most
     * once. Replacement items come from a single batch lookup; the rows are replaced and notified
     * on the UI thread.
     */
    private void refreshIfChanged(List<String> packages, boolean removed) {
        if (packages.isEmpty()) return;
        Map<String, List<Integer>> changedPositions = new HashMap<>();
        for (String packageName : packages) {
            changedPositions.put(packageName, getRecyclerPositionsForApp(recyclerView, packageName));
            if (removed && !selectedPackages.contains(packageName))
                selectedPackages.add(packageName);
        }
        // A package with no rows still gets an entry with an empty list, so this holds whenever
        // packages was non-empty, and such packages are still looked up.
        if (!changedPositions.isEmpty()) {
            Set<String> changedKeys = changedPositions.keySet();
            Map<String, ListItemBase> changed = this.database.getAppsByPackageNames(new ArrayList<>(changedKeys),
                    GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot);

            // This already runs on the UI thread, so runOnUiThread executes the block at once, and
            // the positions found above still match items when they are replaced.
            mainActivity.runOnUiThread(() -> {
                for (String key : changedKeys) {
                    ListItemBase item = changed.get(key);
                    List<Integer> indexes = changedPositions.get(key);
                    for (Integer index : indexes) {
                        // The cast selects remove(int index) rather than remove(Object), which
                        // would search for an equal Integer element instead.
                        items.remove((int) index);
                        items.add(index, item);
                    }
                }
                notifyItemsChanged(changedPositions);
            });
        }
    }

    /**
     * Runs on the UI thread, so the rows found are still the ones replaced. Every row gets its own
     * database lookup and replacement, so rows change one at a time.
     */
    private void updateItems(List<String> packages) {
        for (String packageName : packages) {
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
            for(Integer index : positions) {
                // Looked up once per row, so a package shown in two rows is fetched twice.
                ListItemBase item = this.database.getAppItem(packageName,
                        GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot);
                // index and item are fixed per iteration, so each posted call replaces its own
                // row.
                mainActivity.runOnUiThread(() -> replaceItem(index, item));
            }
        }
    }

    /**
     * Posted by handleUpdates, so it runs on the UI thread. For every package, selectPackage runs
     * first; then each row showing it is replaced by a fresh lookup and notified one by one. The
     * single view check at the start covers the whole batch.
     */
    private void refreshItems(List<String> packages) {
        if (getView() == null) return;
        for (String packageName : packages) {
            selectPackage(packageName);
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
            for(Integer index : positions) {
                this.items.remove((int) index);
                this.items.add(index, this.database.getAppItem(packageName,
                        GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
                this.adapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * Called on the executor by onPackagesLoaded. The hop only moves the work to the UI thread,
     * where reloadItems does both the lookups and the row changes.
     */
    private void scheduleRefresh(List<String> packages) {
        this.mainActivity.runOnUiThread(() -> reloadItems(packages));
    }

    /**
     * Same steps as refreshItems: selectPackage, then replace and notify each row of each package.
     * It is reached through scheduleRefresh rather than handleUpdates.
     */
    private void reloadItems(List<String> packages) {
        if (getView() == null) return;
        for (String packageName : packages) {
            selectPackage(packageName);
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
            for(Integer index : positions) {
                this.items.remove((int) index);
                this.items.add(index, this.database.getAppItem(packageName,
                        GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
                this.adapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public final void onSyncFinished() {
        // Home is always a tab: the tabs follow the synced settings (Categories, New).
        if (getParentFragment() instanceof TabsFragment) ((TabsFragment) getParentFragment()).refreshTabs();
        // A finished catalog sync reloads the sections, but only after the first adapter exists.
        // Before that, the load started in onViewCreated covers it.
        if (getView() == null) return;
        if (this.adapter != null) {
            loadData();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onPackagesLoaded(List<String> packages) {
        if (getView() == null) return;
        if (this.adapter == null) return;
        if (packages.isEmpty()) return;
        // The view and adapter checks above must pass first; scheduleRefresh then brings the work
        // back to the UI thread.
        executor.submit(() -> scheduleRefresh(packages));
    }

    @Override
    public final void onPackagesLoaded(List<String> packages, boolean removed) {
        this.mainActivity.runOnUiThread(this::setAppBarTitle);
        // While the list is on screen, removals are recorded in selectedPackages inside
        // refreshIfChanged, so selectPackages is only called on the path below, when there is no
        // populated list.
        if (getView() != null && this.adapter != null && this.items.size() != 0) {
            if (packages.isEmpty()) return;
            mainActivity.runOnUiThread(() -> refreshIfChanged(packages, removed));
            return;
        }
        // Here the view, adapter or rows are missing. Removals are still applied, while other
        // changes only update the title posted above.
        if (removed) this.selectPackages(packages);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Order values 2 to 5 fix the placement. Installed apps and settings always appear;
        // ask4app appears only with the store enabled, and the developer entry only in debugMode.
        menu.add(Menu.NONE, R.id.menu_item_installed_apps, 2, R.string.installed_apps);
        if (this.dao.store.isEnabled()) {
            menu.add(Menu.NONE, R.id.menu_item_ask4app, 3, R.string.ask4app);
        }

        menu.add(Menu.NONE, R.id.menu_item_settings, 4, R.string.settings);
        if (debugMode) {
            menu.add(Menu.NONE, R.id.menu_item_debug, 5, R.string.developer_options);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Every handled entry returns true except the debug one, which opens developer options and
        // then falls through to super.onOptionsItemSelected for its result.
        if (itemId == R.id.menu_item_installed_apps) {
            this.mainActivity.navigator.showInstalledApps();
            return true;
        } else if (itemId == R.id.menu_item_settings) {
            GeneralUtils.openSettings(this.getActivity());
            return true;
        } else if (itemId == R.id.menu_item_debug) {
            GeneralUtils.openDeveloperOptions(getActivity());
        } else if (itemId == R.id.menu_item_ask4app) {
            GeneralUtils.startAsk4AppActivity(getActivity());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final String getTitle(Context context) {
        return context.getString(R.string.fragment_home);
    }

    @Override
    public final String getSubtitle(Context context) {
        return context.getString(R.string.fragment_home);
    }

    @Override
    public final void onPackageStarted(String packageName) {
        // selectPackage runs before the view checks, so it happens even with no screen. Only rows
        // currently laid out have a view holder; off-screen rows return null, are skipped, and
        // keep their stored item.
        selectPackage(packageName);
        if (getView() == null) return;
        if (this.adapter == null) return;
        List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
        for(Integer index : positions) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
            if (holder instanceof AppItemViewHolder) {
                ((AppItemViewHolder) holder).showConnectingState();
            }
        }
    }

    @Override
    public final void onDownloadCompleted(DownloadKey record, boolean failed) {
        selectPackage(record.packageName);
        if (getView() == null) return;
        if (this.adapter == null) return;
        List<Integer> positions = getRecyclerPositionsForApp(recyclerView, record.packageName);
        for(Integer index : positions) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
            // The ended download's own status: Install once downloaded, Retry after a failure.
            if (holder instanceof AppItemViewHolder) ((AppItemViewHolder) holder).onDownloadStarted(record);
        }

    }

    @Override
    public final void onInstallStart(DownloadKey record) {
        selectPackage(record.packageName);
        if (getView() == null) return;
        if (this.adapter == null) return;
        List<Integer> positions = getRecyclerPositionsForApp(recyclerView, record.packageName);
        for(Integer index : positions) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
            if (holder instanceof AppItemViewHolder) ((AppItemViewHolder) holder).onInstallStart(record);
        }
    }

    @Override
    public final void onAppStateChanged(DownloadKey record, boolean failed) {
        // Unlike the holder-only callbacks, this replaces the stored items, so the new state also
        // shows on rows that are off screen or bound again later.
        selectPackage(record.packageName);
        if (getView() == null) return;
        if (this.adapter == null) return;
        List<Integer> positions = getRecyclerPositionsForApp(recyclerView, record.packageName);
        for(Integer index : positions) {
            this.items.remove((int) index);
            this.items.add(index, this.database.getAppItem(record.packageName,
                    GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
            this.adapter.notifyItemChanged(index);
        }
    }

    @Override
    public final void onInstallFailed(DownloadKey record) {
        selectPackage(record.packageName);
        if (getView() == null) return;
        if (this.adapter == null) return;
        List<Integer> positions = getRecyclerPositionsForApp(recyclerView, record.packageName);
        for(Integer index : positions) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
            if (holder instanceof AppItemViewHolder) ((AppItemViewHolder) holder).onInstallFailed(record);
        }
    }

    @Override
    public final void onPackageError(String packageName) {
        selectPackage(packageName);
        if (getView() == null) return;
        if (this.adapter == null) return;
        List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
        for(Integer index : positions) {
            recyclerView.findViewHolderForAdapterPosition(index);
        }
    }

    @Override
    public final void onDownloadStart(String packageName) {
        selectPackage(packageName);
        if (getView() == null) return;
        if (this.adapter == null) return;
        List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
        for(Integer index : positions) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
            if (holder instanceof AppItemViewHolder) ((AppItemViewHolder) holder).showDownloadStartedState();
        }

    }

    @Override
    public final void onDownloadProgress(String packageName, long max, long progress) {
        // Unlike its neighbours, this does not call selectPackage. Progress reaches only the rows
        // on screen, through updateProgress on their holders.
        if (getView() == null) return;
        if (this.adapter == null) return;
        List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
        for(Integer index : positions) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
            if (holder instanceof AppItemViewHolder) ((AppItemViewHolder) holder).updateProgress(max, progress);
        }

    }

    @Override
    public final void onTaskCompleted(AppInfoResult result) {
        selectPackage(result.app.packageName);
        if (getView() == null) return;
        if (this.adapter == null) return;
        List<Integer> positions = getRecyclerPositionsForApp(recyclerView, result.app.packageName);
        for(Integer index : positions) {
            recyclerView.findViewHolderForAdapterPosition(index);
        }

    }

    @Override
    public final void onDownloadRemoved(String packageName) {
        selectPackage(packageName);
        if (getView() == null) return;
        if (this.adapter == null) return;
        List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
        for(Integer index : positions) {
            this.items.remove((int) index);
            this.items.add(index, this.database.getAppItem(packageName,
                    GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
            this.adapter.notifyItemChanged(index);
        }

    }

    @Override
    public final void onAppDetailsLoaded(LoginResult info, boolean selected,
                                     AppDetails.AppSummary app) {
        super.onAppDetailsLoaded(info, selected, app);
        if (getView() == null) return;
        if (this.adapter == null) return;
    }

    @Override
    public final void onTaskCompleted(GetUpdates.UpdateResult result) {
        if (getView() == null) return;
        if (this.adapter == null) return;
        // handleUpdates runs on the executor, then posts refreshItems to the UI thread if any
        // package is listed.
        executor.submit(() ->  handleUpdates(result));
    }

    @Override
    public final void onPackageStatusChanged(String packageName, boolean empty) {
        // When empty is true, only visible holders show the pending state and the stored items
        // stay as they were. Otherwise every row of the package is replaced from the database and
        // notified.
        selectPackage(packageName);
        if (getView() == null) return;
        if (this.adapter == null) return;
        List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
        for(Integer index : positions) {
            if (!empty) {
                this.items.remove((int) index);
                this.items.add(index, this.database.getAppItem(packageName,
                        GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
                this.adapter.notifyItemChanged(index);
            } else {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
                if (holder instanceof AppItemViewHolder) ((AppItemViewHolder) holder).showPendingState();
            }
        }
    }

    @Override
    public final void onAppStateChanged(GopResult result, boolean historical) {
        // Evaluated before super.onAppStateChanged, so the check sees state from before the base class
        // handles this result. Historical results never reload the list.
        boolean hasChanges = this.hasChanges(
                result.appInfo.packages
        );
        super.onAppStateChanged(result, historical);
        if (historical) return;
        if (getView() == null) return;
        if (this.adapter == null) return;
        if (!hasChanges) return;
        // Rebuilds every section through loadEntries instead of patching single rows.
        loadData();
    }

    @Override
    public final void onPackagesRemoved(List<String> packages) {
        // Removal is applied before the view checks, so it happens even with no view. Row updates
        // then run on the UI thread.
        this.selectPackages(packages);
        if (getView() == null) return;
        if (this.adapter == null) return;
        mainActivity.runOnUiThread(() -> updateItems(packages));
    }

    @Override
    public final void onInstallCompleted(String packageName) {
        selectPackage(packageName);
        if (getView() == null) return;
        if (this.adapter == null) return;
        List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
        for(Integer index : positions) {
            this.items.remove((int) index);
            this.items.add(index, this.database.getAppItem(packageName,
                    GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
            this.adapter.notifyItemChanged(index);
        }
    }

    @Override
    public final void onSyncProgress(int start, int count) {
    }

    @Override
    public final void onProgressUpdated(int start, int count) {
        if (getView() == null) return;
        if (this.adapter == null) return;
    }

    @Override
    public final void loadData() {
        // Each call queues its own loadEntries. If two runs overlap, whichever posts its swap last
        // decides what items hold.
        executor.submit(this::loadEntries);
    }

    @Override
    public final void onDataChanged() {
    }

    @Override
    public final void onSyncStarted() {
        if (getView() == null) return;
        if (this.adapter == null) return;
    }

    @Override
    public final void onSyncCancelled() {
        if (getView() == null) return;
        if (this.adapter == null) return;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Pull-to-refresh is turned off; reloads come from loadData calls instead.
        this.refreshLayout.setEnabled(false);
        ItemDividerDecoration decor = new ItemDividerDecoration(
                this.getResources().getDrawable(R.drawable.app_item_divider));
        this.recyclerView.addItemDecoration(decor);
        // initialized lives on the activity, so setCurrentFragment runs for the first such view
        // only, not on later view creations.
        if (!this.mainActivity.initialized) {
            this.mainActivity.setCurrentFragment(this, false, false);
            this.mainActivity.initialized = true;
        }
    }

    @Override
    public final void onDestroyView() {
        // Cleared before super so callbacks arriving after the view is gone stop at their adapter
        // checks, and the next showList builds a new adapter for the new RecyclerView.
        this.adapter = null;
        super.onDestroyView();
    }
}
