package com.callelio.nativstore.lists;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.fragments2.NewAppsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.store.StoreServer;

/**
 * The New tab lists the stand-in's new apps in the order it sent them.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAppsTabTest {

    @Test
    public void newTabListsTheNewApps() throws Exception {
        StoreServer server = ListScreens.standIn();
        try {
            MainActivity activity = ListScreens.start();
            ViewPager pager = activity.findViewById(R.id.pager);
            pager.setCurrentItem(2);
            ListScreens.waitFor(() -> ListScreens.count(ListScreens.find(activity, NewAppsFragment.class)) == 2);
            assertEquals(Arrays.asList("Chess Clock", "Sudoku"),
                    ListScreens.rows(ListScreens.list(ListScreens.find(activity, NewAppsFragment.class))));
        } finally {
            ListScreens.stop(server);
        }
    }
}
