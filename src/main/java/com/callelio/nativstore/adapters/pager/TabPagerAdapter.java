/*
 * Builds the main screen's fragment tabs from two flags read at construction: whether categories
 * are enabled in the store settings and whether a non-empty "new" preference exists. getCount,
 * getItem, getPageTitle and getPageIconResId each map a position to the same tab kind through the
 * same branches, so any change to the tab order must be made in all four. Home is first and
 * Updates last in left-to-right locales, and the order is reversed for right-to-left ones. Created
 * fragments are tracked by position and reported to the owning TabsFragment as each page is made.
 */
package com.callelio.nativstore.adapters.pager;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.fragments.AppFragment;
import com.callelio.nativstore.fragments2.CategoriesFragment;
import com.callelio.nativstore.fragments2.HomeFragment;
import com.callelio.nativstore.fragments2.NewAppsFragment;
import com.callelio.nativstore.fragments2.TabsFragment;
import com.callelio.nativstore.fragments2.UpdatesFragment;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.views.pager.PagerSlidingTabStrip;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Pager adapter for the main tabs; the tab order is mirrored for right-to-left locales.
 */
public final class TabPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.TabProvider {

    /**
     * Page count only when both optional tabs are shown; the other cases are fixed numbers in
     * getCount.
     */
    int tabCount = 4;
    /**
     * Weak references, so a lookup can yield null once a fragment is collected; callers must check
     * get() before use.
     */
    public SparseArray<WeakReference<AppFragment>> fragmentRefs = new SparseArray<WeakReference<AppFragment>>();
    /**
     * Read once in the constructor; the four mapping methods branch on these two flags, so
     * together they decide both the count and the order of tabs.
     */
    public boolean hasCategories = false;
    public boolean hasNew = false;
    private Context context;
    private TabsFragment config;
    private Bundle arguments;
    private SettingsManager database;

    public TabPagerAdapter(final MainActivity activity,
                           final FragmentManager fm, final TabsFragment config,
                           final Bundle arguments) {
        super(fm);
        // Application context, used only to look up tab titles.
        this.context = activity.getApplicationContext();
        this.config = config;
        this.arguments = arguments;
        // Wraps the activity's database handle; only its store settings are read here.
        this.database = new SettingsManager(activity.database);
        hasCategories = database.store.isCategoriesEnabled();
        // The preference is read through the config's activity rather than the activity passed in;
        // any non-empty value turns the New tab on.
        hasNew = !TextUtils.isEmpty(PreferenceManager
                .getDefaultSharedPreferences(this.config.activity).getString(
                        "new", ""));
    }

    /**
     * Each factory builds a fresh fragment with an empty Bundle; FragmentPagerAdapter calls
     * getItem, and so these, only when no fragment with this page's tag exists yet.
     */
    private HomeFragment homeFragment() {
        return HomeFragment.newInstance(
                new Bundle(), config.activity);
    }

    private CategoriesFragment categoriesFragment() {
        return CategoriesFragment.newInstance(
                new Bundle(), config.activity);
    }

    private NewAppsFragment newFragment() {
        return NewAppsFragment.newInstance(
                new Bundle(), config.activity);
    }

    private UpdatesFragment updatesFragment() {
        return UpdatesFragment.newInstance(
                new Bundle(), config.activity);
    }

    @Override
    public final Fragment getItem(final int position) {
        // Example: with categories off and New on there are three pages; left-to-right gives Home,
        // New, Updates and right-to-left gives Updates, New, Home.
        if (GeneralUtils.isRtlLocale(Locale.getDefault())) {
            switch (position) {
                case 0:
                    return updatesFragment();
                case 1:
                    if (hasNew) {
                        return newFragment();
                    } else if (hasCategories) {
                        return categoriesFragment();
                    } else {
                        return homeFragment();
                    }
                case 2:
                    // Position 2 is Categories only when all four tabs exist; with three tabs it
                    // is the last one, Home.
                    if (hasCategories && hasNew) {
                        return categoriesFragment();
                    } else {
                        return homeFragment();
                    }
                case 3:
                    return homeFragment();
            }
        } else
            switch (position) {
                case 0:
                    return homeFragment();
                case 1:
                    if (hasCategories) {
                        return categoriesFragment();
                    } else if (hasNew) {
                        return newFragment();
                    } else {
                        return updatesFragment();
                    }
                case 2:
                    // With all four tabs position 2 is New, after Categories; with three tabs it
                    // is the last one, Updates.
                    if (hasCategories && hasNew) {
                        return newFragment();
                    } else {
                        return updatesFragment();
                    }
                case 3:
                    return updatesFragment();
            }
        // Reached for positions outside 0 to 3.
        return null;
    }

