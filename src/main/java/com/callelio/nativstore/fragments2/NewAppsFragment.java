/*
 * Shows a list of apps whose package names come from the comma-separated "new" entry in the
 * default shared preferences, with section items from the database inserted at fixed places.
 * Loading runs on the inherited executor: loadNewApps reads the preferences and the database,
 * builds the list, and posts showApps to the UI thread, which refills the shared items list. The
 * adapter is created on the first non-empty load. Event callbacks for downloads, installs, updates
 * and syncs find a package's rows with getRecyclerPositionsForApp. They then either put a fresh
 * database item into items and notify the adapter, or call methods on the visible view holder.
 */
package com.callelio.nativstore.fragments2;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.list.AppListAdapter;
import com.callelio.nativstore.fragments.SwipeListFragment;
import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.model.AppDetails.AppSummary;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.callelio.nativstore.threads.state.GopResult;
import com.callelio.nativstore.appitem.AppItemViewHolder;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.views.ItemDividerDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.callelio.nativstore.util.UpdateSections.Section.NEW_APPS2;
import static com.callelio.nativstore.util.UpdateSections.Section.NEW_APPS3;
import static com.callelio.nativstore.util.UpdateSections.Section.NEW_APPS5;
import static com.callelio.nativstore.util.UpdateSections.Section.NEW_APPS7;

/**
 * The fragment listing the newly added apps
 */
public class NewAppsFragment extends SwipeListFragment {

    private static final String TAG = NewAppsFragment.class.getSimpleName();

    /**
     * These views are bound in onViewCreated and are null before that, so the methods that use
     * them check getView() first.
     */
    protected SwipeRefreshLayout swipeRefresh;
    protected ProgressBar progressBar3;
    protected TextView emptyMessage;


    /**
     * Sets the arguments and calls attachActivity before returning, so both are done before the
     * fragment is shown.
     */
    public static NewAppsFragment newInstance(Bundle args, MainActivity activity) {
        NewAppsFragment fragment = new NewAppsFragment();
        fragment.setArguments(args);
        fragment.attachActivity(activity);
        return fragment;
    }

    /**
     * Doing remove then add at the same index keeps the list size and every other row's position
     * unchanged, so only this row is notified. The position must be below items.size(), or remove
     * throws.
     */
    private void replaceAppAt(final int position, final ListItemBase item) {
        items.remove(position);
        items.add(position, item);
        adapter.notifyItemChanged(position);
    }

    /**
     * The caller has already replaced the items, so this only sends change notifications. A
     * position listed under two packages is notified twice. If items is empty, the empty message
     * is shown instead, and the progress bar is hidden either way.
     */
    private void showLoadedApps(Map<String, List<Integer>> loadedApps) {
        if (getView() == null)
            return;
        if(!items.isEmpty())
            for (List<Integer> positions : loadedApps.values()) {
                for (int position : positions) {
                    adapter.notifyItemChanged(position);
                }
            }
        else {
            recyclerView.setVisibility(View.GONE);
            emptyMessage.setText(R.string.apps_not_found);
            emptyMessage.setVisibility(View.VISIBLE);
        }
        progressBar3.setVisibility(View.GONE);
    }

    // *** UI UPDATES ***
    private void resetPage() {
        Log.d(TAG, "getApps");
        // Runs loadNewApps off the UI thread. This is the one entry for a full reload, used by
        // onViewCreated, onSyncFinished, onDataChanged and onAppStateChanged.
        executor.submit(() -> {
            loadNewApps();
        });
    }

    private void updateTitle() {
        // Sets the activity title to the app name, not the fragment_new_apps string that getTitle
        // returns.
        mainActivity.setTitle(getString(R.string.app_name));
    }

    private void loadNewApps() {
        // The order of the stored names sets the order of the list, for example "a,b,c" gives
        // three rows in that order. Arrays.asList gives a fixed-size list, which is only read
        // here.
        List<String> newAppPackages = Arrays.asList(PreferenceManager.
                getDefaultSharedPreferences(mainActivity).getString("new","").split(","));

        // The result is keyed by package name. Names with no database row are simply absent, and
        // the loop below skips them.
        Map<String, ListItemBase> loadedApps = database.getAppsByPackageNames(newAppPackages,
                GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot);

        List<ListItemBase> newApps = new ArrayList<>();
        // Iterating the preference list rather than the map keeps the stored order. A name listed
        // twice adds the same item twice.
        for (String packageName : newAppPackages) {
            ListItemBase app = loadedApps.get(packageName);
            if(app != null)
                newApps.add(app);
        }
        // Interleave the section items between the new apps
        if(newApps.size() >= 2) {
            int x;
            ListItemBase section = database.getRandomAd(NEW_APPS2);
            if(section != null) {
                newApps.add(2, section);
                x = 3;
            } else
                x = 2;
            x++;
            if(newApps.size() >= x) {
                section = database.getRandomAd(NEW_APPS3);
                if(section != null) {
                    newApps.add(x, section);
                    x++;
                }
                x = x+2;
                if(newApps.size() >= x) {
                    section = database.getRandomAd(NEW_APPS5);
                    if(section != null) {
                        newApps.add(x, section);
                        x++;
                    }
                    x = x+2;
                    if(newApps.size() >= x) {
                        section = database.getRandomAd(NEW_APPS7);
                        if(section != null) {
                            newApps.add(x, section);
                        }
                    }
                }
            }
        }
        // showApps touches views and the items list the adapter reads, so it is posted to the UI
        // thread.
        mainActivity.runOnUiThread(() -> {
            showApps(newApps);
        });
    }

