package com.callelio.nativstore.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.list.AppListAdapter;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.fragments2.HomeFragment;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.util.UpdateSections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.store.StoreServer;

/**
 * Download progress from StoreService reaches the app's rows on Home: the row's bar shows the
 * downloaded bytes out of the total. A row whose stored download status is a progress value binds,
 * an install that fails after it started offers the Remove button, and a download that fails
 * offers Retry.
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

            // The assertions fix the order: the total, 1000, becomes the bar's max and 250 its
            // progress.
            ListScreens.service.onDownloadProgress("com.example.sudoku", 1000, 250);
            // The condition is already true, so how much queued work runs here is up to
            // ListScreens.waitFor.
            ListScreens.waitFor(() -> true);

            List<String> ids = ((AppListAdapter) ListScreens.list(home).getAdapter()).getAppIds();
            // A package not on Home gives -1, which the next line rejects.
            int row = ids.indexOf("com.example.sudoku");
            assertTrue(row >= 0);
            ViewGroup container = ListScreens.list(home).findViewHolderForAdapterPosition(row).itemView
                    .findViewById(R.id.row_app_container);
            ProgressBar bar = null;
            // If several children are ProgressBars, the last one found is checked. If none is, bar
            // stays null and the assertion throws.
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

    @Test
    public void rowFollowsTheDownloadAndInstallStatus() throws Exception {
        StoreServer server = ListScreens.standIn();
        try {
            DownloadKey download = new DownloadKey("com.example.sudoku");
            download.title = "Sudoku";
            download.versionCode = 40;
            download.progress = 50;
            download.buttonType = UpdateSections.Triggers.UpdateTrigger.DOWNLOAD_BUTTON;
            StoreDatabase database = new StoreDatabase(Main.getDatabase());
            // The row is written before the activity starts, so Home binds it with its stored
            // progress of 50 on its first load.
            database.insertDownload(download);
            MainActivity activity = ListScreens.start();
            HomeFragment home = ListScreens.find(activity, HomeFragment.class);
            ListScreens.waitFor(() -> ListScreens.count(home) > 0);

            download.progress = 202;
            // The install starts with progress 202 and then fails with 704. The nulls leave the
            // failure without further detail, and the row ends up offering Remove.
            ListScreens.service.onInstallStart(download, false);
            download.progress = 704;
            ListScreens.service.handleInstallFailure(download, null, null);
            ListScreens.waitFor(() -> true);

            int row = ((AppListAdapter) ListScreens.list(home).getAdapter()).getAppIds().indexOf("com.example.sudoku");
            // The button is looked up once and read again after the failed download, so the same
            // row holder must stay bound to this row.
            TextView button = ListScreens.list(home).findViewHolderForAdapterPosition(row).itemView
                    .findViewById(R.id.action_button);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(activity.getString(R.string.remove), button.getText().toString());

            // A new try whose download fails offers Retry on Home's row.
            download.progress = 503;
            // The failed status 503 is saved before the service hears of it, so a reload reads the
            // same status as the callback.
            database.updateDownload(download);
            ListScreens.service.notifyRequestCompleted(download, false);
            ListScreens.waitFor(() -> true);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(activity.getString(R.string.retry), button.getText().toString());
        } finally {
            ListScreens.stop(server);
        }
    }
}
