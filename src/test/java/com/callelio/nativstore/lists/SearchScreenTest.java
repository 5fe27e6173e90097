package com.callelio.nativstore.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.fragments2.AppInfoFragment;
import com.callelio.nativstore.fragments2.SearchFragment;
import com.callelio.nativstore.services.StoreService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.util.Arrays;

import stubs.store.StoreServer;

/**
 * The search box sends the query to the store server (playSearch.php) and the search page lists
 * the apps it names from the database; a query nothing matches shows the empty state, and a row
 * opens the app's details. The Hebrew query matches no name in the database, so only the
 * server's answer (which needs the query encoded) brings the two apps.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {
    private StoreServer server;

    @Before
    public void startServer() throws Exception {
        server = ListScreens.server(new File("stubs/data/catalog.json"));
    }

    @After
    public void stopServer() {
        ListScreens.stop(server);
    }

    private static void search(MainActivity activity, String query) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.menu_item_search).getActionView()).setQuery(query, true);
    }

    @Test
    public void searchListsTheServersMatchesAndOpensOne() {
        StoreService service = Robolectric.setupService(StoreService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), StoreService.class), service.onBind(null));
        MainActivity activity = ListScreens.start();
        // The catalog sync fills the apps table from the server.
        ListScreens.waitFor(() -> new StoreDatabase(ListScreens.db()).hasApp("com.example.chessclock"));

        search(activity, "zzz");
        String empty = activity.getString(R.string.no_items_search_result);
        ListScreens.waitFor(() -> {
            SearchFragment shown = ListScreens.find(activity, SearchFragment.class);
            if (shown == null || shown.getView() == null) {
                return false;
            }
            TextView message = shown.getView().findViewById(R.id.tv_empty_msg);
            return message.getVisibility() == View.VISIBLE && empty.contentEquals(message.getText());
        });
        SearchFragment page = ListScreens.find(activity, SearchFragment.class);

        search(activity, "שחמט");
        ListScreens.waitFor(() -> ListScreens.count(page) == 2);
        assertEquals(Arrays.asList("Chess Master", "Chess Clock"), ListScreens.rows(ListScreens.list(page)));

        ListScreens.list(page).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.row_app_container).performClick();
        ListScreens.waitFor(() -> ListScreens.find(activity, AppInfoFragment.class) != null);
        assertNotNull(ListScreens.find(activity, AppInfoFragment.class));
    }
}
