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
import com.callelio.nativstore.http.AppInfo2;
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
    public static final String TAG5 = "f";

    protected TextView emptyMessageView;

    protected SwipeRefreshLayout swipeRefresh;

    protected ProgressBar progressBar2;

    public static InstalledAppsFragment newInstance(Bundle args, MainActivity activity) {
        InstalledAppsFragment fragment = new InstalledAppsFragment();
        fragment.setArguments(args);
        fragment.setMainActivity(activity);
        return fragment;
    }


    /**
     * Starts a background load of installed apps. onViewCreated calls it without the adapter check
     * that onShow applies.
     */
    private void resetPage() {
        Log.d(TAG5, "getApps");
        this.executor.execute(this::loadAppsInBackground);

    }

    private void setAppBarTitle() {
        this.activity.setTitle(this.getString(R.string.app_name));
    }

    /**
     * Runs on the executor and waits 300 ms before querying. If the sleep is interrupted, the
     * trace is printed and loading carries on. The list is cleared and refilled off the UI thread,
     * and only showApps is posted.
     */
    private void loadAppsInBackground() {
        try {
            Thread.sleep(300);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        final List<ListItemBase> quickApps = this.database.getInstalledAppsForView();
        this.items.clear();
        this.items.addAll(quickApps);

        this.activity.runOnUiThread(this::showApps);
    }

    /**
     * The adapter is created only when at least one app was found. While it stays null, onShow
     * does not reload. The progress bar is hidden in both the empty and the non-empty case.
     */
    private void showApps() {
        if (rootView == null) return;
        if (this.items.size() > 0) {
            if (adapter == null) {
                adapter = new AppListAdapter(this.items);
                setAdapter(this.adapter);
            } else {
                this.adapter.notifyDataSetChanged();
            }
            this.emptyMessageView.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
        } else {
            this.recyclerView.setVisibility(View.GONE);
            this.emptyMessageView.setText(R.string.apps_not_found);
            this.emptyMessageView.setVisibility(View.VISIBLE);
        }
        this.progressBar2.setVisibility(View.GONE);
    }

    @Override
    public final void onShow() {
        if (this.rootView == null) return;
        if (this.adapter != null) {
            resetPage();
        }
    }

    @Override
    public final void onRangeChanged(int start, int count) {
    }

    @Override
    public final void addMenuItems(Menu menu, MenuInflater inflater) {
        this.activity.getApplicationContext();
        if (this.settings.store.isEnabled()) {
            menu.add(Menu.NONE, R.id.menu_item_ask4app, 2, R.string.ask4app);
        }

        menu.add(Menu.NONE, R.id.menu_item_settings, 3, R.string.settings);
        if (debugMode) {
            menu.add(Menu.NONE, R.id.menu_item_debug, 4, R.string.developer_options);
        }
        super.addMenuItems(menu, inflater);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG5, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        this.progressBar2 = (ProgressBar) view.findViewById(R.id.progress_bar);
        this.emptyMessageView = (TextView) view.findViewById(R.id.tv_empty_msg);
        this.swipeRefresh.setEnabled(false);
        ItemDividerDecoration decor = new ItemDividerDecoration(
                this.getResources().getDrawable(R.drawable.app_item_divider));
        this.recyclerView.addItemDecoration(decor);
        // The list and the empty message stay hidden behind the progress bar until the first load
        // posts showApps.
        this.emptyMessageView.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.GONE);
        this.progressBar2.setVisibility(View.VISIBLE);
        resetPage();
    }

    @Override
    public final void onStateChanged(AppInfo2 info, boolean selected,
                                     AppDetails.AppSummary app) {
        super.onStateChanged(info, selected, app);
    }

    /**
     * Download and install events only invalidate cached package state; no row is updated in place
     * here.
     */
    @Override
    public final void onDownloadFinished(DownloadKey record, boolean failed) {
        invalidatePackage(record.packageName);
    }

    @Override
    public final void onDownloadProgress(GetUpdates.UpdateResult result) {
        if (this.rootView == null) return;
        if (this.adapter == null) return;
    }

    @Override
    public final void onPackageInfo(AppInfoResult result) {
        invalidatePackage(result.appInfo.packageName);
    }

    @Override
    public final void onProgress(String packageName, long position, long max) {
        if (this.rootView == null) return;
        if (this.adapter == null) return;
    }

    @Override
    public final void onPackageStatusChanged(String packageName, boolean empty) {
        invalidatePackage(packageName);
    }

    @Override
    public final void onGopResult(GopResult result, boolean historical) {
        super.onGopResult(result, historical);
    }

    @Override
    public final void onPackagesRemoved(List<String> packages) {
        this.removePackages(packages);
    }

    @Override
    public final void onPackageRemoved(DownloadKey record) {
        invalidatePackage(record.packageName);
    }

    @Override
    public final void onPackageUninstalled(String packageName) {
        invalidatePackage(packageName);
    }

    @Override
    public final void onPackageModified(String packageName) {
        invalidatePackage(packageName);
    }

    @Override
    public final void onPackageAdded(DownloadKey record) {
        invalidatePackage(record.packageName);
    }

    @Override
    public final void onInstallFinished(DownloadKey record, boolean failed) {
        invalidatePackage(record.packageName);
    }

    @Override
    public final void onRangeRemoved(int start, int count) {
    }

    /**
     * This hook does nothing; loading always goes through resetPage.
     */
    @Override
    public final void loadData() {

    }

    @Override
    public final void onHide() {
    }

    @Override
    public final void onPackageRefreshed(String packageName) {
        invalidatePackage(packageName);
    }

    @Override
    public final void onStarted() {
    }

    @Override
    public final void onStopped() {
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
     * Added and updated packages reload through onShow, so they do nothing until a view and an
     * adapter exist.
     */
    @Override
    public final void onPackagesAdded(List<String> packages) {
        onShow();
    }


    @Override
    public final void onPackagesUpdated(List<String> packages, boolean removed) {
        // Only the title update is posted. onShow can run on the calling thread because it merely
        // queues work on the executor.
        this.activity.runOnUiThread(this::setAppBarTitle);
        onShow();
    }

    @Override
    public final void onDownloadStarted(String packageName) {
        invalidatePackage(packageName);
    }

    @Override
    public final void onDownloadStopped(String packageName) {
        invalidatePackage(packageName);
    }

    @Override
    public final boolean onMenuItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.menu_item_settings) {
            GeneralUtils.openSettings(this.getActivity());
            return true;
        } else if (itemId == R.id.menu_item_debug) {
            GeneralUtils.openDeveloperOptions(getActivity());
        } else if (itemId == R.id.menu_item_ask4app) {
            GeneralUtils.startAsk4AppActivity(getActivity());
            return true;
        }

        return super.onMenuItemSelected(item);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }
}
