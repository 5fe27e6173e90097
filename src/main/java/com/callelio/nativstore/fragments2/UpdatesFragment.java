package com.callelio.nativstore.fragments2;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.adapters.list.AppListAdapter;
import com.callelio.nativstore.bus.events.ItemSelectedEvent;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.fragments.SwipeListFragment;
import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.model.AppDetails;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.item.BannerAppItem;
import com.callelio.nativstore.item.CategoryItem;
import com.callelio.nativstore.item.FeaturedAppItem;
import com.callelio.nativstore.item.GridAppItem;
import com.callelio.nativstore.item.HeaderItem;
import com.callelio.nativstore.item.ListAppItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.callelio.nativstore.threads.state.GopResult;
import com.callelio.nativstore.appitem.AppItemViewHolder;
import com.callelio.nativstore.appitem.HeaderViewHolder;
import com.callelio.nativstore.util.AppStatus;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.UpdateSections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Uses members it does not declare, such as recyclerView, adapter, emptyView, progressBar,
 * database, executor, mainActivity, currentSnapshot, selectedPackages and selectPackage, all of
 * which come from SwipeListFragment. Some row lookups run on executor and hand their view calls
 * back through runOnUiThread.
 */
public class UpdatesFragment extends SwipeListFragment {

    public static final String TAG8 = "UpdatesFragment";
    /**
     * Package name to row item, one map per section. Insertion order is row order. reloadAll fills
     * the maps from the database. addFailedItem, addWaitInstallItem, buildInsertChanges and
     * checkAddPackageToUpdate put a new package first, while addOngoingItem and
     * handleDownloadClicked put it last. Only the first limit entries of the three download maps
     * have rows, but every update entry has one.
     */
    LinkedHashMap<String, ListItemBase> ongoingDownloads = new LinkedHashMap<String, ListItemBase>();
    LinkedHashMap<String, ListItemBase> waitInstallPackages = new LinkedHashMap<String, ListItemBase>();
    LinkedHashMap<String, ListItemBase> failedPackages = new LinkedHashMap<String, ListItemBase>();
    LinkedHashMap<String, ListItemBase> updatePackages = new LinkedHashMap<String, ListItemBase>();
    /**
     * Rows in adapter order, which getSectionRange tells apart by class: FeaturedAppItem for
     * ongoing, ListAppItem for wait install, GridAppItem for failed, BannerAppItem for updates,
     * CategoryItem for headers and HeaderItem for the no-items row. Only reloadAll, showItems and
     * applyChanges change it, and each runs on the UI thread.
     */
    List<ListItemBase> displayList = new ArrayList<>();
    /**
     * Set in onCreateOptionsMenu. Until then it is null, and refreshOptionsMenu returns at once.
     */
    private Menu menu;
    /**
     * Found in onViewCreated. scrollToRow posts to it and scrollToView animates its scrollY.
     */
    private NestedScrollView scrollView;

    /**
     * Number of rows shown per download section
     */
    private int ongoingLimit = 2;
    private int waitInstallLimit = 2;
    private int failedLimit = 2;

    /**
     * Set by loadData, startDownload and handleDownloadFailed. It is cleared by applyChanges, by
     * reloadAll, and by the branches of handleDownloadClicked and completeDownloadFailed that have
     * nothing to apply. Handlers that check it drop their event meanwhile rather than queue it.
     */
    private boolean isLoading = false;

    /**
     * Section and package to open once the list is shown
     **/
    private int pendingScrollPosition = 0;
    private String pendingScrollTarget;

    public UpdatesFragment() {

    }

    /**
     * Creates a new instance of this fragment
     */
    public static UpdatesFragment newInstance(final Bundle bundle, final MainActivity activity) {
        final UpdatesFragment fragment = new UpdatesFragment();

        fragment.setArguments(bundle);

        fragment.attachActivity(activity);

        return fragment;
    }

    /**
     * Puts the packages of appsMap at the front of updatePackages and returns the changes that
     * show them. A package already in updatePackages keeps the place appsMap gives it but the item
     * it already had, since putAll(temp) replaces the value of an existing key without moving it.
     * When every update is new and the last row is the no-items HeaderItem, a REMOVED at -1 drops
     * that row, so displayList must not be empty then. An empty appsMap returns an empty list.
     */
    private List<Change> buildInsertChanges(LinkedHashMap<String, ListItemBase> appsMap) {
        final List<Change> result = new ArrayList<>();

        if (appsMap.size() > 0) {
            LinkedHashMap<String, ListItemBase> temp = new LinkedHashMap<>(updatePackages);

            updatePackages.clear();

            for (String pkg : appsMap.keySet()) {
                updatePackages.put(pkg, appsMap.get(pkg));
            }

            updatePackages.putAll(temp);

            if (updatePackages.size() == appsMap.size()) {

                if (displayList.get(displayList.size() - 1) instanceof HeaderItem) {
                    Log.d(TAG8, "checkAddPackagesToUpdate/RemoveNoItemsRow/index/" + (displayList.size() - 1));

                    result.add(new Change(ChangeType.REMOVED, -1, null));
                }
            }

            // The first update row goes right after the download rows and the updates header. With
            // countAllRows() at 5, the header is at 5 and the inserts start at 6. Without download
            // rows there is no updates header, and the inserts start at 0.
            int startIndex = countAllRows() > 0 ? countAllRows() + 1 : 0;

            Log.d(TAG8, "checkAddPackagesToUpdate/startIndex" + startIndex + "/count/" + appsMap.size());
            // Rows keep appsMap's order, each one inserted on the row after the previous one.
            for (String pkg : appsMap.keySet()) {

                result.add(new Change(ChangeType.INSERTED, startIndex,
                        updatePackages.get(pkg)));

                startIndex++;
            }
        }

        return result;
    }

    /**
     * Row of the index-th ongoing package, or -1 when that package is past the limit and not
     * shown. The section starts at row 0, so its header, when present, is row 0. An empty
     * displayList has no header.
     */
    private int ongoingPosition(int index) {
        if (index < ongoingLimit) {
            // Any CategoryItem counts. With no ongoing rows, the wait install, failed or updates
            // header at row 0 also gives an offset of 1, and an index of -1 then gives row 0.
            boolean hasOngoingHeader = !displayList.isEmpty() && displayList.get(0) instanceof CategoryItem;
            int offset = hasOngoingHeader ? 1 : 0;
            return offset + index;
        }
        return -1;
    }

    /**
     * Row of the index-th wait install package, or -1 at or past waitInstallLimit. The section
     * starts after the ongoing rows, counted as in countOngoingRows. With three ongoing packages
     * that is min(4, 3) = 3, so a header at row 3 puts index 0 at row 4. displayList must hold a
     * row at that start, or get throws.
     */
    private int waitInstallPosition(int index) {
        if (index < waitInstallLimit) {
            //Rows of the ongoing section, header included
            int cOngoing = ongoingDownloads.size() > 0
                    ? ongoingDownloads.size() + 1 : 0;

            int startIndexWaitInstall = Math.min(cOngoing, ongoingLimit + 1);

            boolean hasWaitInstallHeader = displayList.get(startIndexWaitInstall) instanceof CategoryItem;
            int offset = hasWaitInstallHeader ? 1 : 0;
            return startIndexWaitInstall + offset + index;
        }
        return -1;
    }

    /**
     * Same scheme for the failed section, which starts after the ongoing and wait install rows.
     * With one ongoing package (2 rows) and four waiting (min(5, 3) = 3 rows) it starts at 5, and
     * a header there puts index 1 at row 7. As above, displayList must reach the start row.
     */
    private int failedPosition(int index) {
        if (index < failedLimit) {
            //Rows of the ongoing section, header included
            int cOngoing = ongoingDownloads.size() > 0
                    ? ongoingDownloads.size() + 1 : 0;

            int startIndexOngoing = Math.min(cOngoing, ongoingLimit + 1);

            //Rows of the wait install section, header included
            int cWaitInstall = waitInstallPackages.size() > 0
                    ? waitInstallPackages.size() + 1 : waitInstallPackages.size();

            int startIndexWaitInstall = Math.min(cWaitInstall, waitInstallLimit + 1);

            //Failed section check header
            int startIndexFailed = startIndexOngoing + startIndexWaitInstall;

            boolean hasFailedHeader = displayList.get(startIndexFailed) instanceof CategoryItem;
            int offset = hasFailedHeader ? 1 : 0;
            return startIndexFailed + offset + index;
        }
        return -1;
    }

    /**
     * Casts to AppItemViewHolder and calls onInstallFailed. Callers check the holder type first
     * and run this on the UI thread.
     */
    private static void applyWaitInstallStatus(RecyclerView.ViewHolder holder, DownloadKey app) {
        AppItemViewHolder viewHolder = (AppItemViewHolder) holder;
        viewHolder.onInstallFailed(app);
    }

    /**
     * Casts to AppItemViewHolder and calls onInstallStart. Callers check the holder type and run
     * this on the UI thread.
     */
    private static void applyInstallStartStatus(RecyclerView.ViewHolder holder, DownloadKey app) {
        AppItemViewHolder viewHolder = (AppItemViewHolder) holder;
        viewHolder.onInstallStart(app);
    }

    /**
     * Same call as applyWaitInstallStatus, used for ongoing rows.
     */
    private static void applyOngoingStatus(RecyclerView.ViewHolder holder, DownloadKey app) {
        AppItemViewHolder viewHolder = (AppItemViewHolder) holder;
        viewHolder.onInstallFailed(app);
    }

    /**
     * Same call as applyInstallStartStatus, used for ongoing rows.
     */
    private static void applyOngoingInstallStart(RecyclerView.ViewHolder holder, DownloadKey app) {
        AppItemViewHolder viewHolder = (AppItemViewHolder) holder;
        viewHolder.onInstallStart(app);
    }

    /**
     * Shows the item only for a positive count. Zero or a negative count hides it.
     */
    private static void setMenuItemVisible(MenuItem item, int count) {
        item.setVisible(count > 0);
    }

    /**
     * Does nothing with its argument. onDownloadCompleted submits it for a package with no ongoing
     * row.
     */
    private static void ignoreResult(boolean success) {
    }

    /**
     * Runs on executor. Finds the shown row of app in the ongoing or wait install section and
     * marks it failed on the UI thread. A package in neither section, past its section's limit, or
     * whose row has no bound holder is left alone: findViewHolderForAdapterPosition gives null for
     * a row not laid out, and the instanceof check rejects that.
     */
    private void handleInstallFailed(final DownloadKey app) {
        final int ongoingPositionInDisplay;
        RecyclerView.ViewHolder holder;

        if (ongoingDownloads.containsKey(app.packageName)) {
            int index = new ArrayList<>(ongoingDownloads.keySet()).indexOf(app.packageName);

            if (index + 1 <= ongoingLimit) {
                ongoingPositionInDisplay = ongoingPosition(index);

                if (ongoingPositionInDisplay >= 0) {
                    holder = recyclerView.findViewHolderForAdapterPosition(ongoingPositionInDisplay);

                    if (holder instanceof AppItemViewHolder) {
                        mainActivity.runOnUiThread(() ->
                                applyOngoingStatus(holder, app));
                    }
                }
            }
        } else if (waitInstallPackages.containsKey(app.packageName)) {
            int index = new ArrayList<>(waitInstallPackages.keySet()).indexOf(app.packageName);

            final int waitInstallPositionInDisplay;
            // With three ongoing packages the bound is 3 + 2 = 5, so index 3 passes this test.
            // waitInstallPosition still returns -1 for any index at or past waitInstallLimit, and
            // the next check catches that.
            int lastWaitInstallItem = countOngoingRows() + waitInstallLimit;

            if (index + 1 <= lastWaitInstallItem) {
                waitInstallPositionInDisplay = waitInstallPosition(index);

                if (waitInstallPositionInDisplay >= 0) {
                    holder = recyclerView.findViewHolderForAdapterPosition(waitInstallPositionInDisplay);

                    if (holder instanceof AppItemViewHolder) {
                        mainActivity.runOnUiThread(() ->
                                applyWaitInstallStatus(holder, app));
                    }
                }
            }
        }
    }

