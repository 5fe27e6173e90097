package com.callelio.nativstore.lists;

import static org.junit.Assert.assertEquals;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.fragments2.CategoryFragment;
import com.callelio.nativstore.fragments2.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.store.StoreServer;

/**
 * The system messages header on Home opens the messages list, which shows every message the
 * store stand-in sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemMessagesScreenTest {

    @Test
    public void systemMessagesHeaderOpensAllMessages() throws Exception {
        StoreServer server = ListScreens.standIn();
        try {
            MainActivity activity = ListScreens.start();
            HomeFragment home = ListScreens.find(activity, HomeFragment.class);
            // A count above zero means Home's list has bound, so position 0 holds a view holder.
            ListScreens.waitFor(() -> ListScreens.count(home) > 0);

            // The first row is the system messages header, and its container is what takes the
            // click.
            ListScreens.list(home).findViewHolderForAdapterPosition(0).itemView
                    .findViewById(R.id.header_container).performClick();
            ListScreens.waitFor(() -> ListScreens.count(ListScreens.find(activity, CategoryFragment.class)) == 2);
            assertEquals(Arrays.asList("Welcome", "Maintenance"),
                    ListScreens.rows(ListScreens.list(ListScreens.find(activity, CategoryFragment.class))));
        } finally {
            ListScreens.stop(server);
        }
    }
}