    private void applyUpdates(GetUpdates.UpdateResult result) {
        // All three package arrays are merged into one list. A package that appears in more than
        // one array is reloaded once for each time it appears.
        List<String> toUpdate = new ArrayList<>();
        if(result.gpUpdatePackages.length > 0)
            toUpdate.addAll(Arrays.asList(result.gpUpdatePackages));
        if(result.updatedPackages.length > 0)
            toUpdate.addAll(Arrays.asList(result.updatedPackages));
        if(result.removedPackages.length > 0)
            toUpdate.addAll(Arrays.asList(result.removedPackages));
        // The UI thread is posted to only when there is at least one package to reload.
        if(toUpdate.size() > 0)
            mainActivity.runOnUiThread(() -> {
                reloadItems(toUpdate);
            });
    }

    /**
     * Positions come from the recycler before any replacement. Each position gets its own database
     * read, and its replacement is posted to run after this loop ends.
     */
    private void refreshAppItems(List<String> packageNames) {
        for (String packageName : packageNames) {
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
            for (int position : positions) {

                // Runs on the UI thread, as the list replacement does, so the position captured
                // at lookup time is still the row replaced.
                final ListItemBase item = database.getAppItem(packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot);
                mainActivity.runOnUiThread(() -> {
                    replaceAppAt(position, item);
                });
            }
        }
    }

