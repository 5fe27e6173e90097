package com.callelio.nativstore.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.adapters.list.AppListAdapter;
import com.callelio.nativstore.fragments2.AppListFragment;
import com.callelio.nativstore.fragments2.HomeFragment;
import com.callelio.nativstore.item.CategoryItem;
import com.callelio.nativstore.item.LinkItem;
import com.callelio.nativstore.item.TopAppsItem;
import com.callelio.nativstore.viewholders.BaseViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import stubs.store.StoreServer;

/**
 * After the first sync against the store stand-in, Home shows the last system message, the top
 * apps and the most-downloaded section in download order; that section's header opens its "more"
 * list, and a recycled row keeps no action of its earlier row. A catalog sync that ends while
 * Home is shown reloads it with the synced catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    @Test
    public void homeShowsSectionsAndOpensTheirLists() throws Exception {
        StoreServer server = ListScreens.standIn();
        try {
            MainActivity activity = ListScreens.start();
            HomeFragment home = ListScreens.find(activity, HomeFragment.class);
            ListScreens.waitFor(() -> ListScreens.count(home) > 0);

            List<String> rows = ListScreens.rows(ListScreens.list(home));
            assertEquals(Arrays.asList("System messages", "Maintenance", "Top apps", "Most downloaded",
                    "Sudoku", "Chess Master", "Quick Notes", "Checkers", "Chess Clock"), rows.subList(0, 9));

            // Holders recycled from a row with an action to a row without one keep no action.
            RecyclerView list = ListScreens.list(home);
            AppListAdapter adapter = (AppListAdapter) list.getAdapter();
            BaseViewHolder section = adapter.createItemHolder(list, R.layout.layout_header);
            section.bind(new CategoryItem("Most downloaded", BaseItemAdapter.ItemType.TYPE_MOST_DOWNLOADED, true));
            section.bind(new CategoryItem("Suggested", BaseItemAdapter.ItemType.TYPE_SUGGEST, false));
            assertFalse(section.itemView.findViewById(R.id.header_container).hasOnClickListeners());
            BaseViewHolder top = adapter.createItemHolder(list, R.layout.layout_top_apps);
            TopAppsItem topApps = new TopAppsItem(activity, "Top apps", 3, new ArrayList<>(), 0);
            topApps.enabled = true;
            top.bind(topApps);
            topApps.enabled = false;
            top.bind(topApps);
            assertFalse(top.itemView.findViewById(R.id.header_container).hasOnClickListeners());
            BaseViewHolder message = adapter.createItemHolder(list, R.layout.layout_message);
            LinkItem link = new LinkItem("Chess", "Get it");
            link.url = "pkg:com.example.chess";
            message.bind(link);
            link.url = "pkg:com.callelio.nativstore";
            message.bind(link);
            assertEquals(View.GONE, message.itemView.findViewById(R.id.action).getVisibility());

            int header = rows.indexOf("Most downloaded");
            ListScreens.list(home).findViewHolderForAdapterPosition(header).itemView
                    .findViewById(R.id.header_container).performClick();
            ListScreens.waitFor(() -> ListScreens.count(ListScreens.find(activity, AppListFragment.class)) > 0);
            List<String> more = ListScreens.rows(ListScreens.list(ListScreens.find(activity, AppListFragment.class)));
            assertEquals(Arrays.asList("Sudoku", "Chess Master", "Quick Notes", "Checkers", "Chess Clock"), more);
        } finally {
            ListScreens.stop(server);
        }
    }

    @Test
    public void syncsWhileHomeIsShownReloadIt() throws Exception {
        File catalog = ListScreens.catalog(File.createTempFile("catalog", ".json"));
        StoreServer server = ListScreens.standIn(catalog);
        try {
            MainActivity activity = ListScreens.start();
            HomeFragment home = ListScreens.find(activity, HomeFragment.class);
            ListScreens.waitFor(() -> ListScreens.count(home) > 0);
            for (int i = 0; i < 15; i++) {
                if (i == 14) {
                    // The last sync finds Chess Clock the most downloaded app.
                    ListScreens.catalog(catalog, "\"downloads\": 150,", "\"downloads\": 9000,");
                }
                Future<?> sync = ListScreens.service.startSync();
                // Home is laid out again and again while the sync and Home's reload run, as the
                // frames drawn meanwhile lay it out.
                while (!sync.isDone()) {
                    ListScreens.list(home).requestLayout();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            ListScreens.waitFor(() -> ((AppListAdapter) ListScreens.list(home).getAdapter()).getAppIds()
                    .indexOf("com.example.chessclock") == 4);
            assertEquals(Arrays.asList("Most downloaded", "Chess Clock", "Sudoku"),
                    ListScreens.rows(ListScreens.list(home)).subList(3, 6));
        } finally {
            ListScreens.stop(server);
        }
    }
}
