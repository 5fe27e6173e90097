package com.callelio.nativstore.lists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.list.AppListAdapter;
import com.callelio.nativstore.fragments2.AppListFragment;
import com.callelio.nativstore.fragments2.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import stubs.store.StoreServer;

/**
 * After the first sync against the store stand-in, Home shows the last system message, the top
 * apps and the most-downloaded section in download order; that section's header opens its "more"
 * list. A catalog sync that ends while Home is shown reloads it with the synced catalog.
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
