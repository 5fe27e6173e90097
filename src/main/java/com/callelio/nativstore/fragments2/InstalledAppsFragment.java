/*
 * Lists the installed apps. onViewCreated shows a progress bar and calls resetPage, which runs
 * loadAppsInBackground on the executor. That method waits briefly, reads the apps from the
 * database and hands them to showApps on the UI thread, which fills the list or shows a not-found
 * message. onSyncFinished is the one reload path: onDataChanged and both onPackagesLoaded
 * overloads also go through it, and it does nothing without a view. Most download and install
 * callbacks only call selectPackage and leave the shown rows as they are.
 */
package com.callelio.nativstore.fragments2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.callelio.nativstore.model.AppDetails;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.callelio.nativstore.threads.state.GopResult;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.views.ItemDividerDecoration;

import java.util.List;

public class InstalledAppsFragment extends SwipeListFragment {
    public static final String TAG = InstalledAppsFragment.class.getSimpleName();

    /**
     * Shown with the not-found text when a load returns no apps. This and the two views below are
     * looked up in onViewCreated and are null before it.
     */
    protected TextView emptyMessageView;

    protected SwipeRefreshLayout swipeRefresh;

    /**
     * Found by R.id.progress_bar in this fragment's view, kept apart from the inherited
     * progressBar field.
     */
    protected ProgressBar progressBar2;

    public static InstalledAppsFragment newInstance(Bundle args, MainActivity activity) {
        InstalledAppsFragment fragment = new InstalledAppsFragment();
        fragment.setArguments(args);
        fragment.attachActivity(activity);
        return fragment;
    }


    /**
     * Starts a background load of installed apps, from onViewCreated and from onSyncFinished.
     */
    private void resetPage() {
        Log.d(TAG, "getApps");
        this.executor.execute(this::loadAppsInBackground);

    }

    private void setAppBarTitle() {
        this.mainActivity.setTitle(this.getString(R.string.app_name));
    }