    @Override
    public final Object instantiateItem(final ViewGroup container,
                                        final int position) {
        // The cast requires every fragment returned by getItem to be an AppFragment; otherwise
        // this throws ClassCastException.
        final AppFragment fragment = (AppFragment) super.instantiateItem(container, position);
        // Records the live fragment by position so callers can look it up. destroyItem removes the
        // entry. A tab selected before its page was made is selected now.
        fragmentRefs.put(position, new WeakReference<AppFragment>(fragment));
        config.onPageMade(position, fragment);
        return fragment;
    }

    /**
     * One id for each kind of tab (its icon), whatever its position, so that a new adapter for a
     * changed set of tabs finds each page under its own tag.
     */
    @Override
    public final long getItemId(final int position) {
        // Each position in one flag set maps to a different icon, so ids never clash within one
        // adapter.
        return getPageIconResId(position);
    }

    @Override
    public final void destroyItem(final ViewGroup container,
                                  final int position, final Object comp) {
        // Removed before the superclass detaches the fragment, so a lookup by position no longer
        // returns it.
        fragmentRefs.remove(position);
        super.destroyItem(container, position, comp);
    }

    @Override
    public final int getCount() {
        // Counts: neither flag gives 2, exactly one gives 3, both give tabCount, which is 4.
        if (!hasCategories) {
            if (hasNew) {
                return 3;
            }
            return 2;
        }
        if (!hasNew) {
            return 3;
        }
        return tabCount;
    }

    @Override
    public final CharSequence getPageTitle(final int position) {
        // Titles follow the same branches as getItem, so each page's title matches its fragment.
        if (GeneralUtils.isRtlLocale(Locale.getDefault())) {
            switch (position) {
                case 0:
                    return context.getString(R.string.tab_ind_updates);
                case 1:
                    if (hasNew) {
                        return context.getString(R.string.tab_ind_new);
                    } else if (hasCategories) {
                        return context.getString(R.string.tab_ind_categories);
                    } else {
                        return context.getString(R.string.tab_ind_home);
                    }
                case 2:
                    if (hasCategories && hasNew) {
                        return context.getString(R.string.tab_ind_categories);
                    } else {
                        return context.getString(R.string.tab_ind_home);
                    }
                case 3:
                    return context.getString(R.string.tab_ind_home);
            }
        } else switch (position) {
            case 0:
                return context.getString(R.string.tab_ind_home);
            case 1:
                if (hasCategories) {
                    return context.getString(R.string.tab_ind_categories);
                } else if (hasNew) {
                    return context.getString(R.string.tab_ind_new);
                } else {
                    return context.getString(R.string.tab_ind_updates);
                }
            case 2:
                if (hasCategories && hasNew) {
                    return context.getString(R.string.tab_ind_new);
                } else {
                    return context.getString(R.string.tab_ind_updates);
                }
            case 3:
                return context.getString(R.string.tab_ind_updates);
        }
        // Null for positions outside 0 to 3.
        return null;
    }

    @Override
    public final int getPageIconResId(final int position) {
        // Icons follow the same branches as getItem; they also serve as the item ids.
        if (GeneralUtils.isRtlLocale(Locale.getDefault())) {
            switch (position) {
                case 0:
                    return R.drawable.tab_icon_updates;
                case 1:
                    if (hasNew) {
                        return R.drawable.tab_icon_new;
                    } else if (hasCategories) {
                        return R.drawable.tab_icon_categories;
                    } else {
                        return R.drawable.tab_icon_home;
                    }
                case 2:
                    if (hasCategories && hasNew) {
                        return R.drawable.tab_icon_categories;
                    } else {
                        return R.drawable.tab_icon_home;
                    }
                case 3:
                    return R.drawable.tab_icon_home;
            }
        } else switch (position) {
            case 0:
                return R.drawable.tab_icon_home;
            case 1:
                if (hasCategories) {
                    return R.drawable.tab_icon_categories;
                } else if (hasNew) {
                    return R.drawable.tab_icon_new;
                } else {
                    return R.drawable.tab_icon_updates;
                }
            case 2:
                if (hasCategories && hasNew) {
                    return R.drawable.tab_icon_new;
                } else {
                    return R.drawable.tab_icon_updates;
                }
            case 3:
                return R.drawable.tab_icon_updates;
        }
        // Zero for positions outside 0 to 3, which is also the id getItemId then gives.
        return 0;
    }
}