    /**
     * On success, moves app into the ongoing section through refreshPackage and posts any
     * resulting changes. On failure it does nothing.
     */
    private void updatePackageItem(final boolean success, final DownloadKey app) {

        if (success) {
            final List<Change> changes = refreshPackage(app.packageName);

            if (changes.size() > 0) {

                postChanges(changes);
            }
        }
    }

    /**
     * Same as updatePackageItem, keyed by package name.
     */
    private void updatePackageById(final boolean success, String pkg) {

        if (success) {
            final List<Change> changes = refreshPackage(pkg);

            if (changes.size() > 0) {

                postChanges(changes);
            }
        }
    }

    /**
     * The title carries the package count only when the section holds more than it shows. The
     * third argument is true in that same case, which is when openMoreList opens the more-items
     * screen for the section.
     */
    private CategoryItem createDownloadsHeader() {
        if (ongoingDownloads.size() > ongoingLimit) {
            return new CategoryItem(getString(R.string.updates_ind_downloads, ongoingDownloads.size()),
                    BaseItemAdapter.ItemType.TYPE_DOWNLOADS, true);
        }
        return new CategoryItem(getString(R.string.downloads), BaseItemAdapter.ItemType.TYPE_DOWNLOADS, false);
    }

    /**
     * Same rule as createDownloadsHeader, for the wait install section.
     */
    private CategoryItem createWaitInstallHeader() {
        if (waitInstallPackages.size() > waitInstallLimit) {
            return new CategoryItem(getString(R.string.updates_ind_wait_install, waitInstallPackages.size()),
                    BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL, true);
        }
        return new CategoryItem(getString(R.string.waiting_install), BaseItemAdapter.ItemType.TYPE_WAIT_INSTALL,
                false);
    }

    /**
     * Same rule as createDownloadsHeader, for the failed section.
     */
    private CategoryItem createFailedHeader() {
        if (failedPackages.size() > failedLimit) {
            return new CategoryItem(getString(R.string.updates_ind_failed, failedPackages.size()),
                    BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED, true);
        }
        return new CategoryItem(getString(R.string.failed_downloads), BaseItemAdapter.ItemType.TYPE_DOWNLOAD_FAILED,
                false);
    }

    /**
     * The updates header has no item type and never shows a count. It is a CategoryItem, so the
     * position helpers that test for a CategoryItem at a section start treat it like a section
     * header.
     */
    private CategoryItem createUpdatesHeader() {
        return new CategoryItem(getString(R.string.title_updates), null, false);
    }

    /**
     * Every HeaderItem row is made here. Other methods therefore find the no-items row by checking
     * whether the last row is a HeaderItem.
     */
    private HeaderItem createNoItemsRow() {
        HeaderItem row = new HeaderItem();
        row.title = getString(R.string.no_items_updates);
        row.textSize = 16;
        row.textColorRes = R.color.color_text_secondary;
        return row;
    }

    /**
     * Sets each action's visibility from the current map sizes. It runs after every applied batch,
     * after showItems and from the menu handlers, so the menu follows the sections. Any item not
     * found in the menu is skipped.
     */
    private void refreshOptionsMenu() {
        Menu menu = this.menu;
        if (menu == null) {
            Log.d(TAG8, "checkOptionsMenu/mMenu == null");
            return;
        }
        MenuItem updateAllItem = menu.findItem(R.id.menu_item_update_all);
        MenuItem installAllItem = this.menu.findItem(R.id.menu_item_install_all);
        MenuItem clearDownloadsItem = this.menu.findItem(R.id.menu_item_clear_downloads);
        MenuItem clearInstallItem = this.menu.findItem(R.id.menu_item_clear_install);
        MenuItem clearFailedItem = this.menu.findItem(R.id.menu_item_clear_failed);

        if (updateAllItem != null) {
            if (updatePackages.size() > 0) {
                final boolean needsLogin = StoreService.needsReauth(currentSnapshot);
                // Update-all is shown directly only when no re-authentication is needed and the
                // snapshot status is 2. Otherwise its visibility depends on how many update rows
                // can be updated, which is counted off the UI thread.
                final boolean forceCheck = currentSnapshot.installs != 2;

                if (!needsLogin && !forceCheck) {
                    updateAllItem.setVisible(true);
                } else {
                    // updateAllItem keeps its current visibility until that task posts the count
                    // back.
                    executor.submit(() -> refreshUpdateAllItem(updateAllItem));
                }
            } else {
                updateAllItem.setVisible(false);
            }
        }

        if (installAllItem != null) {
            // Install-all shows while apps wait for install.
            setMenuItemVisible(installAllItem, waitInstallPackages.size());
        }

        if (clearDownloadsItem != null) {
            clearDownloadsItem.setVisible(ongoingDownloads.size() > 0);
        }

        if (clearInstallItem != null) {
            clearInstallItem.setVisible(waitInstallPackages.size() > 0);
        }

        if (clearFailedItem != null) {
            clearFailedItem.setVisible(failedPackages.size() > 0);
        }
    }

    /**
     * Rows taken by the ongoing section, header included
     */
    private int countOngoingRows() {
        int size = ongoingDownloads.size();
        int rows = 0;
        if (size > 0) {
            size++;
            // Three packages with a limit of 2 give min(4, 3) = 3 rows, a header and two packages.
            // One package gives 2.
            rows = Math.min(size, ongoingLimit + 1);
        }
        return rows;
    }

    /**
     * Rows taken by the ongoing and wait install sections, headers included
     */
    private int countDownloadRows() {
        int size = ongoingDownloads.size();
        int rows = 0;
        if (size > 0) {
            size++;
            rows = Math.min(size, ongoingLimit + 1);
        }
        int waitInstallSize = waitInstallPackages.size();
        if (waitInstallSize > 0) {
            waitInstallSize++;
            // Three ongoing and one waiting package give 3 + min(2, 3) = 5 rows.
            rows += Math.min(waitInstallSize, waitInstallLimit + 1);
        }
        return rows;
    }

    /**
     * Rows taken by all download sections, headers included
     */
    private int countAllRows() {
        // min(size, limit) + 1 equals the min(size + 1, limit + 1) used by the two methods above.
        // Three ongoing, one waiting and five failed packages give 3 + 2 + 3 = 8.
        int size = ongoingDownloads.size();
        int rows = 0;
        if (size > 0) {
            rows = Math.min(size, ongoingLimit) + 1;
        }
        int waitInstallSize = waitInstallPackages.size();
        if (waitInstallSize > 0) {
            rows += Math.min(waitInstallSize, waitInstallLimit) + 1;
        }
        int failedSize = failedPackages.size();
        return failedSize > 0 ? rows + (Math.min(failedSize, failedLimit) + 1) : rows;
    }

    /**
     * Takes the current Play login settings as the snapshot the rows and the menu are built with.
     */
    private void refreshState() {
        updateSnapshot(SettingsManager.getPlayLoginSettings());
    }

    private void setAppTitle() {
        mainActivity.setTitle(getString(R.string.app_name));
    }

    /**
     * Starts update-all only when at least one update row can be updated.
     */
    private void refreshUpdateAllButton() {
        int count = 0;
        for (ListItemBase item : updatePackages.values()) {
            // Every update item must be a BannerAppItem, or the cast throws. This runs on
            // executor, so updatePackages is read off the UI thread.
            if (((BannerAppItem) item).updatable) {
                count++;
            }
        }
        if (count > 0) {
            mainActivity.startUpdateAll(UpdateSections.Triggers.UpdateTrigger.UPDATE_ALL_BUTTON, false);
        }
    }

    /**
     * Counts the same updatable rows as refreshUpdateAllButton, then shows or hides item on the UI
     * thread by that count.
     */
    private void refreshUpdateAllItem(final MenuItem item) {
        int count = 0;
        for (ListItemBase listItem : updatePackages.values()) {
            if (((BannerAppItem) listItem).updatable) {
                count++;
            }
        }
        final int checkedCount = count;
        mainActivity.runOnUiThread(() -> setMenuItemVisible(item, checkedCount));
    }

    /**
     * Runs openMoreList on executor. drawMoreItems is called from that thread, while scrollToRow
     * posts its work to scrollView.
     */
    private void postOpenMore(final int section, final String target) {
        executor.submit(() ->
                openMoreList(section, target));
    }

    /**
     * Opening a section without a target (none, or the empty one the notifications send) shows the
     * more-items screen when the section holds more than its limit, and otherwise scrolls to the
     * section. Targets past the limit only log.
     */
    private void openMoreList(final int section, final String target) {

        switch (section) {
            case Section.ONGOING:
                // An empty section does nothing beyond clearing the pending request at the end.
                if (ongoingDownloads.size() == 0) {
                    break;
                }

                if (TextUtils.isEmpty(target)) {
                    if (ongoingDownloads.size() > ongoingLimit) {
                        Log.d(TAG8, "open more fragment wait install at position 0");
                        mainActivity.drawMoreItems(
                                new ItemSelectedEvent(createDownloadsHeader()));
                    }
                } else {
                    if (ongoingDownloads.containsKey(target)) {
                        int index = new ArrayList<>(ongoingDownloads.keySet()).indexOf(target);

                        if (index >= ongoingLimit) {
                            Log.d(TAG8, "open more fragment ongoing downloads at position " + index);
                            break;
                        }

                        int positionInDisplay = ongoingPosition(index);

                        if (positionInDisplay >= 0) {
                            displayList.get(positionInDisplay);
                        }
                    }
                }
                break;
            case Section.WAIT_INSTALL:
                if (waitInstallPackages.size() == 0) {
                    break;
                }

                if (TextUtils.isEmpty(target)) {
                    if (waitInstallPackages.size() > waitInstallLimit) {
                        mainActivity.drawMoreItems(
                                new ItemSelectedEvent(createWaitInstallHeader()));
                    } else {
                        // countOngoingRows() is the row of the wait install header: with one
                        // ongoing package, row 2.
                        scrollToRow(countOngoingRows());
                    }
                } else {
                    if (waitInstallPackages.containsKey(target)) {
                        int index = new ArrayList<>(waitInstallPackages.keySet()).indexOf(target);

                        if (index >= waitInstallLimit) {
                            Log.d(TAG8, "open more fragment wait install at position " + index);
                            break;
                        }

                        int positionInDisplay = waitInstallPosition(index);

                        scrollToRow(countOngoingRows());

                        if (positionInDisplay >= 0) {
                            displayList.get(positionInDisplay);
                        }
                    }
                }
                break;
            case Section.FAILED:
                if (failedPackages.size() == 0) {
                    break;
                }

                if (TextUtils.isEmpty(target)) {
                    // Above the limit the more-items screen opens. Otherwise the view scrolls to
                    // the failed header at countDownloadRows(), which is row 5 with one ongoing
                    // and three waiting packages.
                    if (failedPackages.size() > failedLimit) {
                        mainActivity.drawMoreItems(
                                new ItemSelectedEvent(createFailedHeader()));
                    } else {
                        //scroll to the proper coordinate
                        scrollToRow(countDownloadRows());
                    }
                } else {
                    if (failedPackages.containsKey(target)) {
                        int index = new ArrayList<>(failedPackages.keySet()).indexOf(target);

                        if (index >= failedLimit) {
                            Log.d(TAG8, "open more fragment failed at position " + index);
                            break;
                        }

                        //scroll to the proper coordinate
                        scrollToRow(countDownloadRows());

                        int positionInDisplay = failedPosition(index);

                        if (positionInDisplay >= 0) {
                            displayList.get(positionInDisplay);
                        }
                    }
                }
                break;
            case Section.UPDATES:
                if (updatePackages.size() == 0) {
                    break;
                }

                // countAllRows() is the updates header row. Unlike the other cases, the update
                // target is looked up even after the untargeted scroll, and no limit applies to
                // it.
                if (TextUtils.isEmpty(target)) {
                    //scroll to proper coordinate
                    scrollToRow(countAllRows());
                }

                if (updatePackages.containsKey(target)) {
                    int index =
                            new ArrayList(updatePackages.keySet()).indexOf(target);

                    int positionInDisplay = updatesPosition(index);
                    //scroll to proper coordinate
                    scrollToRow(countAllRows());

                    if (positionInDisplay >= 0) {
                        displayList.get(positionInDisplay);
                    }
                }
                break;
            default:
                break;
        }

        // Every path, breaks included, reaches this point, so a request is used only once.
        pendingScrollPosition = 0;
        pendingScrollTarget = null;
    }

