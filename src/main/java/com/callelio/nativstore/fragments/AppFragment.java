/*
 * Base for store pages that receive the main activity's service events. attachActivity must run
 * first: it stores the activity and database, builds the settings access, caches settings
 * snapshots and the debug flag, and registers the page as a listener that onDestroy removes.
 * Subclasses' event handlers collect affected package names in a selection through selectPackage,
 * which skips duplicates. loadAsync hops to the UI thread and compares the installs count of a
 * fresh snapshot with the stored one, passing results to onPackagesLoaded when equal, or clearing
 * the selection and calling onDataChanged when not.
 */
package com.callelio.nativstore.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.adapters.list.AppListAdapter;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.model.AppDetails.AppBanner;
import com.callelio.nativstore.model.AppDetails.AppSummary;
import com.callelio.nativstore.services.StoreServiceListener;
import com.callelio.nativstore.threads.state.GopResult;
import com.callelio.nativstore.util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AppFragment extends BaseSupportFragment implements StoreServiceListener {

    private static final String TAG = AppFragment.class.getSimpleName();


    /**
     * Set only by attachActivity; onDestroy and loadAsync use it without a null check.
     */
    public MainActivity mainActivity;


    protected boolean debugMode;


    protected StoreDatabase database;

    protected SettingsManager dao;


    protected Handler handler;
    protected AppBanner cacheInfo;


    /**
     * Last settings snapshot seen; its installs count decides whether loaded results are passed on
     * or the page is reset.
     */
    protected AppSummary currentSnapshot;


    /**
     * Filled through selectPackage and selectPackages, which skip names already present.
     */
    protected List<String> selectedPackages = new ArrayList<>();


    /**
     * One pool per fragment. Work submitted here, such as subclass loads, runs off the UI thread.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();

    // Returns every adapter position that shows the given package.
    protected static List<Integer> getRecyclerPositionsForApp(RecyclerView rv, String packageName) {
        Logger.debug(TAG, "getRecyclerPositionsForApp/" + packageName);
        List<Integer> positions = new ArrayList<>();
        try {
            if (rv != null) {
                RecyclerView.Adapter adapter = rv.getAdapter();
                if (adapter instanceof AppListAdapter) {

                    // An id list like [a, b, a] and package a gives positions [0, 2]; a null rv or
                    // another adapter type gives an empty list.
                    List<String> packagesId = ((AppListAdapter) adapter).getAppIds();
                    for (int i = 0; i < packagesId.size(); i++) {
                        String packageId = packagesId.get(i);
                        if (packageId.equals(packageName)) {
                            positions.add(i);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any error, such as a null id, stops the scan and returns the positions found so far.
            t.printStackTrace();
        }
        return positions;
    }

    private void refreshIfChanged(List<String> result, boolean notify) {

        AppSummary current = SettingsManager.getPlayLoginSettings();
        // Same installs count: results go to onPackagesLoaded. No stored snapshot or a different
        // count, say 5 then 6: store the new snapshot, clear the selection and call onDataChanged.
        if (currentSnapshot != null && current.installs == currentSnapshot.installs) {
            onPackagesLoaded(result, notify);
        } else {
            currentSnapshot = current;
            selectedPackages.clear();
            onDataChanged();
        }
    }

    protected abstract void onDataChanged();

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, so it is bound to the main thread's looper, where lifecycle calls
        // run.
        handler = new Handler();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Read again on each view creation, so a recreated view starts from current settings.
        cacheInfo = SettingsManager.getDeviceSettings();
        currentSnapshot = SettingsManager.getPlayLoginSettings();
    }

    public final void attachActivity(MainActivity activity) {
        // Must run before the page is used: onDestroy unregisters the listener added here, and
        // menus and loads read these fields.
        this.mainActivity = activity;
        database = mainActivity.database;
        dao = new SettingsManager(database);
        cacheInfo = SettingsManager.getDeviceSettings();
        currentSnapshot = SettingsManager.getPlayLoginSettings();
        debugMode = SettingsManager.isUmodeEnabled();
        mainActivity.addServiceListener(this);
    }

    public final void clearSelectedPackages() {
        selectedPackages.clear();
    }

    @Override
    public void onAppDetailsLoaded(LoginResult pkg, boolean success, AppSummary accountInfo) {
        currentSnapshot = SettingsManager.getPlayLoginSettings();
    }

    @Override
    public void onAppStateChanged(GopResult parameter, boolean success) {
        debugMode = SettingsManager.isUmodeEnabled();
        cacheInfo = SettingsManager.getDeviceSettings();
        currentSnapshot = SettingsManager.getPlayLoginSettings();
    }

    protected abstract void onPackagesLoaded(List<String> result, boolean notify);

    protected final boolean updateSnapshot(AppSummary snapshot) {
        boolean changed = false;
        // True when a non-null snapshot arrives with no current one or a different installs count;
        // 3 then 3 gives false. A null snapshot gives false but still clears currentSnapshot.
        if (snapshot != null && (currentSnapshot == null || snapshot.installs != currentSnapshot.installs)) {
            changed = true;
        }

        currentSnapshot = snapshot;

        return changed;
    }

    public final List<String> getSelectedPackages() {
        // Returns the live list, so callers' changes alter the selection.
        return selectedPackages;
    }

    public abstract String getTitle(Context context);

    public final void selectPackage(String packageName) {
        if (!selectedPackages.contains(packageName)) {
            selectedPackages.add(packageName);
        }
    }

    /**
     * True when any of the given packages is in the selection, so a result about them concerns
     * what this page shows.
     */
    protected final boolean hasChanges(List<String> packageNames) {
        // An empty list returns false.
        for (String packageName : packageNames) {
            if (selectedPackages.contains(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * refreshIfChanged runs on the UI thread, where the selection and the shown lists change, so
     * onPackagesLoaded and onDataChanged are also called there.
     */
    public final void loadAsync(List<String> result, boolean notify) {
        mainActivity.runOnUiThread(() -> refreshIfChanged(result, notify));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on resume, so a change to that setting made while paused is picked up.
        debugMode = SettingsManager.isUmodeEnabled();
    }

    public abstract String getSubtitle(Context context);

    public final void selectPackages(List<String> packageNames) {
        // An empty list does nothing; names repeated in the input are added once.
        if (!packageNames.isEmpty()) {
            for (String packageName : packageNames) {
                if (!selectedPackages.contains(packageName)) {
                    selectedPackages.add(packageName);
                }

            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with attachActivity; removing the listener stops callbacks to a destroyed page.
        mainActivity.removeServiceListener(this);
    }
}
