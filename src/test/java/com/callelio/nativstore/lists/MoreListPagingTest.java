package com.callelio.nativstore.lists;

import static org.junit.Assert.assertEquals;

import android.support.v4.widget.NestedScrollView;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.list.AppListAdapter;
import com.callelio.nativstore.fragments2.AppListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.store.StoreServer;

/**
 * A category's "more" list shows a first page of 30 apps with ads between them, and scrolling to
 * its end loads the rest: every app once, none skipped for the ad rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreListPagingTest {

    @Test
    public void scrollingLoadsTheNextPage() throws Exception {
        StringBuilder catalog = new StringBuilder("{\"categories\": [{\"id\": 1, \"eng\": \"Games\", \"parent\": 0, \"icon\": \"&#xf11b;\"},"
                + " {\"id\": 11, \"eng\": \"Board\", \"parent\": 1, \"icon\": \"&#xf439;\"}], \"apps\": [");
        List<String> expected = new ArrayList<>();
        // The zero-padded index gives ids from com.example.app00 to com.example.app39, and
        // expected keeps that order.
        for (int i = 0; i < 40; i++) {
            String pkg = String.format("com.example.app%02d", i);
            catalog.append(i == 0 ? "" : ",").append("{\"package\": \"").append(pkg)
                    .append("\", \"title\": \"App ").append(String.format("%02d", i))
                    .append("\", \"versionCode\": 1, \"category\": 11, \"icon\": \"a.png\", \"downloads\": 10}");
            expected.add(pkg);
        }
        File file = File.createTempFile("catalog", ".json");
        Files.write(file.toPath(), catalog.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        // standIn also runs the first sync, which fills the database from this file.
        StoreServer server = ListScreens.standIn(file);
        try {
            ListScreens.ad("MORE_APPS2");
            ListScreens.ad("MORE_APPS3");
            MainActivity activity = ListScreens.start();
            activity.navigator.openCategory(11, "Board");
            // 32 rows are the first page's 30 apps plus the two ad rows.
            ListScreens.waitFor(() -> ListScreens.count(ListScreens.find(activity, AppListFragment.class)) == 32);

            AppListFragment more = ListScreens.find(activity, AppListFragment.class);
            NestedScrollView scroll = more.getView().findViewById(R.id.scroll_layout);
            // Scrolls again on every poll, because the content grows as rows bind; 42 rows are the
            // 40 apps plus the two ads.
            ListScreens.waitFor(() -> {
                scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
                return ListScreens.count(more) == 42;
            });

            List<String> apps = new ArrayList<>();
            for (String pkg : ((AppListAdapter) ListScreens.list(more).getAdapter()).getAppIds()) {
                // Rows whose id is empty carry no package and are skipped.
                if (!pkg.isEmpty()) {
                    apps.add(pkg);
                }
            }
            // A list equality check catches a skipped app, a repeated app and a wrong order alike.
            assertEquals(expected, apps);
        } finally {
            ListScreens.stop(server);
        }
    }
}
