package com.callelio.nativstore;

import android.os.Bundle;

import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.fragments2.AppListFragment;
import com.callelio.nativstore.fragments2.InstalledAppsFragment;

/**
 * MainActivity's navigation helper: opens the pages that are shown over the tabs.
 */
public class Navigator {
    private final MainActivity activity;

    public Navigator(MainActivity activity) {
        this.activity = activity;
    }

    public void showInstalledApps() {
        activity.pushFragment(InstalledAppsFragment.newInstance(new Bundle(), activity));
    }

    // The apps of one category, titled with its name.
    public void openCategory(int categoryId, String name) {
        activity.pushFragment(AppListFragment.newInstance(new Bundle(), activity, name,
                BaseItemAdapter.ItemType.TYPE_SUBCATEGORY, categoryId));
    }
}
