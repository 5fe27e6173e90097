/*
 * Reads the category tree from the database on the fragment's executor, then copies it into the
 * shared list and shows it on the UI thread, creating the adapter and divider once per view and
 * refreshing them on later reads. A category scroll requested early waits in pendingScroll until
 * the list appears, then brings that section into view. The options menu depends on store settings
 * and the debug flag, and most package callbacks just record names in the selection.
 */
package com.callelio.nativstore.fragments2;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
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
import com.callelio.nativstore.adapters.list.CategoryAdapter;
import com.callelio.nativstore.appitem.CategoryViewHolder;
import com.callelio.nativstore.fragments.LinearRecyclerFragment;
import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.model.AppDetails.AppSummary;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.item.Section;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.callelio.nativstore.threads.state.GopResult;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.views.CategoryDividerDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the category tree as an expandable list inside a NestedScrollView. Package callbacks only
 * add to the selection, and the tree is read each time the view is created and when a catalog
 * sync finishes.
 */
public class CategoriesFragment extends LinearRecyclerFragment {


    private static final String TAG = CategoriesFragment.class.getSimpleName();
    private ProgressBar progressBar;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private NestedScrollView scrollView;


    /**
     * Passed to the CategoryAdapter constructor; loadCategories refills this same list on the UI
     * thread rather than replacing it.
     */
    private List<ListItemBase> categories = new ArrayList<>();

    /**
     * Category id to scroll to once the list is shown; 0 means none.
     */
    private int pendingScroll = 0;

    public static CategoriesFragment newInstance(Bundle extras, MainActivity activity) {
        // Arguments are set before attachActivity, which registers this page as a service
        // listener.
        CategoriesFragment fragment = new CategoriesFragment();
        fragment.setArguments(extras);
        fragment.attachActivity(activity);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Order values 2 to 5 fix the item order: installed apps, Ask4App, settings, then
        // developer options.
        menu.add(Menu.NONE, R.id.menu_item_installed_apps, 2,
                R.string.installed_apps);
        // dao and debugMode come from attachActivity, which newInstance calls.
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
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Top padding of 10 raw pixels, not dp.
        recyclerView.setPadding(0, 10, 0, 0);

        scrollView = v.findViewById(R.id.scroll_layout);

        refreshLayout = v.findViewById(R.id.swipe_container);
        progressBar = v.findViewById(R.id.progress_bar);
        emptyView = v.findViewById(R.id.tv_empty_msg);

        // Swipe refresh stays off on this page.
        refreshLayout.setEnabled(false);

        // The database read runs on the executor so it stays off the UI thread.
        executor.submit(() -> loadCategories());
    }

    private void showCategories() {
        // Guard for a load finishing after the view is gone.
        if (getView() == null) return;
        if (categories.size() > 0) {
            // First show on this view makes the adapter and adds the divider once; later loads
            // reuse the adapter, clearing the pool of recycled views before redrawing everything.
            if (recyclerView.getAdapter() == null) {

                CategoryAdapter categoryAdapter = new CategoryAdapter(categories, this);
                categoryAdapter.scrollView = this.scrollView;
                this.setAdapter(categoryAdapter);

                CategoryDividerDecoration divider = new
                        CategoryDividerDecoration(getResources().getDrawable(R.drawable.category_divider));

                recyclerView.addItemDecoration(divider);

            } else {

                recyclerView.getRecycledViewPool().clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }


            // Runs any scroll requested before the list was ready; pendingScroll is reset to 0
            // either way.
            scrollToPending(pendingScroll);

            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

        } else {

            // An empty tree shows the no-categories message instead of the list.
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            emptyView.setText(R.string.no_items_categories);
            emptyView.setVisibility(View.VISIBLE);


        }
    }


    @Override
    public void onAppDetailsLoaded(LoginResult item, boolean success, AppSummary accountInfo) {
        super.onAppDetailsLoaded(item, success, accountInfo);
    }

    @Override
    public void onAppStateChanged(DownloadKey key, boolean success) {
        // Only records the package; nothing is redrawn here or in the callbacks below that do the
        // same.
        selectPackage(key.packageName);
    }

    @Override
    public void onAppStateChanged(GopResult parameter, boolean success) {
        super.onAppStateChanged(parameter, success);
    }