    /**
     * Negative rows are ignored. Posting to scrollView also moves the scroll onto the UI thread,
     * since openMoreList runs on executor.
     */
    private void scrollToRow(final int position) {
        if (position < 0) {
            return;
        }
        scrollView.post(() -> scrollToView(position));
    }

    /**
     * Works only for a row with a laid-out holder. findViewHolderForLayoutPosition gives null
     * otherwise, and the method logs. accumulateOffset fills point from the scroll view, the row's
     * parent and the row. The 500 ms scrollY animation runs only when point.y lies below the
     * current scroll, so this never scrolls up.
     */
    private void scrollToView(final int position) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
        View itemView;
        if (holder instanceof AppItemViewHolder) {
            itemView = ((AppItemViewHolder) holder).rowContainer;
        } else if (holder instanceof HeaderViewHolder) {
            itemView = ((HeaderViewHolder) holder).headerLayout;
        } else {
            itemView = null;
        }

        if (itemView != null) {
            int scrollY = scrollView.getScrollY();
            Point point = new Point();
            accumulateOffset(scrollView, itemView.getParent(), itemView, point);
            if (point.y > scrollY) {
                ObjectAnimator.ofInt(scrollView, "scrollY", point.y).setDuration(500L).start();
            }
            return;
        }
        Log.e(TAG8, "type mismatch");
    }

    /**
     * Opens the given section, or keeps it pending until the list is shown
     */
    public void scrollToPosition(int position, String target) {
        pendingScrollPosition = 0;
        pendingScrollTarget = null;

        // position is a Section id, and every id is above 0. showItems treats 0 as nothing
        // pending, so a real section is always kept. A later call replaces any earlier pending
        // request.
        if (getView() == null || displayList.isEmpty() || adapter == null) {
            pendingScrollPosition = position;
            pendingScrollTarget = target;
            return;
        }

        postOpenMore(position, target);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Without setHasOptionsMenu(true), Android does not call onCreateOptionsMenu for this
        // fragment.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, R.id.menu_item_update_all, 0, R.string.update_all)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, R.id.menu_item_install_all, 2, R.string.install_all);
        menu.add(0, R.id.menu_item_clear_downloads, 3, R.string.delete_all_downloads);
        menu.add(0, R.id.menu_item_clear_install, 4, R.string.delete_all_wait_install);
        menu.add(0, R.id.menu_item_clear_failed, 5, R.string.delete_all_failed);
        menu.add(0, R.id.menu_item_installed_apps, 6, R.string.installed_apps);

        if (dao.store.isAsk4AppEnabled()) {
            menu.add(0, R.id.menu_item_ask4app, 7, R.string.ask4app);
        }

        menu.add(0, R.id.menu_item_settings, 8, R.string.settings);

        if (debugMode) {
            menu.add(0, R.id.menu_item_debug, 9, R.string.developer_options);
        }

        this.menu = menu;

        refreshOptionsMenu();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // scrollView must be set before scrollToRow runs. It is looked up in view by
        // R.id.scroll_layout.
        super.onViewCreated(view, savedInstanceState);

        scrollView = view.findViewById(R.id.scroll_layout);
    }

    @Override
    public void onDataChanged() {
        // Reloads only when there is a view and no load is pending. A call made during loading is
        // dropped, not queued.
        if (getView() != null && !isLoading) {
            loadData();
        }
    }

    @Override
    public void onAppDetailsLoaded(final LoginResult app, boolean updateUi,
                                   final AppDetails.AppSummary appSummary) {
        super.onAppDetailsLoaded(app, updateUi, appSummary);
    }

    @Override
    public void onAppStateChanged(final DownloadKey app, boolean uiUpdated) {
        final int positionInDisplay;
        int index;
        RecyclerView.ViewHolder holder;
        selectPackage(app.packageName);
        if (getView() != null && adapter != null && !isLoading) {

            if (ongoingDownloads.containsKey(app.packageName)) {

                if (!uiUpdated) {
                    handleDownloadFailed(app.packageName);
                    return;
                }

                index = new ArrayList<>(ongoingDownloads.keySet()).indexOf(app.packageName);
                positionInDisplay = ongoingPosition(index);

                if (positionInDisplay >= 0) {

                    holder = recyclerView.findViewHolderForAdapterPosition(positionInDisplay);

                    if (holder != null && holder instanceof AppItemViewHolder) {
                        AppItemViewHolder viewHolder = (AppItemViewHolder) holder;
                        viewHolder.showPendingState();
                    }
                }
            } else {
                Log.e(TAG8, "onGetPackageInfoInfoCompleted/" + app.packageName
                        + "/IsNotOnOngoingDownloads/success/" + uiUpdated);
                mainActivity.runOnUiThread(() ->
                        updatePackageItem(uiUpdated, app));
            }
        }
    }

    @Override
    public void onDownloadProgress(String pkg, long total, long downloaded) {

        // Unlike most handlers, this one does not check isLoading. Progress reaches only the first
        // ongoingLimit rows that have a bound holder. A package outside the ongoing section is
        // pulled into it by onPackageProgressMissing.
        if (getView() != null && adapter != null) {

            if (ongoingDownloads.containsKey(pkg)) {

                int index = new ArrayList<>(ongoingDownloads.keySet()).indexOf(pkg);

                if (index <= ongoingLimit - 1) {
                    int positionInDisplay = ongoingPosition(index);

                    if (positionInDisplay >= 0) {
                        RecyclerView.ViewHolder holder =
                                recyclerView.findViewHolderForAdapterPosition(positionInDisplay);

                        if (holder instanceof AppItemViewHolder) {
                            AppItemViewHolder viewHolder = (AppItemViewHolder) holder;
                            viewHolder.updateProgress(total, downloaded);
                        }
                    }
                }
            } else {
                mainActivity.runOnUiThread(() ->
                        onPackageProgressMissing(pkg));
            }
        }
    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncProgress(int total, int max) {

    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onSyncCancelled() {

    }

    @Override
    public void onTaskCompleted(final GetUpdates.UpdateResult result) {
        // Logs the missing view, missing adapter and loading flags as three booleans, then hands
        // the result to handleUpdatesResult on executor.
        Log.d(TAG8, "onUpdatesSearchCompleted" + (getView() == null) +
                (adapter == null) + isLoading);

        executor.submit(() ->
                handleUpdatesResult(result));
    }

    /**
     * Selects every package named in the three arrays of result, once per array it appears in. It
     * then reloads the whole list if there is a view and no load is pending. Each array must be
     * non-null.
     */
    private void handleUpdatesResult(final GetUpdates.UpdateResult result) {
        List<String> changedPackages = new ArrayList<>();

        if (result.gpUpdatePackages.length > 0) {
            changedPackages.addAll(Arrays.asList(result.gpUpdatePackages));
        }

        if (result.updatedPackages.length > 0) {
            changedPackages.addAll(Arrays.asList(result.updatedPackages));
        }

        if (result.removedPackages.length > 0) {
            changedPackages.addAll(Arrays.asList(result.removedPackages));
        }

        if (changedPackages.size() > 0) {

            for (String pkg : changedPackages) {
                selectPackage(pkg);
            }
        }

        if (getView() != null && !isLoading) {
            loadData();
        }
    }

    @Override
    public void onTaskCompleted(final AppInfoResult result) {
        // Selects the result's package.
        selectPackage(result.app.packageName);
        if (getView() != null && adapter == null) {

        }
    }

    @Override
    public void onAppStateChanged(final GopResult gopResult, final boolean successCall) {
        // The sections are checked before super runs. The list reloads only when the call failed,
        // a view and adapter exist, and one of gopResult's packages had a row.
        boolean packagesChanged = checkPackagesChanged(gopResult.appInfo.packages);

        super.onAppStateChanged(gopResult, successCall);

        if (!successCall) {
            if (getView() != null && adapter != null) {

                if (packagesChanged) {
                    loadData();
                }
            }
        }
    }

    /**
     * Whether any of the packages has a row in one of the four sections.
     */
    private boolean checkPackagesChanged(List<String> packages) {
        for (String pkg : packages) {
            if (ongoingDownloads.containsKey(pkg) || waitInstallPackages.containsKey(pkg)
                    || failedPackages.containsKey(pkg) || updatePackages.containsKey(pkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a batch in order, each position taken against the list as the previous steps left
     * it, and notifies the adapter per row. A negative position counts from the end: -1 with 7
     * rows is row 6. CHANGED with an item replaces the row, and without one only rebinds it.
     * INSERTED without an item does nothing, and REMOVED ignores item.
     */
    private void applyChanges(final List<Change> changes) {

        for (final Change entry : changes) {
            int  index = entry.position;

            index += entry.position < 0 ? displayList.size() : 0;

            switch (entry.type) {
                case CHANGED:
                    if (entry.item != null) {
                        Log.d(TAG8, "updateUiAdapter/ChangingList/" + index + "/" + entry.type);

                        displayList.remove(index);
                        displayList.add(index, entry.item);
                    } else {
                        Log.d(TAG8, "updateUiAdapter/Changing/" + index + "/" + entry.type);
                    }

                    adapter.notifyItemChanged(index);
                    break;

                case INSERTED:
                    Log.d(TAG8, "updateUiAdapter/AddingToList/" + index + "/" + entry.type);

                    if (entry.item != null) {
                        displayList.add(index, entry.item);
                        adapter.notifyItemInserted(index);
                    }
                    break;

                case REMOVED:
                    Log.d(TAG8, "updateUiAdapter/RemovingFromList/" + index + "/" + entry.type);

                    displayList.remove(index);
                    adapter.notifyItemRemoved(index);
                    break;
            }
        }

        // Rows that come to a list showItems hid as empty show it again.
        if (!displayList.isEmpty() && recyclerView.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        // Once the batch is done, the menu follows the new map sizes and isLoading is cleared.
        refreshOptionsMenu();
        isLoading = false;

        final int cOngoing = ongoingDownloads.size();
        final int cWaitInstall = waitInstallPackages.size();
        final int cFailed = failedPackages.size();
        final int cUpdates = updatePackages.size();

        // expectedSize is worked out only for the log. Each download section counts as min(size,
        // limit) + 1, then come the updates header and the update rows, or the header and the
        // no-items row when there are no updates. Three ongoing, one failed and no updates give 3
        // + 2 + 2 = 7. With no download section, it is just the update count.
        final int downloadsSection = (cOngoing > 0 ? Math.min(cOngoing, ongoingLimit) + 1 : 0)
                + (cWaitInstall > 0 ? Math.min(cWaitInstall, waitInstallLimit) + 1 : 0)
                + (cFailed > 0 ? Math.min(cFailed, failedLimit) + 1 : 0);
        int expectedSize = downloadsSection + (downloadsSection > 0
                ? (cUpdates > 0 ? cUpdates + 1 : 2) : (cUpdates > 0 ? cUpdates : 0));

        Log.d(TAG8, "expectedSize: " + expectedSize
                + ", actualSize:" + displayList.size()
                + ", mOngoingDownloads:" + cOngoing
                + ", mWaitInstall:" + cWaitInstall
                + ", mFailedDownloads:" + cFailed
                + ", mUpdates:" + cUpdates);
    }

    @Override
    public void loadData() {
        // isLoading is set before the reload is queued, so handlers that arrive in between skip
        // their work.
        isLoading = true;

        // The maps and displayList, which the adapter shows, change only on the UI thread.
        mainActivity.runOnUiThread(() ->
                reloadAll());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.menu_item_update_all:
                if (updatePackages.size() > 0) {

                    final boolean needsLogin = StoreService.needsReauth(currentSnapshot);

                    final boolean forceCheck = currentSnapshot.installs != 2;

                    if (!needsLogin && !forceCheck) {
                        mainActivity.startUpdateAll(UpdateSections.Triggers.UpdateTrigger.UPDATE_ALL_BUTTON, true);
                    } else {
                        executor.submit(() ->
                                refreshUpdateAllButton());
                    }
                } else {
                    refreshOptionsMenu();
                }
                return true;
            case R.id.menu_item_install_all:
                if (waitInstallPackages.size() > 0) {
                    mainActivity.downloadController.installAll();
                } else {
                    refreshOptionsMenu();
                }
                return true;
            case R.id.menu_item_clear_downloads:
                if (ongoingDownloads.size() > 0) {
                    mainActivity.downloadController.cancelAll(null, true);
                } else {
                    refreshOptionsMenu();
                }
                return true;
            case R.id.menu_item_clear_install:
                if (waitInstallPackages.size() > 0) {
                    mainActivity.clearWaitInstall();
                } else {
                    refreshOptionsMenu();
                }
                return true;
            case R.id.menu_item_clear_failed:
                if (failedPackages.size() > 0) {
                    mainActivity.clearFailedDownloads();
                } else {
                    refreshOptionsMenu();
                }
                return true;
            case R.id.menu_item_installed_apps:
                mainActivity.navigator.showInstalledApps();
                return true;
            case R.id.menu_item_ask4app:
                GeneralUtils.startAsk4AppActivity(getActivity());
                return true;
            case R.id.menu_item_settings:
                GeneralUtils.openSettings(getActivity());
                return true;
            case R.id.menu_item_debug:
                GeneralUtils.openDeveloperOptions(getActivity());
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves a package from the ongoing downloads to the failed section
     *
     * @param app
     */
    private void handleDownloadFailed(final String app) {
        // isLoading stays set until completeDownloadFailed's batch is applied, or until it finds
        // nothing to apply.
        isLoading = true;

        mainActivity.runOnUiThread(() ->
                completeDownloadFailed(app));
    }

    /**
     * Reloads the list and refreshes the options menu
     */
    public void resetPage() {
        // onDataChanged reloads only when no load is pending. refreshOptionsMenu runs either way,
        // against the maps as they are.
        if (getView() != null && adapter != null) {

            onDataChanged();

            Log.d(TAG8, "checkOptionsMenu/" + "handleUpdateAllClicked");

            refreshOptionsMenu();
        }
    }

    public void onFailedChanged(final List<String> pkgs) {

        // Ignored without a view or adapter, while loading, or when no failed rows exist.
        // Otherwise retryFailedPackages removes the failed section on the UI thread and lists the
        // updates those packages leave.
        if (getView() != null && adapter != null && !isLoading) {
            if (failedPackages.size() == 0) {
                return;
            }

            mainActivity.runOnUiThread(() ->
                    retryFailedPackages(pkgs));
        }
    }

    public void onWaitInstallChanged(final List<String> pkgs) {

        // Ignored without a view or adapter, while loading, or when no wait install rows exist.
        // Otherwise refreshWaitInstallPackages removes that section on the UI thread and lists the
        // updates the packages leave.
        if (getView() != null && adapter != null && !isLoading) {
            if (waitInstallPackages.size() == 0) {
                return;
            }

            mainActivity.runOnUiThread(() ->
                    refreshWaitInstallPackages(pkgs));
        }
    }

    /**
     * Takes the same path as startDownload.
     */
    public void retryDownload(String pkg) {
        Log.d(TAG8, "handleRetryDownloadClicked");

        startDownload(pkg);
    }

    public void startDownload(String pkg) {
        Log.d(TAG8, "handleDownloadClicked");

        if (getView() == null || adapter == null) {
            return;
        }

        // isLoading is cleared when handleDownloadClicked's batch is applied, or at once when it
        // has nothing to apply.
        isLoading = true;

        mainActivity.runOnUiThread(() ->
                handleDownloadClicked(pkg));
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.fragment_updates);
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.fragment_updates);
    }

    @Override
    public void onDownloadStart(String pkg) {
        selectPackage(pkg);
        final int pos;
        int index;
        if (getView() != null && adapter != null && !isLoading) {

            if (ongoingDownloads.containsKey(pkg)) {

                index = new ArrayList<>(ongoingDownloads.keySet()).indexOf(pkg);
                if (index <= ongoingLimit - 1) {
                    pos = ongoingPosition(index);
                    if (pos >= 0) {
                        final RecyclerView.ViewHolder holder =
                                recyclerView.findViewHolderForAdapterPosition(pos);

                        if (holder instanceof AppItemViewHolder) {
                            final AppItemViewHolder viewHolder = (AppItemViewHolder) holder;
                            viewHolder.showDownloadStartedState();
                        }
                    }
                }
            } else {
                mainActivity.runOnUiThread(() ->
                        onPackageDownloadStart(pkg));
            }
        }
    }

    @Override
    public void onDownloadRemoved(String pkg) {
        selectPackage(pkg);

        if (getView() == null || adapter == null || isLoading) {
            return;
        }

        mainActivity.runOnUiThread(() ->
                handleUpdateAdded(pkg));

    }

    @Override
    public void onInstallCompleted(String pkg) {
        Log.d(TAG8, "onInstallCompleted");
        selectPackage(pkg);

        if (getView() == null || adapter == null) {
            return;
        }

        mainActivity.runOnUiThread(() ->
                onPackageInstalled(pkg));
    }

    @Override
    public void onDownloadCompleted(final DownloadKey app, boolean uiUpdated) {
        selectPackage(app.packageName);
        if (getView() != null && adapter != null && !isLoading) {

            if (ongoingDownloads.containsKey(app.packageName)) {

                if (!uiUpdated || app.progress != 700) {
                    handleDownloadFailed(app.packageName);
                    return;
                }

                final String packageName = app.packageName;

                mainActivity.runOnUiThread(() ->
                        completeDownloadWithUpdate(packageName));
            } else {
                Log.e(TAG8, "onDownloadCompleted/" + app.packageName + "/IsNotOnOngoingDownloads/success/" + uiUpdated);
                executor.submit(() ->
                        ignoreResult(uiUpdated));
            }
        }
    }

    @Override
    public void onPackageStatusChanged(String pkg, boolean success) {
        selectPackage(pkg);

        if (getView() != null && adapter != null && !isLoading) {

            if (ongoingDownloads.containsKey(pkg)) {

                if (!success) {
                    handleDownloadFailed(pkg);
                    return;
                }

                int index = new ArrayList<>(ongoingDownloads.keySet()).indexOf(pkg);
                int positionInDisplay = ongoingPosition(index);

                if (positionInDisplay >= 0) {

                    final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(positionInDisplay);

                    if (holder != null && holder instanceof AppItemViewHolder) {

                        AppItemViewHolder viewHolder = (AppItemViewHolder) holder;


                        viewHolder.showPendingState();
                    }
                }
            } else {
                mainActivity.runOnUiThread(() ->
                        updatePackageById(success, pkg));
            }
        }
    }

    @Override
    public void onProgressUpdated(int total, int max) {

    }

    @Override
    public void onPackageError(String pkg) {
        selectPackage(pkg);

        if (getView() != null && adapter == null) {

        }
    }

    @Override
    public void onPackagesRemoved(List<String> pkgs) {
        selectPackages(pkgs);

        if (getView() == null || adapter == null || isLoading) {
            return;

        }

        if (pkgs.size() == 1) {

            if (ongoingDownloads.containsKey(pkgs.get(0))) {
                onDownloadRemoved(pkgs.get(0));
            }
        } else {
            Log.d(TAG8, "handleAllOngoingRemoved/count/" + pkgs.size());

            if (getView() == null || adapter == null || isLoading || ongoingDownloads.size() == 0) {
                return;
            }

            if (pkgs.size() == 1) {
                removeOngoingItem(pkgs.get(0), false);
            } else {
                onDataChanged();
            }
        }
    }

    @Override
    public void onPackagesLoaded(final List<String> changedPackages, final boolean userInitiated) {

        mainActivity.runOnUiThread(() ->
                setAppTitle());

        if (getView() == null || isLoading) {

            if (userInitiated) {
                selectPackages(changedPackages);
            }

            return;
        }

        if (changedPackages.isEmpty()) {
            return;
        }

        // Without an adapter the list is empty and rows can't be moved in place: reload instead.
        if (changedPackages.size() > 1 || adapter == null) {

            if (userInitiated) {
                selectPackages(changedPackages);
            }

            loadData();
        } else {
            final List<Change> changes =
                    new ArrayList<>();

            final LinkedHashMap<String, ListItemBase> updatableApps
                    = new LinkedHashMap<>();

            boolean dataChanged = false;

            for (final String pkg : changedPackages) {
                // A user-initiated change is selected once; the contains check keeps duplicates
                // out of selectedPackages.
                if (userInitiated && !selectedPackages.contains(pkg)) {
                    selectedPackages.add(pkg);
                }

                final DownloadKey downloadedApp = database.getDownloadRecord(pkg);

                if (downloadedApp != null) {
                    List<Change> extra;

                    if (AppStatus.isQueued(downloadedApp.progress)) {

                        // The failed and wait install rows are removed first. refreshPackage then
                        // adds the ongoing row, and finds no such entries left to remove itself.
                        if (failedPackages.containsKey(pkg)) {
                            extra = removeFailedItem(pkg, true);
                            changes.addAll(extra);
                            dataChanged = true;
                        }

                        if (waitInstallPackages.containsKey(pkg)) {
                            extra = removeWaitInstallItem(pkg, true);
                            changes.addAll(extra);
                            dataChanged = true;
                        }

                        if (!ongoingDownloads.containsKey(pkg)) {
                            extra = refreshPackage(pkg);
                            changes.addAll(extra);
                            dataChanged = true;
                        }

                    } else if (downloadedApp.progress == 700) {
                        if (failedPackages.containsKey(pkg)) {
                            extra = removeFailedItem(pkg, true);
                            changes.addAll(extra);
                            dataChanged = true;
                        }

                        if (!waitInstallPackages.containsKey(pkg)) {

                            // When no download section exists yet, the updates header goes in at
                            // row 0 first. The new section's header and row are then inserted
                            // above it.
                            if (ongoingDownloads.size() == 0
                                    && waitInstallPackages.size() == 0
                                    && failedPackages.size() == 0) {
                                changes.add(new Change(ChangeType.INSERTED, 0, createUpdatesHeader()));
                            }

                            extra = addWaitInstallItem(pkg);
                            changes.addAll(extra);
                            dataChanged = true;
                        }

                        // The ongoing row is removed after the wait install row is added. By then
                        // that map is non-empty, so removeEmptyHeader keeps the updates header.
                        if (ongoingDownloads.containsKey(pkg)) {
                            extra = removeOngoingItem(pkg, true);
                            changes.addAll(extra);
                            dataChanged = true;
                        }

                    } else if (AppStatus.isError(downloadedApp.progress)) {

                        // Same order as the branch above, for the failed section.
                        if (!failedPackages.containsKey(pkg)) {

                            if (ongoingDownloads.size() == 0
                                    && waitInstallPackages.size() == 0
                                    && failedPackages.size() == 0) {
                                changes.add(new Change(ChangeType.INSERTED, 0, createUpdatesHeader()));
                            }
                            extra = addFailedItem(pkg);
                            changes.addAll(extra);
                            dataChanged = true;
                        }

                        if (waitInstallPackages.containsKey(pkg)) {
                            extra = removeWaitInstallItem(pkg, true);
                            changes.addAll(extra);
                            dataChanged = true;
                        }

                        if (ongoingDownloads.containsKey(pkg)) {
                            extra = removeOngoingItem(pkg, true);
                            changes.addAll(extra);
                            dataChanged = true;
                        }
                    }
                } else {

                    if (failedPackages.containsKey(pkg)) {
                        List<Change> extra = removeFailedItem(pkg, true);
                        changes.addAll(extra);
                        dataChanged = true;
                    }

                    if (waitInstallPackages.containsKey(pkg)) {
                        List<Change> extra = removeWaitInstallItem(pkg, true);
                        changes.addAll(extra);
                        dataChanged = true;
                    }

                    if (ongoingDownloads.containsKey(pkg)) {
                        List<Change> extra = removeOngoingItem(pkg, true);
                        changes.addAll(extra);
                        dataChanged = true;
                    }

                    // Only this branch collects updates. buildInsertChanges lists them at the top
                    // of the update rows, and only when some removal above set dataChanged.
                    if (database.hasUpdate(pkg)) {
                        updatableApps.put(pkg, database.getUpdateItem(pkg, currentSnapshot));
                    }
                }
            }

            if (dataChanged) {
                List<Change> extra = buildInsertChanges(updatableApps);

                changes.addAll(extra);
            }

            if (changes.size() > 0) {

                postChanges(changes);
            }
        }
    }

    @Override
    public void onPackagesLoaded(List<String> pkgs) {
        // An empty list does nothing. Otherwise handlePackageList selects each package and
        // reloads, running on executor.
        if (pkgs.size() > 0) {

            executor.submit(() ->
                    handlePackageList(pkgs));
        }
    }

    @Override
    public void onPackageStarted(String pkg) {
        selectPackage(pkg);
        final int pos;
        int index;
        if (getView() != null && adapter != null && !isLoading) {

            if (ongoingDownloads.containsKey(pkg)) {
                index = new ArrayList<>(ongoingDownloads.keySet()).indexOf(pkg);
                Log.d(TAG8, "onPurchaseStart/" + pkg + "/index/" + index);

                if (index <= ongoingLimit - 1) {
                    pos = ongoingPosition(index);
                    Log.d(TAG8, "onPurchaseStart/" + pkg + "/positionInDisplay/" + pos);
                    if (pos >= 0) {
                        final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);

                        if (holder instanceof AppItemViewHolder) {
                            final AppItemViewHolder viewHolder = (AppItemViewHolder) holder;
                            viewHolder.showConnectingState();
                        }
                    }
                }
            } else {
                mainActivity.runOnUiThread(() ->
                        onPackagePurchaseStart(pkg));
            }
        }
    }

    @Override
    public void onInstallStart(final DownloadKey app) {

        executor.submit(() ->
                handleInstallStart(app));
    }

    @Override
    public void onInstallFailed(final DownloadKey app) {
        selectPackage(app.packageName);

        executor.submit(() ->
                handleInstallFailed(app));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG8, "onPause");
        super.onPause();
    }

    /**
     * Same lookup as handleInstallFailed, but marks the row as having started installing.
     */
    private void handleInstallStart(final DownloadKey app) {
        final int ongoingPositionInDisplay;
        int index;
        RecyclerView.ViewHolder holder;
        if (ongoingDownloads.containsKey(app.packageName)) {
            index = new ArrayList<>(ongoingDownloads.keySet()).indexOf(app.packageName);

            if (index + 1 <= ongoingLimit) {
                ongoingPositionInDisplay = ongoingPosition(index);

                if (ongoingPositionInDisplay >= 0) {
                    holder = recyclerView.findViewHolderForAdapterPosition(ongoingPositionInDisplay);

                    if (holder instanceof AppItemViewHolder) {
                        mainActivity.runOnUiThread(() ->
                                applyOngoingInstallStart(holder, app));
                    }
                }
            }
        } else if (waitInstallPackages.containsKey(app.packageName)) {
            index = new ArrayList<>(waitInstallPackages.keySet()).indexOf(app.packageName);

            final int waitInstallPositionInDisplay;
            int lastWaitInstallItem = countOngoingRows() + waitInstallLimit;

            Log.d(TAG8, "onInstallStart/index/" + index + "/lastWaitInstallItem/" + lastWaitInstallItem);

            if (index + 1 <= lastWaitInstallItem) {
                waitInstallPositionInDisplay = waitInstallPosition(index);

                Log.d(TAG8, "onInstallStart/positionInDisplay/" + waitInstallPositionInDisplay);

                if (waitInstallPositionInDisplay >= 0) {
                    holder = recyclerView.findViewHolderForAdapterPosition(waitInstallPositionInDisplay);

                    if (holder instanceof AppItemViewHolder) {
                        mainActivity.runOnUiThread(() ->
                                applyInstallStartStatus(holder, app));
                    }
                }
            }
        }
    }

    /**
     * Runs on executor. loadData then queues the rebuild on the UI thread.
     */
    private void handlePackageList(final List<String> packages) {
        for (String pkg : packages) {
            selectPackage(pkg);
        }

        if (getView() != null && !isLoading) {
            loadData();
        }
    }

    /**
     * Finds the rows of one section by their item class: FeaturedAppItem for ongoing, ListAppItem
     * for wait install, GridAppItem for failed and BannerAppItem for updates. It returns the first
     * matching row and the first row after the run. With header, F, F, header, L, ONGOING gives
     * {1, 3}. Both stay -1 when no row matches, and the second stays -1 when the run reaches the
     * end of the list.
     */
    private int[] getSectionRange(int section) {
        final int[] indices = {-1, -1};
        boolean found;

        for (int i = 0; i < displayList.size(); i++) {
            final ListItemBase item = displayList.get(i);
            switch (section) {
                case Section.ONGOING:
                    found = item instanceof FeaturedAppItem;
                    break;
                case Section.WAIT_INSTALL:
                    found = item instanceof ListAppItem;
                    break;
                case Section.FAILED:
                    found = item instanceof GridAppItem;
                    break;
                case Section.UPDATES:
                    found = item instanceof BannerAppItem;
                    break;
                default:
                    found = false;
            }

            if (found) {

                if (indices[0] == -1) {
                    indices[0] = i;
                }
            } else if (indices[0] >= 0) {

                if (indices[1] == -1) {
                    indices[1] = i;
                    return indices;
                }
            }
        }
        return indices;
    }

    /**
     * Moves pkg into the ongoing section and returns the changes, taking it out of wait install,
     * failed or updates first. It returns nothing without a view or when pkg is already ongoing.
     * In the update case it removes the map entry itself and adds a REMOVED at the row that
     * updatesPosition gives.
     */
    private List<Change> refreshPackage(final String pkg) {
        final List<Change> result = new ArrayList<>();

        if (getView() == null || ongoingDownloads.containsKey(pkg)) {
            return result;
        }
        Log.d(TAG8, "checkAddPackageToWaitDownload " + pkg);

        int index;
        int positionInDisplay;
        // The section's header goes with its last row, and the updates header with the last
        // download section; addOngoingItem puts it back at row 0.
        if (waitInstallPackages.containsKey(pkg)) {
            result.addAll(removeWaitInstallItem(pkg, true));
        } else if (failedPackages.containsKey(pkg)) {
            result.addAll(removeFailedItem(pkg, true));
        } else if (updatePackages.containsKey(pkg)) {

            index = new ArrayList<>(updatePackages.keySet()).indexOf(pkg);
            updatePackages.remove(pkg);
            positionInDisplay = updatesPosition(index);
            if (positionInDisplay >= 0) {

                result.add(new Change(ChangeType.REMOVED, positionInDisplay, null));
            }
        }

        List<Change> extra = addOngoingItem(pkg);

        result.addAll(extra);

        return result;
    }

    /**
     * Appends pkg to ongoingDownloads and returns the inserts, each position set for the list as
     * the earlier steps leave it. From an empty list: updates header at 0, no-items row at
     * countAllRows() + 1 = 1, downloads header at 0, then the package at 1. Applied, that gives
     * downloads header, package, updates header, no-items row. A null item from the database
     * returns nothing.
     */
    private List<Change> addOngoingItem(final String pkg) {
        int positionInDisplay;
        ListItemBase itemInfo;
        final List<Change> result = new ArrayList<>();

        if (getView() == null) {
            return result;
        }

        Log.d(TAG8, "addPackageToWaitDownload " + pkg);

        itemInfo = database.getDownloadItem(pkg, Section.ONGOING, currentSnapshot);

        if (itemInfo == null) {
            Log.e(TAG8, "addPackageToWaitDownload " + pkg + " app is null");
            return result;
        }


        if (ongoingDownloads.size() == 0
                && waitInstallPackages.size() == 0
                && failedPackages.size() == 0) {
            Log.d(TAG8, "handleDownloadClicked/AddingUpdatesHeader/index/0");
            result.add(new Change(ChangeType.INSERTED, 0, createUpdatesHeader()));
        }

        // The no-items row is added only when there are no updates and the last row is not already
        // one.
        if (updatePackages.size() == 0) {

            if (displayList.isEmpty() || !(displayList.get(displayList.size() - 1) instanceof HeaderItem)) {
                int index = countAllRows() + 1;
                Log.d(TAG8, "handleDownloadClicked/AddingNoUpdatesRow/index/" + index);

                result.add(new Change(ChangeType.INSERTED, index, createNoItemsRow()));
            }
        }

        ongoingDownloads.put(pkg, itemInfo);

        if (ongoingDownloads.size() == 1) {
            Log.d(TAG8, "handleDownloadClicked/AddingDownloadHeader/index/0");
            result.add(new Change(ChangeType.INSERTED, 0, createDownloadsHeader()));
        } else if (ongoingDownloads.size() >= ongoingLimit) {

            result.add(new Change(ChangeType.CHANGED, 0, createDownloadsHeader()));
        }

        positionInDisplay =
                ongoingPosition(new ArrayList(ongoingDownloads.keySet()).indexOf(pkg));

        if (positionInDisplay >= 0) {
            // ongoingPosition tests row 0 of the list as it is before these changes. With no
            // header there yet it gives 0, and the row moves to 1, under the header inserted
            // above.
            positionInDisplay = positionInDisplay == 0 ? positionInDisplay + 1 : positionInDisplay;

            Log.d(TAG8, "handleDownloadClicked/AddingDownload/" + pkg + "/index/" + positionInDisplay);
            result.add(new Change(ChangeType.INSERTED, positionInDisplay, ongoingDownloads.get(pkg)));
        }
        
        return result;
    }

    /**
     * Puts pkg first in failedPackages and returns changes that show it as the first failed row.
     * When the section is shown, its header is refreshed if it already holds the limit of rows,
     * and each row after the new one is rebound or, once the limit is reached, removed. Otherwise
     * a header goes in at countDownloadRows() with the row after it: with one ongoing and no
     * waiting package, header at 2 and row at 3. A null item returns nothing.
     */
    private List<Change> addFailedItem(final String pkg) {
        final List<Change> result = new ArrayList<>();

        ListItemBase itemInfo = database.getDownloadItem(pkg, Section.FAILED, currentSnapshot);

        if (itemInfo == null) {
            return result;
        }

        LinkedHashMap<String, ListItemBase> temp = new LinkedHashMap<>(failedPackages);

        failedPackages.clear();

        failedPackages.put(pkg, itemInfo);

        failedPackages.putAll(temp);

        final int[] indices = getSectionRange(Section.FAILED);

        Log.d(TAG8, "handleDownloadFailed/range/" + indices[0] + "-" + indices[1]);

        Change change;

        if (indices[0] >= 0 && indices[1] >= 0) {

            if (indices[1] - indices[0] >= failedLimit) {
                change = new Change(ChangeType.CHANGED, indices[0] - 1, createFailedHeader());
                result.add(change);
            }
        } else {
            indices[0] = countDownloadRows() + 1;
            indices[1] = indices[0];


            Log.d(TAG8, "handleDownloadFailed/AddingHeader/index/" + (indices[0] - 1));
            change = new Change(ChangeType.INSERTED, indices[0] - 1, createFailedHeader());
            result.add(change);
        }
        Log.d(TAG8, "handleDownloadFailed/range/" + indices[0] + "-" + indices[1]);
        Log.d(TAG8, "handleDownloadFailed/displayableList/AddNextItem/" + pkg + "/index/" + indices[0]);

        change = new Change(ChangeType.INSERTED, indices[0], failedPackages.get(pkg));
        result.add(change);

        // With a limit of 2 and failed rows at 4 and 5 (run end 6), the new row goes in at 4. Then
        // i = 5, j = 1 rebinds row 5 to the item read from row 4, which the insert moves there.
        // Finally i = 6, j = 2 removes row 6, the old second row pushed past the limit.
        for (int i = indices[0] + 1, j = 1; i <= indices[1]; i++, j++) {

            if (j >= failedLimit) {
                change = new Change(ChangeType.REMOVED, i, null);
            } else {
                change = new Change(ChangeType.CHANGED, i, displayList.get(i - 1));
            }
            result.add(change);
        }

        return result;
    }

    /**
     * Same scheme as addFailedItem, for the wait install section. A new section's header goes at
     * countOngoingRows() and its row right after it.
     */
    private List<Change> addWaitInstallItem(final String pkg) {
        final List<Change> result = new ArrayList<>();

        ListItemBase itemInfo = database.getDownloadItem(pkg, Section.WAIT_INSTALL, currentSnapshot);

        if (itemInfo == null) {
            return result;
        }

        LinkedHashMap<String, ListItemBase> temp = new LinkedHashMap<>(waitInstallPackages);

        waitInstallPackages.clear();

        waitInstallPackages.put(pkg, itemInfo);

        waitInstallPackages.putAll(temp);

        Change change;
        final int[] indices = getSectionRange(Section.WAIT_INSTALL);

        if (indices[0] >= 0 && indices[1] >= 0) {
            if (indices[1] - indices[0] >= waitInstallLimit) {
                change = new Change(ChangeType.CHANGED, indices[0] - 1, createWaitInstallHeader());

                result.add(change);
            }
        } else {
            indices[0] = countOngoingRows() + 1;
            indices[1] = indices[0];

            change = new Change(ChangeType.INSERTED, indices[0] - 1, createWaitInstallHeader());

            result.add(change);

        }

        change = new Change(ChangeType.INSERTED, indices[0], waitInstallPackages.get(pkg));

        result.add(change);

        // Unlike addFailedItem, this loop stops at the first removal.
        for (int i = indices[0] + 1, j = 1; i <= indices[1]; i++, j++) {

            if (j >= waitInstallLimit) {
                change = new Change(ChangeType.REMOVED, i, null);

                result.add(change);

                return result;
            } else {
                change = new Change(ChangeType.CHANGED, i, displayList.get(i - 1));
            }

            result.add(change);
        }
        return result;
    }

    /**
     * With updateLists, drops pkg from ongoingDownloads and returns the changes that remove its
     * row, pull the next package into the last shown slot and drop empty headers; pkg must be in
     * the map, or keys.remove(-1) throws. Without updateLists the map is untouched and the row of
     * index 0 is targeted, or index -1 when pkg is past the limit. All positions are read from
     * displayList before the batch is applied.
     */
    private List<Change> removeOngoingItem(String pkg, boolean updateLists) {
        final List<Change> result = new ArrayList<>();

        if (getView() == null) {
            return result;
        }

        int positionInDisplay;
        final List<String> keys = new ArrayList<>(ongoingDownloads.keySet());
        int index = keys.indexOf(pkg);

        if (updateLists) {
            ongoingDownloads.remove(pkg);
            keys.remove(index);
        } else if (index >= ongoingLimit) {
            index = -1;
        } else {
            index = 0;
        }

        positionInDisplay = ongoingPosition(index);

        // The FeaturedAppItem check keeps a header or another section's row from being removed
        // when the computed row is not an ongoing row. An example is row 0 from
        // ongoingPosition(-1) when a header is there.
        if (positionInDisplay >= 0 && displayList.get(positionInDisplay) instanceof FeaturedAppItem) {

            Log.d(TAG8, "handleOngoingDownloadRemoved/displayableList/Remove/" + pkg + "/index/" + positionInDisplay);
            result.add(new Change(ChangeType.REMOVED, positionInDisplay, null));

            if (updateLists) {

                // Example with A, B, C and a limit of 2, rows header, A, B. Removing A leaves keys
                // B, C, and next is C. getSectionRange on the unchanged list gives {1, 3}. The
                // batch removes row 1, refreshes the header, rebinds row 1 (now B) and inserts C
                // at 2.
                if (ongoingDownloads.size() >= ongoingLimit) {
                    String nextOngoingDownloadItem = keys.get(ongoingLimit - 1);
                    final int[] indices = getSectionRange(Section.ONGOING);

                    if (indices[1] - 1 >= 0) {
                        //add updated header from here.
                        result.add(new Change(ChangeType.CHANGED, indices[0] - 1, createDownloadsHeader()));

                        Log.d(TAG8, "handleOngoingDownloadRemoved/displayableList/AddNextItem/" + nextOngoingDownloadItem + "/index/" + (indices[1] - 1));
                        for (int i = positionInDisplay; i < indices[1] - 1; i++) {
                            //reposition the items accordingly.
                            result.add(new Change(ChangeType.CHANGED, i, null));
                        }
                        result.add(new Change(ChangeType.INSERTED, indices[1] - 1, ongoingDownloads.get(nextOngoingDownloadItem)));
                    }
                } else {

                    // Example with A alone, rows downloads header, A, updates header. A is removed
                    // at row 1, then its header at 0, then removeEmptyHeader removes row 0, which
                    // by then is the updates header.
                    if (ongoingDownloads.size() == 0 && positionInDisplay > 0) {

                        if (displayList.get(positionInDisplay - 1) instanceof CategoryItem) {
                            Log.d(TAG8, "handleOngoingDownloadRemoved/displayableList/RemoveDownloadsHeader/index/" + (positionInDisplay - 1));

                            //remove empty ongoing section
                            result.add(new Change(ChangeType.REMOVED, positionInDisplay - 1, null));
                        }
                    }

                    List<Change> extra = removeEmptyHeader();

                    result.addAll(extra);
                }
            }
        } else {
            Log.e(TAG8, "handleOngoingDownloadRemoved/unableToFetchNewApp/positionInDisplay=" + positionInDisplay);
        }
        
        return result;
    }

    /**
     * index is read before the entry goes. updatesPosition depends only on the download maps, so
     * removing the entry first does not move the result. Only a BannerAppItem row is removed.
     */
    private List<Change> removeUpdateItem(String pkg) {
        final List<Change> result = new ArrayList<>();

        if (getView() == null) {
            return result;
        }

        int positionInDisplay;
        final int index = new ArrayList<>(updatePackages.keySet()).indexOf(pkg);

        Log.d(TAG8, "handleUpdateRemoved/index/" + index);

        updatePackages.remove(pkg);
        positionInDisplay = updatesPosition(index);

        if (positionInDisplay >= 0 && displayList.get(positionInDisplay) instanceof BannerAppItem) {

            Log.d(TAG8, "handleUpdateRemoved/displayableList/Remove/" + pkg + "/index/" + positionInDisplay);
            result.add(new Change(ChangeType.REMOVED, positionInDisplay, null));
        } else {
            Log.e(TAG8, "handleUpdateRemoved/unableToFetchNewApp/positionInDisplay=" + positionInDisplay);

        }


        return result;
    }

    /**
     * Same scheme as removeOngoingItem, for the failed section, with rows found by failedPosition
     * and checked to be GridAppItem.
     */
    private List<Change> removeFailedItem(String pkg, boolean updateLists) {
        List<Change> extra;
        final List<Change> result = new ArrayList<>();

        if (getView() == null) {
            return result;
        }

        int positionInDisplay;
        final List<String> keys = new ArrayList<>(failedPackages.keySet());
        int index = keys.indexOf(pkg);

        if (updateLists) {
            failedPackages.remove(pkg);
            keys.remove(index);
        } else if (index >= failedLimit) {
            index = -1;
        } else {
            index = 0;
        }

        positionInDisplay = failedPosition(index);

        if (positionInDisplay >= 0 && displayList.get(positionInDisplay) instanceof GridAppItem) {

            Log.d(TAG8, "handleFailedRemoved/displayableList/Remove/" + pkg + "/index/" + positionInDisplay);
            result.add(new Change(ChangeType.REMOVED, positionInDisplay, null));

            if (updateLists) {

                // Unlike removeOngoingItem, the header refresh here is added before the run's end
                // is checked.
                if (failedPackages.size() >= failedLimit) {
                    String nextFailedDownloadItem = keys.get(failedLimit - 1);
                    final int[] indices = getSectionRange(Section.FAILED);
                    //add updated header from here.
                    result.add(new Change(ChangeType.CHANGED, indices[0] - 1, createFailedHeader()));

                    Log.d(TAG8, "handleFailedRemoved/range/" + indices[0] + "-" + indices[1]);

                    if (indices[1] - 1 >= 0) {

                        Log.d(TAG8, "handleFailedRemoved/displayableList/AddNextItem/" + nextFailedDownloadItem + "/index/" + (indices[1] - 1));
                        for (int i = positionInDisplay; i < indices[1] - 1; i++) {
                            //reposition the items accordingly.
                            result.add(new Change(ChangeType.CHANGED, i, null));
                        }
                        result.add(new Change(ChangeType.INSERTED, indices[1] - 1, failedPackages.get(nextFailedDownloadItem)));
                    }
                } else {

                    if (failedPackages.size() == 0 && positionInDisplay > 0) {

                        if (displayList.get(positionInDisplay - 1) instanceof CategoryItem) {

                            //remove empty failed section
                            result.add(new Change(ChangeType.REMOVED, positionInDisplay - 1, null));
                        }
                    }
                    extra = removeEmptyHeader();

                    result.addAll(extra);
                }
            }
        } else {
            Log.e(TAG8, "handleFailedRemoved/unableToFetchNewApp/positionInDisplay=" + positionInDisplay);

        }

        return result;
    }

    /**
     * Same scheme as removeOngoingItem, for the wait install section, with rows found by
     * waitInstallPosition and checked to be ListAppItem.
     */
    private List<Change> removeWaitInstallItem(String pkg, boolean updateLists) {
        List<Change> extra;
        final List<Change> result = new ArrayList<>();

        if (getView() == null) {
            return result;
        }

        int positionInDisplay;
        final List<String> keys = new ArrayList<>(waitInstallPackages.keySet());
        int index = keys.indexOf(pkg);

        if (updateLists) {
            waitInstallPackages.remove(pkg);
            keys.remove(index);
        } else if (index >= waitInstallLimit) {
            index = -1;
        } else {
            index = 0;
        }

        positionInDisplay = waitInstallPosition(index);

        if (positionInDisplay >= 0 && displayList.get(positionInDisplay) instanceof ListAppItem) {

            Log.d(TAG8, "handleWaitInstallRemoved/displayableList/Remove/" + pkg + "/index/" + positionInDisplay);
            result.add(new Change(ChangeType.REMOVED, positionInDisplay, null));

            if (updateLists) {

                if (waitInstallPackages.size() >= waitInstallLimit) {
                    String nextWaitInstallDownloadItem = keys.get(waitInstallLimit - 1);
                    final int[] indices = getSectionRange(Section.WAIT_INSTALL);

                    if (indices[1] - 1 >= 0) {
                        //add updated header from here.
                        result.add(new Change(ChangeType.CHANGED, indices[0] - 1, createWaitInstallHeader()));
                        Log.d(TAG8, "handleWaitInstallRemoved/displayableList/AddNextItem/" + nextWaitInstallDownloadItem + "/index/" + (indices[1] - 1));
                        for (int i = positionInDisplay; i < indices[1] - 1; i++) {
                            //reposition the items accordingly.
                            result.add(new Change(ChangeType.CHANGED, i, null));
                        }
                        result.add(new Change(ChangeType.INSERTED, indices[1] - 1, waitInstallPackages.get(nextWaitInstallDownloadItem)));
                    }
                } else {
                    if (waitInstallPackages.size() == 0 && positionInDisplay > 0) {

                        if (displayList.get(positionInDisplay - 1) instanceof CategoryItem) {
                            //remove empty wait-install section
                            result.add(new Change(ChangeType.REMOVED, positionInDisplay - 1, null));
                        }
                    }
                    extra = removeEmptyHeader();

                    result.addAll(extra);
                }

            }
        } else {
            Log.e(TAG8, "handleWaitInstallRemoved/unableToFetchNewApp/positionInDisplay=" + positionInDisplay);
        }

        return result;
    }

    /**
     * Runs on the UI thread. Removes pkg from the first download section that holds it, checking
     * ongoing first. It then adds pkg to the top of the updates when the database has an update,
     * and posts both as one batch.
     */
    private void handleUpdateAdded(final String pkg) {
        List<Change> extra;

        final List<Change> result = new ArrayList<>();

        if (ongoingDownloads.containsKey(pkg)) {
            extra = removeOngoingItem(pkg, true);

            result.addAll(extra);
        } else if (waitInstallPackages.containsKey(pkg)) {

            extra = removeWaitInstallItem(pkg, true);

            result.addAll(extra);

        } else if (failedPackages.containsKey(pkg)) {
            extra = removeFailedItem(pkg, true);

            result.addAll(extra);
        }

        extra = checkAddPackageToUpdate(pkg);

        result.addAll(extra);

        if (result.size() > 0) {
            postChanges(result);
        }
    }

    /**
     * Returns nothing when the database has no update for pkg. Otherwise pkg goes first in
     * updatePackages and its row goes first among the update rows. When it is the only update and
     * the last row is the no-items row, that row is removed via -1, so displayList must not be
     * empty then.
     */
    private List<Change> checkAddPackageToUpdate(final String pkg) {
        final List<Change> result = new ArrayList<>();

        if (database.hasUpdate(pkg)) {

            // An update already listed leaves its row first, so it is not listed twice.
            if (updatePackages.containsKey(pkg)) {
                result.addAll(removeUpdateItem(pkg));
            }

            LinkedHashMap<String, ListItemBase> temp = new LinkedHashMap<>(updatePackages);

            updatePackages.clear();

            updatePackages.put(pkg, database.getUpdateItem(pkg, currentSnapshot));

            updatePackages.putAll(temp);

            if (updatePackages.size() == 1) {

                if (displayList.get(displayList.size() - 1) instanceof HeaderItem) {
                    Log.d(TAG8, "checkAddPackageToUpdate/RemoveNoItemsRow/index/" + (displayList.size() - 1));

                    result.add(new Change(ChangeType.REMOVED, -1, null));
                }
            }

            //get the right index
            int updateListSize = countAllRows();
            // With one ongoing and two failed packages, countAllRows() is 2 + 3 = 5, so the
            // updates header is row 5 and the update goes to 6. With no download section there is
            // no header, and the row goes to 0.
            int index = updateListSize > 0 ? 1 + updateListSize : updateListSize;

            Log.d(TAG8, "checkAddPackageToUpdate/AddingUpdate/" + pkg + "/index/" + index);
            result.add(new Change(ChangeType.INSERTED, index, updatePackages.get(pkg)));
        }

        return result;
    }

    /**
     * Moves pkg from ongoing to wait install in one batch. The add comes first, so the wait
     * install map is non-empty when removeOngoingItem calls removeEmptyHeader, and the updates
     * header stays. If addWaitInstallItem finds no item, only the ongoing removal is posted.
     */
    private void completeDownloadWithUpdate(final String pkg) {
        List<Change> extra;
        final List<Change> result = new ArrayList<>();

        extra = addWaitInstallItem(pkg);

        result.addAll(extra);

        extra = removeOngoingItem(pkg, true);

        result.addAll(extra);

        if (result.size() > 0) {
            postChanges(result);
        }
    }

    /**
     * Removes the updates header once all download sections are empty
     */
    private List<Change> removeEmptyHeader() {
        final List<Change> result = new ArrayList<>();

        if (ongoingDownloads.size() == 0
                && waitInstallPackages.size() == 0
                && failedPackages.size() == 0) {
            Log.d(TAG8, "checkRemoveUpdatesHeader/displayableList/RemoveUpdatesHeader/index/0");
            // Callers add this after removing the last section's row and header, so once those are
            // applied, row 0 is the updates header.
            result.add(new Change(ChangeType.REMOVED, 0, null));
        }

        return result;
    }

    /**
     * Same as completeDownloadWithUpdate, moving pkg into the failed section instead.
     */
    private void completeDownloadFailed(final String pkg) {
        List<Change> extra;
        final List<Change> result = new ArrayList<>();

        extra = addFailedItem(pkg);

        result.addAll(extra);

        extra = removeOngoingItem(pkg, true);

        result.addAll(extra);

        if (result.size() > 0) {
            postChanges(result);
        } else {
            // Clears the flag set by handleDownloadFailed when nothing has to be applied.
            isLoading = false;
        }
    }

    /**
     * Runs on the UI thread. Takes pkg out of wait install, failed or updates. When the database
     * has a download item for pkg, it is appended to ongoing, with the same header and no-items
     * steps as addOngoingItem. refreshState runs before the batch is posted.
     */
    private void handleDownloadClicked(final String pkg) {
        List<Change> extra;
        final List<Change> result = new ArrayList<>();

        if (waitInstallPackages.containsKey(pkg)) {
            extra = removeWaitInstallItem(pkg, true);
            result.addAll(extra);
        } else if (failedPackages.containsKey(pkg)) {
            extra = removeFailedItem(pkg, true);
            result.addAll(extra);
        } else if (updatePackages.containsKey(pkg)) {
            extra = removeUpdateItem(pkg);
            result.addAll(extra);
        }

        if (database.hasDownload(pkg)) {
            ListItemBase itemInfo = database.getDownloadItem(pkg, Section.ONGOING, currentSnapshot);

            if (itemInfo != null) {

                if (ongoingDownloads.size() == 0
                        && waitInstallPackages.size() == 0
                        && failedPackages.size() == 0) {
                    Log.d(TAG8, "handleDownloadClicked/AddingUpdatesHeader/index/0");
                    result.add(new Change(ChangeType.INSERTED, 0, createUpdatesHeader()));
                }

                if (updatePackages.size() == 0) {

                    if (displayList.isEmpty() || !(displayList.get(displayList.size() - 1) instanceof HeaderItem)) {
                        int index = countAllRows() + 1;
                        Log.d(TAG8, "handleDownloadClicked/AddingNoUpdatesRow/index/" + index);

                        result.add(new Change(ChangeType.INSERTED, index, createNoItemsRow()));
                    }
                }

                ongoingDownloads.put(pkg, itemInfo);

                if (ongoingDownloads.size() == 1) {
                    Log.d(TAG8, "handleDownloadClicked/AddingDownloadHeader/index/0");
                    result.add(new Change(ChangeType.INSERTED, 0, createDownloadsHeader()));
                } else if (ongoingDownloads.size() >= ongoingLimit) {

                    result.add(new Change(ChangeType.CHANGED, 0, createDownloadsHeader()));
                }

                int positionInDisplay =
                        ongoingPosition(new ArrayList(ongoingDownloads.keySet()).indexOf(pkg));

                if (positionInDisplay >= 0) {
                    positionInDisplay = positionInDisplay == 0 ? positionInDisplay + 1 : positionInDisplay;

                    Log.d(TAG8, "handleDownloadClicked/AddingDownload/" + pkg + "/index/" + positionInDisplay);
                    result.add(new Change(ChangeType.INSERTED, positionInDisplay, ongoingDownloads.get(pkg)));
                }
            }
        }

        refreshState();

        if (!result.isEmpty()) {
            postChanges(result);
        } else {
            // With nothing to apply, the isLoading set by startDownload is cleared here instead of
            // by applyChanges.
            isLoading = false;
        }
    }

    /**
     * Moves pkg into the ongoing section through refreshPackage and posts the result, if there is
     * one.
     */
    private void onPackageProgressMissing(final String pkg) {
        final List<Change> changes = refreshPackage(pkg);

        if (changes.size() > 0) {
            postChanges(changes);
        }
    }

    /**
     * Row of the index-th update. The update rows follow the three download sections, each counted
     * as min(size + 1, limit + 1) when non-empty. Three ongoing and one failed package give 3 + 0
     * + 2 = 5, and with the updates header at row 5, index 0 is row 6. There is no limit check,
     * and displayList must hold a row at the start index.
     */
    private int updatesPosition(int index) {
        //Rows of the ongoing section, header included
        int cOngoing = ongoingDownloads.size() > 0
                ? ongoingDownloads.size() + 1 : 0;

        int ongoingSectionSize = Math.min(cOngoing, ongoingLimit + 1);

        int cWaitInstall = waitInstallPackages.size() > 0
                ? waitInstallPackages.size() + 1 : 0;

        int waitInstallSectionSize = Math.min(cWaitInstall, waitInstallLimit + 1);

        int cFailed = failedPackages.size() > 0
                ? failedPackages.size() + 1 : 0;

        int failedSectionSize = Math.min(cFailed, failedLimit + 1);

        //Update section check header
        int startIndexToDownloads = ongoingSectionSize
                + waitInstallSectionSize + failedSectionSize;

        boolean hasUpdateHeader = displayList.get(startIndexToDownloads) instanceof CategoryItem;
        int offset = hasUpdateHeader ? 1 : 0;
        return startIndexToDownloads + offset + index;
    }

    /**
     * Same as onPackageProgressMissing, used when a purchase starts.
     */
    private void onPackagePurchaseStart(final String pkg) {
        final List<Change> changes = refreshPackage(pkg);

        if (changes.size() > 0) {
            postChanges(changes);
        }
    }

    /**
     * Same as onPackageProgressMissing, used when a download starts.
     */
    private void onPackageDownloadStart(final String pkg) {
        final List<Change> changes = refreshPackage(pkg);

        if (changes.size() > 0) {
            postChanges(changes);
        }
    }

    /**
     * Applies the given changes on the list's thread: at once when called there, right after they
     * were worked out against displayList as it stands
     *
     * @param data
     */
    private synchronized void postChanges(final List<Change> data) {

        mainActivity.runOnUiThread(() -> {
            applyChanges(data);
        });
    }

    /**
     * Removes pkg's update row and, separately, its row in the first of failed, wait install or
     * ongoing that holds it. Both sets of changes go out as one batch.
     */
    private void onPackageInstalled(final String pkg) {
        List<Change> extra;
        final List<Change> changes = new ArrayList<>();

        if (updatePackages.containsKey(pkg)) {
            extra = removeUpdateItem(pkg);
            changes.addAll(extra);
        }

        if (failedPackages.containsKey(pkg)) {
            extra = removeFailedItem(pkg, true);
            changes.addAll(extra);
        } else if (waitInstallPackages.containsKey(pkg)) {
            extra = removeWaitInstallItem(pkg, true);
            changes.addAll(extra);
        } else if (ongoingDownloads.containsKey(pkg)) {
            extra = removeOngoingItem(pkg, true);
            changes.addAll(extra);
        }

        if (!changes.isEmpty()) {
            postChanges(changes);
        }
    }

    /**
     * Rebuilds every map and displayList from the database on the UI thread. Each download section
     * (downloads, then wait install, then failed) appears only when non-empty and is cut to its
     * limit. The updates header follows only if some download section exists, then every update
     * row with no limit.
     */
    private void reloadAll() {
        displayList.clear();
        ongoingDownloads.clear();
        waitInstallPackages.clear();
        failedPackages.clear();
        updatePackages.clear();

        // The adapter is told that the list was emptied: showItems notifies it again only when
        // rows come, and hides the list when none do.
        if (adapter != null) {
            notifyAdapter();
        }

        if (database.countPendingDownloads() > 0) {
            ongoingDownloads.putAll(database.getPendingDownloads(currentSnapshot));
        }

        if (database.countCompletedDownloads() > 0) {
            waitInstallPackages.putAll(database.getCompletedDownloads(currentSnapshot));
        }

        if (database.countActiveDownloads() > 0) {
            failedPackages.putAll(database.getDownloadsInRange(currentSnapshot));
        }

        // updatePackages is replaced by the returned map rather than filled, unlike the download
        // maps.
        updatePackages = database.getFreeUpdatesMap(currentSnapshot);

        boolean hasDownloadSections = false;

        if (ongoingDownloads.size() > 0) {
            displayList.add(createDownloadsHeader());
            displayList.addAll(new ArrayList<>(ongoingDownloads.values())
                    .subList(0, Math.min(ongoingDownloads.size(), ongoingLimit)));
            hasDownloadSections = true;
        }

        if (waitInstallPackages.size() > 0) {
            displayList.add(createWaitInstallHeader());
            displayList.addAll(new ArrayList<>(waitInstallPackages.values())
                    .subList(0, Math.min(waitInstallPackages.size(), waitInstallLimit)));
            hasDownloadSections = true;
        }

        if (failedPackages.size() > 0) {
            displayList.add(createFailedHeader());
            displayList.addAll(new ArrayList<>(failedPackages.values())
                    .subList(0, Math.min(failedPackages.size(), failedLimit)));
            hasDownloadSections = true;
        }

        if (hasDownloadSections) {
            displayList.add(createUpdatesHeader());
        }

        if (updatePackages.size() > 0) {
            displayList.addAll(new ArrayList<>(updatePackages.values())
                    .subList(0, updatePackages.values().size()));
        }

        refreshState();

        // isLoading is cleared before showItems, so later events are no longer skipped.
        isLoading = false;

        showItems();
    }

    /**
     * Finishes a rebuild: hides the progress bar, then shows either the list or the empty view.
     * The no-items row is appended only to a non-empty list with no updates, so a screen with
     * nothing at all shows the empty view instead.
     */
    private void showItems() {
        if (getView() == null) {
            return;
        }

        progressBar.setVisibility(View.GONE);

        if (!displayList.isEmpty()) {
            emptyView.setVisibility(View.GONE);

            if (updatePackages.size() <= 0) {
                displayList.add(createNoItemsRow());
            }

            // The first rebuild creates the adapter over displayList and then runs any pending
            // open. Later rebuilds only notify the adapter, and a pending open is then cleared
            // below without running.
            if (adapter == null) {
                adapter = new AppListAdapter(displayList);
                recyclerView.setAdapter(adapter);

                int position = this.pendingScrollPosition;
                if (position > 0) {
                    postOpenMore(position, pendingScrollTarget);
                }
            } else {
                adapter.notifyDataSetChanged();
            }

            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setText(R.string.no_items_updates);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            int position = this.pendingScrollPosition;
            // With an empty list a pending open still runs. Each section case in openMoreList then
            // stops at its empty map.
            if (position > 0) {
                postOpenMore(position, pendingScrollTarget);
            }
        }

        if (this.pendingScrollPosition > 0) {
            this.pendingScrollPosition = 0;
            pendingScrollTarget = null;
        }

        refreshOptionsMenu();
    }

    private void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the UI thread. Removes the wait install rows of pkgs and the section header, and the
     * updates header too when this was the last download section. It then lists those of pkgs that
     * have an update at the top of the updates. removeWaitInstallItem is called without
     * updateLists, so the map keeps its entries until the clear below.
     */
    private void refreshWaitInstallPackages(final List<String> pkgs) {
        final List<Change> changes = new ArrayList<>();

        final LinkedHashMap<String, ListItemBase> updatableApps
                = new LinkedHashMap<>();

        for (final String pkg : pkgs) {
            List<Change> extra;

            if (waitInstallPackages.containsKey(pkg)) {
                extra = removeWaitInstallItem(pkg, false);
                changes.addAll(extra);
            }

            if (database.hasUpdate(pkg)) {
                updatableApps.put(pkg, database.getUpdateItem(pkg, currentSnapshot));
            }
        }

        // waitInstallPosition(0) is read while the map still holds its entries. With a header at
        // the section start, the header is the row just before it.
        int positionInDisplay = waitInstallPosition(0);

        if (positionInDisplay > 0) {

            if (displayList.get(positionInDisplay - 1) instanceof CategoryItem) {

                changes.add(new Change(ChangeType.REMOVED, positionInDisplay - 1, null));
            }
        }

        // Cleared first, so removeEmptyHeader sees this section as empty and countAllRows() no
        // longer counts it. The updates header goes before the update inserts, which start at row
        // 0 when no download section is left.
        waitInstallPackages.clear();
        List<Change> extra = removeEmptyHeader();

        changes.addAll(extra);

        extra = buildInsertChanges(updatableApps);

        changes.addAll(extra);

        if (!changes.isEmpty()) {
            postChanges(changes);
        }
    }

    /**
     * Same as refreshWaitInstallPackages, for the failed section and failedPosition.
     */
    private void retryFailedPackages(final List<String> pkgs) {
        final List<Change> changes = new ArrayList<>();

        final LinkedHashMap<String, ListItemBase> updatableApps
                = new LinkedHashMap<>();

        for (final String pkg : pkgs) {
            List<Change> extra;

            if (failedPackages.containsKey(pkg)) {
                extra = removeFailedItem(pkg, false);
                changes.addAll(extra);
            }

            if (database.hasUpdate(pkg)) {
                updatableApps.put(pkg, database.getUpdateItem(pkg, currentSnapshot));
            }
        }

        int positionInDisplay = failedPosition(0);

        if (positionInDisplay > 0) {

            if (displayList.get(positionInDisplay - 1) instanceof CategoryItem) {

                changes.add(new Change(ChangeType.REMOVED, positionInDisplay - 1, null));
            }
        }

        failedPackages.clear();
        List<Change> extra = removeEmptyHeader();

        changes.addAll(extra);

        extra = buildInsertChanges(updatableApps);

        changes.addAll(extra);

        if (!changes.isEmpty()) {
            postChanges(changes);
        }
    }

    /**
     * One step of a batch for applyChanges. position is a row in the list as the earlier steps
     * leave it, or counted from the end when negative, so -1 is the last row. item is the new row
     * for INSERTED and CHANGED. REMOVED ignores it, and a CHANGED without one only rebinds the
     * row.
     */
    static final class Change {
        public ChangeType type;
        public int position;
        public ListItemBase item;

        public Change(ChangeType type, int position, ListItemBase item) {
            this.type = type;
            this.position = position;
            this.item = item;
        }
    }

    enum ChangeType {INSERTED, REMOVED, CHANGED}

    /**
     * Section ids for openMoreList and database.getDownloadItem. FAILED equals ONGOING | WAIT_INSTALL, so
     * these are distinct ids, not combinable flags.
     */
    public static final class Section {
        public static final int ONGOING = 0b00000001;
        public static final int WAIT_INSTALL = 0b00000010;
        public static final int FAILED = 0b00000011;
        public static final int UPDATES = 0b00000100;
        private static final int[] VALUES = {ONGOING, WAIT_INSTALL, FAILED, UPDATES};

        /**
         * Returns a copy, so callers cannot change VALUES.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected Section() {
        }
    }
}