    /**
     * Runs on the executor and waits 300 ms before querying. If the sleep is interrupted, the
     * trace is printed and loading carries on. The list is cleared and refilled on the UI thread,
     * with showApps, so the shown list never changes under the adapter.
     */
    private void loadAppsInBackground() {
        try {
            Thread.sleep(300);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Queried on the executor thread; only the swap into items, posted below, touches the list
        // the adapter reads.
        final List<ListItemBase> quickApps = this.database.getInstalledAppsForView();
        this.mainActivity.runOnUiThread(() -> {
            this.items.clear();
            this.items.addAll(quickApps);
            showApps();
        });
    }

    /**
     * The adapter is created only when at least one app was found. The progress bar is hidden in
     * both the empty and the non-empty case.
     */
    private void showApps() {
        if (getView() == null) return;
        if (this.items.size() > 0) {
            // The adapter is built on the first non-empty load and reused afterwards; later loads
            // redraw every row with notifyDataSetChanged.
            if (adapter == null) {
                adapter = new AppListAdapter(this.items);
                setAdapter(this.adapter);
            } else {
                this.adapter.notifyDataSetChanged();
            }
            this.emptyMessageView.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
        } else {
            // With no apps the list is hidden and the message shown, even if an adapter from an
            // earlier load still exists over the now empty items.
            this.recyclerView.setVisibility(View.GONE);
            this.emptyMessageView.setText(R.string.apps_not_found);
            this.emptyMessageView.setVisibility(View.VISIBLE);
        }
        this.progressBar2.setVisibility(View.GONE);
    }

    @Override
    public final void onSyncFinished() {
        // An empty first load built no adapter, and apps installed since must still show.
        if (getView() == null) return;
        resetPage();
    }

    @Override
    public final void onSyncProgress(int start, int count) {
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No installed-apps entry is added here, and order values run from 2 to 4. ask4app needs
        // the store to be enabled, and the developer entry needs debugMode.
        if (this.dao.store.isEnabled()) {
            menu.add(Menu.NONE, R.id.menu_item_ask4app, 2, R.string.ask4app);
        }

        menu.add(Menu.NONE, R.id.menu_item_settings, 3, R.string.settings);
        if (debugMode) {
            menu.add(Menu.NONE, R.id.menu_item_debug, 4, R.string.developer_options);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        this.swipeRefresh = view.findViewById(R.id.swipe_container);
        this.progressBar2 = view.findViewById(R.id.progress_bar);
        this.emptyMessageView = view.findViewById(R.id.tv_empty_msg);
        // Pull-to-refresh stays off; reloads come through onSyncFinished.
        this.swipeRefresh.setEnabled(false);
        ItemDividerDecoration decor = new ItemDividerDecoration(
                this.getResources().getDrawable(R.drawable.app_item_divider));
        this.recyclerView.addItemDecoration(decor);
        // Only the progress bar is visible until the first showApps call chooses between the list
        // and the empty message.
        this.emptyMessageView.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.GONE);
        this.progressBar2.setVisibility(View.VISIBLE);
        resetPage();
    }

    @Override
    public final void onAppDetailsLoaded(LoginResult info, boolean selected,
                                     AppDetails.AppSummary app) {
        super.onAppDetailsLoaded(info, selected, app);
    }

    @Override
    public final void onDownloadCompleted(DownloadKey record, boolean failed) {
        // Only selectPackage runs, and the shown rows stay as loaded until the next reload. The
        // other download and install callbacks in this class follow the same pattern.
        selectPackage(record.packageName);
    }

    @Override
    public final void onTaskCompleted(GetUpdates.UpdateResult result) {
        if (getView() == null) return;
        if (this.adapter == null) return;
    }

    @Override
    public final void onTaskCompleted(AppInfoResult result) {
        selectPackage(result.app.packageName);
    }

    @Override
    public final void onDownloadProgress(String packageName, long max, long position) {
        if (getView() == null) return;
        if (this.adapter == null) return;
    }

    @Override
    public final void onPackageStatusChanged(String packageName, boolean empty) {
        selectPackage(packageName);
    }

    @Override
    public final void onAppStateChanged(GopResult result, boolean historical) {
        super.onAppStateChanged(result, historical);
    }

    @Override
    public final void onPackagesRemoved(List<String> packages) {
        this.selectPackages(packages);
    }

    @Override
    public final void onInstallFailed(DownloadKey record) {
        selectPackage(record.packageName);
    }

    @Override
    public final void onPackageError(String packageName) {
        selectPackage(packageName);
    }

    @Override
    public final void onInstallCompleted(String packageName) {
        selectPackage(packageName);
    }

    @Override
    public final void onInstallStart(DownloadKey record) {
        selectPackage(record.packageName);
    }

    @Override
    public final void onAppStateChanged(DownloadKey record, boolean failed) {
        selectPackage(record.packageName);
    }

    @Override
    public final void onProgressUpdated(int start, int count) {
    }

    @Override
    public final void loadData() {

    }

    /**
     * A changed account state reloads the list, as a finished sync does.
     */
    @Override
    public final void onDataChanged() {
        onSyncFinished();
    }

    @Override
    public final void onDownloadRemoved(String packageName) {
        selectPackage(packageName);
    }

    @Override
    public final void onSyncStarted() {
    }

    @Override
    public final void onSyncCancelled() {
    }

    @Override
    public final String getTitle(Context context) {
        return context.getString(R.string.installed_apps);
    }

    @Override
    public final String getSubtitle(Context context) {
        return context.getString(R.string.fragment_installed);
    }

    /**
     * Added and updated packages reload through onSyncFinished, so they do nothing until a view
     * exists.
     */
    @Override
    public final void onPackagesLoaded(List<String> packages) {
        onSyncFinished();
    }


    @Override
    public final void onPackagesLoaded(List<String> packages, boolean removed) {
        // Only the title update is posted. onSyncFinished can run on the calling thread because it
        // merely queues work on the executor.
        this.mainActivity.runOnUiThread(this::setAppBarTitle);
        onSyncFinished();
    }

    @Override
    public final void onPackageStarted(String packageName) {
        selectPackage(packageName);
    }

    @Override
    public final void onDownloadStart(String packageName) {
        selectPackage(packageName);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // The debug entry opens developer options and then falls through to super for the return
        // value.
        if (itemId == R.id.menu_item_settings) {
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
    public final void onDestroyView() {
        super.onDestroyView();
    }
}