    @Override
    public void onTaskCompleted(AppInfoResult result) {
        selectPackage(result.app.packageName);
    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncProgress(int processed, int total) {

    }

    @Override
    public void onSyncFinished() {
        // The first start's sync fills the tree only after this page was made, so every finished
        // catalog sync reads it again.
        if (getView() != null) {
            // Skipped once the view is gone; the next view creation loads the tree anyway.
            executor.submit(() -> loadCategories());
        }
    }

    @Override
    public void onSyncCancelled() {

    }

    @Override
    public void onTaskCompleted(GetUpdates.UpdateResult result) {
        // Merged on the UI thread, where the selection changes; nothing is redrawn.
        mainActivity.runOnUiThread(() -> addUpdates(result));
    }

    private void addUpdates(GetUpdates.UpdateResult result) {
        final List<String> packages = new ArrayList<>();



        // For example gp [a], updated [a, b], removed [] gives packages [a, a, b], and
        // selectPackage keeps a and b once.
        if (result.gpUpdatePackages.length > 0) {
            packages.addAll(Arrays.asList(result.gpUpdatePackages));
        }

        if (result.updatedPackages.length > 0) {
            packages.addAll(Arrays.asList(result.updatedPackages));
        }

        if (result.removedPackages.length > 0) {
            packages.addAll(Arrays.asList(result.removedPackages));
        }

        if (packages.size() > 0) {
            for (String pkg : packages) {
                selectPackage(pkg);
            }
        }

    }

    @Override
    public void onDownloadStart(String packageName) {
        selectPackage(packageName);
    }

    @Override
    public void onDownloadRemoved(String packageName) {
        selectPackage(packageName);
    }

    @Override
    public void onInstallCompleted(String packageName) {
        selectPackage(packageName);
    }

    @Override
    public void onPackageError(String packageName) {
        selectPackage(packageName);
    }

    @Override
    public void onPackageStatusChanged(String packageName, boolean successful) {
        selectPackage(packageName);
    }

    @Override
    public void onPackageStarted(String packageName) {
        selectPackage(packageName);

    }

    @Override
    public void onDownloadProgress(String packageName, long totalBytes, long downloadedBytes) {

    }

    @Override
    public void onProgressUpdated(int progress, int total) {

    }

    @Override
    public void onInstallStart(DownloadKey key) {
        selectPackage(key.packageName);
    }

    @Override
    public void onInstallFailed(DownloadKey key) {
        selectPackage(key.packageName);
    }

    @Override
    public void onDownloadCompleted(DownloadKey key, boolean success) {
        selectPackage(key.packageName);
    }

    @Override
    public void onPackagesLoaded(List<String> result) {
        // An empty list skips the trip to the UI thread, where the selection changes.
        if (result.size() > 0) {
            mainActivity.runOnUiThread(() -> addPackages(result));
        }

    }

    @Override
    public void onPackagesRemoved(List<String> result) {
        // Removed packages are also added to the selection, skipping names already there.
        selectPackages(result);
    }

    @Override
    public void onPackagesLoaded(List<String> result, boolean notify) {
        // Reached through loadAsync, on the UI thread. The selection changes only when notify is
        // set.
        mainActivity.runOnUiThread(this::setAppBarTitle);
        // The title is reset on every call, whatever notify is.
        if (notify) {
            selectPackages(result);
        }
    }


    private void setAppBarTitle() {

        mainActivity.setTitle(
                getString(R.string.app_name));

    }

    private void addPackages(List<String> result) {
        for (String p : result) {
            selectPackage(p);
        }

    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings, Ask4App and installed apps report the item handled; the debug item opens
        // developer options and then takes the superclass result.
        int id = item.getItemId();

        if (id == R.id.menu_item_settings) {
            GeneralUtils.openSettings(getActivity());
            return true;
        } else if (id == R.id.menu_item_debug) {
            GeneralUtils.openDeveloperOptions(getActivity());
        } else if (id == R.id.menu_item_ask4app) {
// Ask4App
            GeneralUtils.startAsk4AppActivity(getActivity());
            return true;
        } else if (id == R.id.menu_item_installed_apps) {

            mainActivity.navigator.showInstalledApps();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void loadCategories() {
        // Runs on an executor thread. The categories list, which the adapter shows, is refilled
        // on the UI thread, before showCategories.
        final List<ListItemBase> data = mainActivity.database.getCategoryTree();

        // Swapped in one UI-thread step, so the list is never half-filled while shown.
        mainActivity.runOnUiThread(() -> {
            categories.clear();
            categories.addAll(data);
            showCategories();
        });


    }

    public void setPendingScroll(int categoryId) {
        // Before the view, list and adapter exist the id is stored and showCategories applies it
        // later; id 7 requested during loading scrolls once the tree appears.
        if (getView() == null || categories.isEmpty() || recyclerView.getAdapter() == null) {
            pendingScroll = categoryId;
        } else {
            scrollToPending(categoryId);

        }
    }

    private void scrollToPending(int categoryId) {
        // Ids of 0 or less request nothing.
        if (categoryId > 0) {
            // Posted to run on a later turn of the UI thread rather than inside the current call.
            scrollView.post(() -> scrollToPosition(categoryId));
        }
        // Cleared at once, so the same request does not run again on the next showCategories.
        this.pendingScroll = 0;

    }

    // Expands the section with the given id and scrolls it into view.
    private void scrollToPosition(int categoryId) {
        // pos becomes the list index of the Section whose sectionId matches, or stays -1 if none.
        int pos = -1;
        if (!categories.isEmpty()) {
            for (int i = 0; i < categories.size(); i++) {
                ListItemBase item = categories.get(i);
                if (item instanceof Section) {
                    if (((Section) item).sectionId == categoryId) {
                        pos = i;
                        break;
                    }
                }
            }
        }

        if (pos >= 0) {

            // Null when no holder is laid out at that position; then nothing scrolls and a type
            // mismatch is logged.
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(pos);
            if (viewHolder instanceof CategoryViewHolder) {
                CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
                CategoryAdapter adapter = (CategoryAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    // Passes whether this row is the one the adapter marks as expanded, along with
                    // the holder.
                    boolean isExpanded = pos == adapter.expandedPosition;
                    adapter.setExpanded(pos, isExpanded, holder);
                }
                int current = scrollView.getScrollY();
                View child = holder.container;
                final Point offset = new Point();
                // offset ends as the container's position within the scroll view's content.
                accumulateOffset(scrollView, child.getParent(), child, offset);
                // Stops 12 px above the row when there is room; 400 becomes 388, while 8 stays 8.
                if (offset.y >= 12) offset.y -= 12;


                // Only scrolls down: with scrollY at 100 the view animates to 388 over 500 ms; at
                // 500 it stays.
                if (offset.y > current) {
                    ObjectAnimator animator = ObjectAnimator
                            .ofInt(scrollView, "scrollY", offset.y);
                    animator.setDuration(500);
                    animator.start();
                }

            } else {
                Log.e(TAG, "type mismatch");
            }
        } else {
            Log.e(TAG, "pos mismatch");
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.fragment_categories);
    }

    @Override
    public String getSubtitle(Context context) {
        // The subtitle repeats the title string.
        return context.getString(R.string.fragment_categories);
    }
}
