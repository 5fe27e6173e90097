package com.callelio.nativstore.fragments2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.pager.TabPagerAdapter;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.fragments.AppFragment;
import com.callelio.nativstore.fragments.BaseSupportFragment;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.views.BadgeView;
import com.callelio.nativstore.views.pager.PagerSlidingTabStrip;
import com.callelio.nativstore.views.pager.TabsViewPager;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Hosts the tab ViewPager and runs one pending action against the fragment of the tab it switches
 * to.
 */
public class TabsFragment extends BaseSupportFragment {
    public static final String TAG = TabsFragment.class.getSimpleName();
    public MainActivity activity;
    public StoreDatabase database;
    protected FrameLayout pagerWrapper;
    private OnFragmentInitiatedListener pendingListener;
    // The page selected before the adapter has made it (-1: none); onPageMade selects it then.
    private int pendingPage = -1;
    protected TabPagerAdapter pagerAdapter;
    protected int tabHeight;
    protected TabsViewPager viewPager;
    protected PagerSlidingTabStrip tabStrip;

    /**
     * activity and database are set only here, so an instance built any other way has both null.
     */
    public static TabsFragment newInstance(MainActivity activity, Bundle bundle) {
        TabsFragment mainTabsFragment = new TabsFragment();
        mainTabsFragment.setArguments(bundle);
        mainTabsFragment.activity = activity;
        mainTabsFragment.database = mainTabsFragment.activity.database;
        return mainTabsFragment;
    }

    /**
     * Applies only to a CategoriesFragment and a positive category id; any other case is ignored.
     */
    private static void scrollToCategory(int categoryId, AppFragment fragment) {
        if (categoryId > 0 && fragment instanceof CategoriesFragment) {
            CategoriesFragment categoriesFragment = (CategoriesFragment) fragment;
            categoriesFragment.setPendingScroll(categoryId);
        }
    }

    private static void scrollToSection(int section, String target, AppFragment fragment) {
        if (section > 0 && fragment instanceof UpdatesFragment) {
            UpdatesFragment updatesFragment = (UpdatesFragment) fragment;
            updatesFragment.scrollToPosition(section, target);
        }
    }