    private void reloadItems(List<String> packageNames) {
        // selectPackage is called for every name, even when the package has no row in this list.
        for (String packageName : packageNames) {
            selectPackage(packageName);
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
            for (int position : positions) {
                items.remove(position);
                items.add(position, database.getAppItem(packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
                recyclerView.getAdapter().notifyItemChanged(position);
            }
        }
    }

    private void scheduleReload(final List<String> packageNames) {
        // scheduleReload is submitted to the executor but immediately posts back. The reload
        // itself, including the database reads, runs on the UI thread.
        mainActivity.runOnUiThread(() -> {
            reloadItemsNow(packageNames);
        });
    }

    /**
     * Same steps as reloadItems, reached through onPackagesLoaded(List) and scheduleReload.
     */
    private void reloadItemsNow(List<String> packageNames) {
        for (String packageName : packageNames) {
            selectPackage(packageName);
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
            for (int position : positions) {
                items.remove(position);
                items.add(position, database.getAppItem(packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
                recyclerView.getAdapter().notifyItemChanged(position);
            }
        }
    }

    private void showApps(List<ListItemBase> apps) {
        // A load that finishes after the view is gone is dropped, leaving items as they were.
        if (getView() == null)
            return;
        // items is cleared and refilled in place rather than replaced, because the adapter built
        // from it keeps that same list.
        items.clear();
        items.addAll(apps);
        if (items.size() > 0) {
            // The divider decoration and the adapter are created together on the first non-empty
            // load, so the decoration is added only once. An empty load leaves adapter null, and
            // the event handlers check for that before touching rows.
            if (adapter == null) {
                ItemDividerDecoration searchResultDivider = new ItemDividerDecoration(getContext().getDrawable(R.drawable.app_item_divider));
                recyclerView.addItemDecoration(searchResultDivider);
                adapter = new AppListAdapter(items);
                setAdapter(adapter);
            } else
                adapter.notifyDataSetChanged();
            emptyMessage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyMessage.setText(R.string.apps_not_found);
            emptyMessage.setVisibility(View.VISIBLE);
        }
        progressBar3.setVisibility(View.GONE);
    }
    // *** END UI UPDATES

    @Override
    public void onPackagesLoaded(List<String> packageNames, boolean isSection) {
        // The title is posted to the UI thread whether or not the view exists.
        mainActivity.runOnUiThread(() -> updateTitle());
        if(getView() != null && adapter != null) {
            if(packageNames.isEmpty())
                return;

            // Every name gets an entry, even when it has no rows, so a package with an empty
            // position list still takes part in the batch database read.
            Map<String, List<Integer>> itemsPositions = new HashMap<>();
            for(String packageName: packageNames) {
                List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
                itemsPositions.put(packageName, positions);
                // For section loads, each name is added to selectedPackages at most once.
                if(isSection && !selectedPackages.contains(packageName))
                    selectedPackages.add(packageName);
            }
            if(!itemsPositions.isEmpty()) {
                // The items list is updated on the UI thread, just before showLoadedApps sends
                // change notifications for the positions gathered above.
                Map<String, ListItemBase> fullItems = database.getAppsByPackageNames(new ArrayList<>(itemsPositions.keySet()),
                        GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot);
                mainActivity.runOnUiThread(() -> {
                    for(String packageName : itemsPositions.keySet()) {
                        ListItemBase item = fullItems.get(packageName);
                        for(int position : itemsPositions.get(packageName)) {
                            items.remove(position);
                            items.add(position, item);
                        }
                    }
                    showLoadedApps(itemsPositions);
                });
            }
            return;
        }
        // Without a view or adapter, section packages are handed to selectPackages rather than
        // being added one by one.
        if(isSection)
            selectPackages(packageNames);
    }

    @Override
    public void onPackagesLoaded(List<String> packageNames) {
        // A refresh is queued only when the list is showing and at least one package is named.
        if(getView() == null || adapter == null || packageNames.size() <= 0)
            return;
        executor.submit(() -> scheduleReload(packageNames));
    }

    @Override
    public void onTaskCompleted(GetUpdates.UpdateResult result) {
        // Updates are ignored until the list has a view and an adapter. The merging runs on the
        // executor.
        if(getView() == null || adapter == null)
            return;
        executor.submit(() -> {
            applyUpdates(result);
        });
    }

    @Override
    public void onProgressUpdated(int done, int total) {

    }

    // Application event handlers
    @Override
    public void onTaskCompleted(AppInfoResult result) {
        // selectPackage runs whether or not the view exists.
        selectPackage(result.app.packageName);
        if(getView() != null && adapter != null) {
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, result.app.packageName);
            for (int position : positions) {
                recyclerView.findViewHolderForLayoutPosition(position);
            }
        }
    }

    @Override
    public void onAppStateChanged(GopResult result, boolean isThreadException) {
        // This is evaluated before super.onAppStateChanged, so the reload decision does not depend on
        // anything that call changes.
        boolean packageExists = hasChanges(result.appInfo.packages);
        super.onAppStateChanged(result, isThreadException);
        // The page is reloaded only when there was no thread exception, the list is showing, and
        // hasChanges reported the package set before the superclass handled the result.
        if(!isThreadException && getView() != null && adapter != null && packageExists)
            resetPage();
    }

    @Override
    public void onDownloadProgress(String packageName, long total, long downloaded) {
        if(getView() != null && adapter != null) {
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
            for (int position : positions) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
                if (holder instanceof AppItemViewHolder)
                    ((AppItemViewHolder) holder).updateProgress(total, downloaded);
            }
        }
    }

    @Override
    public void onAppDetailsLoaded(LoginResult appDetails, boolean update, AppSummary appItem) {
        super.onAppDetailsLoaded(appDetails, update, appItem);
    }

    @Override
    public void onDownloadCompleted(DownloadKey downloadKey, boolean isSection) {
        selectPackage(downloadKey.packageName);
        if(getView() != null && adapter != null) {
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, downloadKey.packageName);
            for (int position : positions) {
                items.remove(position);
                items.add(position, database.getAppItem(downloadKey.packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onInstallStart(DownloadKey downloadKey) {
        selectPackage(downloadKey.packageName);
        if(getView() != null && adapter != null) {
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, downloadKey.packageName);
            for (int position : positions) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
                if (holder instanceof AppItemViewHolder)
                    ((AppItemViewHolder) holder).onInstallStart(downloadKey);
            }
        }
    }

    @Override
    public void onInstallFailed(DownloadKey downloadKey) {
        selectPackage(downloadKey.packageName);
        if(getView() != null && adapter != null) {
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, downloadKey.packageName);
            for (int position : positions) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
                if (holder instanceof AppItemViewHolder)
                    ((AppItemViewHolder) holder).onDownloadStarted(downloadKey);
            }
        }
    }

    @Override
    public void onAppStateChanged(DownloadKey downloadKey, boolean isQueued) {
        selectPackage(downloadKey.packageName);
        if( getView() != null && adapter != null) {
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, downloadKey.packageName);
            for (int position : positions) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
                if (holder instanceof AppItemViewHolder)
                    ((AppItemViewHolder) holder).onDownloadStarted(downloadKey);
            }
        }
    }

    @Override
    public void onPackagesRemoved(List<String> packageNames) {
        // Packages are selected before the view check, so this happens even when the list is not
        // showing.
        selectPackages(packageNames);
        if(getView() != null && adapter != null) {
            // The rows are refreshed on the UI thread, where refreshAppItems reads the database
            // and posts each replacement.
            mainActivity.runOnUiThread(() -> {
                refreshAppItems(packageNames);
            });
        }
    }

