package com.callelio.nativstore.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.list.AppListAdapter;
import com.callelio.nativstore.fragments2.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.store.StoreServer;

/**
 * Download progress from StoreService reaches the app's rows on Home: the row's bar shows the
 * downloaded bytes out of the total.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadProgressRowTest {

    @Test
    public void progressShowsOnTheAppRow() throws Exception {
        StoreServer server = ListScreens.standIn();
        try {
            MainActivity activity = ListScreens.start();
            HomeFragment home = ListScreens.find(activity, HomeFragment.class);
            ListScreens.waitFor(() -> ListScreens.count(home) > 0);

            ListScreens.service.onDownloadProgress("com.example.sudoku", 1000, 250);
            ListScreens.waitFor(() -> true);

            List<String> ids = ((AppListAdapter) ListScreens.list(home).getAdapter()).getAppIds();
            int row = ids.indexOf("com.example.sudoku");
            assertTrue(row >= 0);
            ViewGroup container = ListScreens.list(home).findViewHolderForAdapterPosition(row).itemView
                    .findViewById(R.id.row_app_container);
            ProgressBar bar = null;
            for (int i = 0; i < container.getChildCount(); i++) {
                if (container.getChildAt(i) instanceof ProgressBar) {
                    bar = (ProgressBar) container.getChildAt(i);
                }
            }
            assertEquals(1000, bar.getMax());
            assertEquals(250, bar.getProgress());
        } finally {
            ListScreens.stop(server);
        }
    }
}