    /**
     * The listener runs from onPageSelected, or from onPageMade once the adapter makes the selected
     * page. A second call replaces an unfired listener. Selecting the tab already shown fires no
     * onPageSelected, so the listener then waits for the next page change.
     */
    private void selectTab(final int index, final OnFragmentInitiatedListener pendingListener) {

        if (viewPager != null) {
            this.pendingListener = pendingListener;
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * Returns null if the adapter is not yet set, no reference is stored for the position, or the
     * fragment has been collected.
     */
    public final AppFragment getCurrentFragment() {
        if (pagerAdapter != null) {

            int currentItem = viewPager.getCurrentItem();

            if (pagerAdapter.fragmentRefs != null) {
                WeakReference<AppFragment> reference = pagerAdapter.fragmentRefs.get(currentItem);
                if (reference != null) {
                    return reference.get();
                }
            }

        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }

    public final void showUpdatesSection(int section, String target) {
        boolean isRtl = GeneralUtils.isRtlLocale(Locale.getDefault());
        // Tab positions are mirrored for RTL locales as position 3 - i, so tab 3 becomes tab 0.
        selectTab(isRtl ? 0 : 3, fragment -> scrollToSection(section, target, fragment));
    }


    @Override
    public void onAttach(Context activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    // Tab state is intentionally not saved
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.pager);
        pagerWrapper = view.findViewById(R.id.pager_wrapper);
        tabHeight = getResources().getDimensionPixelSize(R.dimen.tab_height);
        tabStrip = view.findViewById(R.id.sliding_tabs);
        pagerWrapper.setPadding(0, 0, 0, 0);

        tabStrip.setDividerColor(getResources().getColor(R.color.transperent));
        tabStrip.setIndicatorHeight(0);
        tabStrip.setIndicatorColor(getResources().getColor(R.color.transperent));
        tabStrip.setTextColor(getResources().getColor(R.color.black));
        tabStrip.setUnderlineHeight(0);
        tabStrip.setShouldExpand(true);
        tabStrip.setTabPaddingLeftRight(50);

        boolean isRtl = GeneralUtils.isRtlLocale(Locale.getDefault());

        // In RTL locales the strip is forced to LTR. setLayoutDirection exists only from API 17.
        if (isRtl) {

            tabStrip.setScrollOffset(-1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                tabStrip.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Only a page the adapter has made is used: one that the pager has not made yet (a
            // tab selected before the first layout) is selected when the adapter makes it.
            @Override
            public void onPageSelected(int position) {
                TabsFragment.this.pendingPage = position;
                WeakReference<AppFragment> reference = TabsFragment.this.pagerAdapter.fragmentRefs.get(position);
                if (reference != null) {
                    onPageMade(position, reference.get());
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });
        // The tab strip takes its tabs from the pager's adapter, so the adapter is set first, and
        // the activity is told only after everything is wired.
        pagerAdapter = new TabPagerAdapter(this.activity, getChildFragmentManager(), this, getArguments());
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        // The pages are reversed in RTL locales, so Home, the first tab, is the last page there.
        if (isRtl) {
            viewPager.setCurrentItem(pagerAdapter.getCount() - 1, false);
        }
        activity.onTabsCreated();
    }


    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    /**
     * Returns 0 before onViewCreated has built the adapter.
     */
    public int getItemCount() {
        int count = 0;
        if (pagerAdapter != null) {
            count = pagerAdapter.getCount();
        }
        return count;
    }

    // Descends through nested tab layouts until the badge inside the FrameLayout is found
    public BadgeView getTabBadge(int position) {
        View root;
        RelativeLayout layout;
        // An out-of-range position gives a null child, and null is returned. A chain ending in a
        // view that is not a BadgeView fails at the cast.
        for (root = tabStrip.tabsContainer.getChildAt(position); root instanceof RelativeLayout; root = layout.getChildAt(0)) {
            layout = (RelativeLayout) root;
            if (layout.getChildCount() > 1 && layout.getChildAt(1) instanceof FrameLayout) {
                root = ((FrameLayout) layout.getChildAt(1)).getChildAt(0);
                break;
            }
        }
        return (BadgeView) root;
    }

    public final void showCategory(final int categoryId) {
        boolean isRtl = GeneralUtils.isRtlLocale(Locale.getDefault());
        // Mirrored for RTL locales: LTR tab 1 is tab count - 2, whether there are 3 or 4 tabs.
        selectTab(isRtl ? getItemCount() - 2 : 1, fragment -> scrollToCategory(categoryId, fragment));
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }


    /**
     * TabPagerAdapter calls this for each page it makes. The selected page becomes the current
     * fragment; the listener is cleared after one use, so each selectTab action runs at most once.
     */
    public final void onPageMade(int position, AppFragment fragment) {
        if (position != pendingPage) {
            return;
        }
        pendingPage = -1;
        activity.setCurrentFragment(fragment, true, false);
        if (pendingListener != null) {
            pendingListener.onFragmentInitiated(fragment);
            pendingListener = null;
        }
    }

    /**
     * TabPagerAdapter reads the Categories and New flags once; a finished catalog sync can change
     * them (on a first start the "new" list comes only with it). A changed set of tabs gets a new
     * adapter, and the page shown stays shown.
     */
    public final void refreshTabs() {
        if (getView() == null) return;
        TabPagerAdapter adapter = new TabPagerAdapter(activity, getChildFragmentManager(), this, getArguments());
        if (adapter.hasCategories == pagerAdapter.hasCategories && adapter.hasNew == pagerAdapter.hasNew) return;
        long shown = pagerAdapter.getItemId(viewPager.getCurrentItem());
        pagerAdapter = adapter;
        viewPager.setAdapter(adapter);
        tabStrip.notifyDataSetChanged();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == shown) viewPager.setCurrentItem(i, false);
        }
    }

    public interface OnFragmentInitiatedListener {
        void onFragmentInitiated(AppFragment fragment);
    }
}
