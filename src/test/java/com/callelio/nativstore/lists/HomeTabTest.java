package com.callelio.nativstore.lists;

import static org.junit.Assert.assertEquals;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.fragments2.AppListFragment;
import com.callelio.nativstore.fragments2.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import stubs.store.StoreServer;

/**
 * After the first sync against the store stand-in, Home shows the last system message, the top
 * apps and the most-downloaded section in download order; that section's header opens its "more"
 * list.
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
}
