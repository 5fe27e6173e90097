package com.callelio.nativstore.lists;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.list.AppListAdapter;
import com.callelio.nativstore.fragments2.NewAppsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import stubs.store.StoreServer;

/**
 * The New tab lists the stand-in's new apps in the order it sent them, and the new list of each
 * later catalog sync.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAppsTabTest {

    @Test
    public void newTabListsTheNewApps() throws Exception {
        File catalog = ListScreens.catalog(File.createTempFile("catalog", ".json"));
        StoreServer server = ListScreens.standIn(catalog);
        try {
            MainActivity activity = ListScreens.start();
            ViewPager pager = activity.findViewById(R.id.pager);
            pager.setCurrentItem(2);
            ListScreens.waitFor(() -> ListScreens.count(ListScreens.find(activity, NewAppsFragment.class)) == 2);
            assertEquals(Arrays.asList("Chess Clock", "Sudoku"),
                    ListScreens.rows(ListScreens.list(ListScreens.find(activity, NewAppsFragment.class))));

            // The server's new list changes, and a sync (as the alarm or a push runs it) brings it.
            ListScreens.catalog(catalog, "\"new\": [\"com.example.chessclock\"", "\"new\": [\"com.example.notes\"");
            ListScreens.service.startSync();
            ListScreens.waitFor(() -> ((AppListAdapter) ListScreens.list(ListScreens.find(activity, NewAppsFragment.class))
                    .getAdapter()).getAppIds().equals(Arrays.asList("com.example.notes", "com.example.sudoku")));
        } finally {
            ListScreens.stop(server);
        }
    }
}