    @Override
    public void onPackageStarted(String packageName) {
        selectPackage(packageName);
        if( getView() != null && adapter != null) {
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
            for (int position : positions) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
                if (holder instanceof AppItemViewHolder)
                    ((AppItemViewHolder) holder).showConnectingState();
            }
        }
    }

    @Override
    public void onPackageStatusChanged(String packageName, boolean statusUpdate) {
        selectPackage(packageName);
        if( getView() != null && adapter != null) {
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
            for (int position : positions) {
                if(!statusUpdate) {
                    items.remove(position);
                    items.add(position, database.getAppItem(packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
                    recyclerView.getAdapter().notifyItemChanged(position);
                } else {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
                    if (holder instanceof AppItemViewHolder)
                        ((AppItemViewHolder) holder).resetViews(false);
                }
            }
        }
    }

    @Override
    public void onDownloadStart(String packageName) {
        selectPackage(packageName);
        if( getView() != null && adapter != null) {
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
            for (int position : positions) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
                    if (holder instanceof AppItemViewHolder)
                        ((AppItemViewHolder) holder).showWaitingState();
            }
        }
    }

    @Override
    public void onInstallCompleted(String packageName) {
        selectPackage(packageName);
        if( getView() != null && adapter != null) {
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
            for (int position : positions) {
                items.remove(position);
                items.add(position, database.getAppItem(packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onDownloadRemoved(String packageName) {
        selectPackage(packageName);
        if( getView() != null && adapter != null) {
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
            for (int position : positions) {
                items.remove(position);
                items.add(position, database.getAppItem(packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onSyncStarted() { }
    @Override
    public void onSyncProgress(int done, int total) {}
    @Override
    public void onSyncCancelled() { }
    @Override
    public void onSyncFinished() {
        // A finished catalog sync can change the "new" list and its apps, so the page reloads.
        if(getView() != null)
            resetPage();
    }
    @Override
    public void onPackageError(String packageName) {
        selectPackage(packageName);
        if (getView() != null && adapter != null) {
            List<Integer> positions = getRecyclerPositionsForApp(recyclerView, packageName);
            for (int position : positions) {
                recyclerView.findViewHolderForLayoutPosition(position);
            }
        }
    }
    // End application event handlers

    // *** LIFE CYCLE
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The order values 2 to 5 set where each entry sits in the menu. The ask4app entry is
        // added only when the store enables it, and the debug entry only in debug mode. super is
        // called last so the base class can add its own entries.
        menu.add(Menu.NONE, R.id.menu_item_installed_apps, 2, R.string.installed_apps);
        if (dao.store.isAsk4AppEnabled())
            menu.add(Menu.NONE, R.id.menu_item_ask4app, 3, R.string.ask4app);
        menu.add(Menu.NONE, R.id.menu_item_settings, 4, R.string.settings);
        if(debugMode)
            menu.add(Menu.NONE, R.id.menu_item_debug, 5, R.string.developer_options);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        // The views are bound after super.onViewCreated, which sets up the inherited recycler.
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = view.findViewById(R.id.swipe_container);
        progressBar3 = view.findViewById(R.id.progress_bar);
        emptyMessage = view.findViewById(R.id.tv_empty_msg);

        // Pull-to-refresh is off, so the list reloads only through resetPage from lifecycle and
        // event callbacks.
        swipeRefresh.setEnabled(false);

        // Starts the first load. The progress bar stays visible until showApps or showLoadedApps
        // hides it.
        resetPage();
    }

    @Override
    public void loadData() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDataChanged() {
        if(getView() == null)
            return;
        // An empty load builds no adapter, so the page reloads whether or not one exists, as it
        // does when a catalog sync finishes.
        resetPage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first three ids return true. The debug id opens developer options and then also
        // reaches the superclass call, as does any id not listed here.
        int i = item.getItemId();

        if (i == R.id.menu_item_ask4app) {
            GeneralUtils.startAsk4AppActivity(getActivity());
            return true;
        } else if (i == R.id.menu_item_installed_apps) {
            mainActivity.navigator.showInstalledApps();
            return true;
        } else if (i == R.id.menu_item_settings) {
            GeneralUtils.openSettings(getActivity());
            return true;
        } else if (i == R.id.menu_item_debug) {
            GeneralUtils.openDeveloperOptions(getActivity());
        }
        return super.onOptionsItemSelected(item);
    }
    // *** END LIFE CYCLE


    // *** GETTERS
    @Override
    public String getTitle(Context context) {
        // The title and subtitle both use the same fragment_new_apps string.
        return context.getString(R.string.fragment_new_apps);
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.fragment_new_apps);
    }
    // *** END GETTERS
}
