package com.callelio.nativstore.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.fragments2.HomeFragment;
import com.callelio.nativstore.viewholders.ad.AdImageViewHolder;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.store.StoreServer;

/**
 * The ad rows come with the start sync's settings (do=settings "ads" -> ads table): Home shows the
 * stand-in's MOST_LIKED image ad, its view reaches analytics, and a click opens its link and is
 * logged, also when no app opens the link.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRowTest {

    @Test
    public void adFromStartSyncShowsAndOpensItsLink() throws Exception {
        StoreServer server = ListScreens.standIn();
        try {
            MainActivity activity = ListScreens.start();
            HomeFragment home = ListScreens.find(activity, HomeFragment.class);
            // Waits until Home has at least one row before looking for the ad among them.
            ListScreens.waitFor(() -> ListScreens.count(home) > 0);

            RecyclerView list = ListScreens.list(home);
            RecyclerView.ViewHolder ad = null;
            for (int i = 0; i < list.getAdapter().getItemCount() && ad == null; i++) {
                // Rows not laid out give a null holder, which the instanceof turns into a miss.
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                ad = holder instanceof AdImageViewHolder ? holder : null;
            }
            assertNotNull("no image ad row on Home", ad);
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
            // A view event counts only with campaign "chess-week" and location "MOST_LIKED", as
            // logged requires.
            assertTrue(logged(analytics, "view_item"));

            // Empties the queue of started activities, so the next one read is the click's.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            }
            ad.itemView.findViewById(R.id.ad_container).performClick();
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(server.getBaseUrl() + "index.php?page=appInfo&pkgName=com.example.chess",
                    open.getDataString());
            assertTrue(logged(analytics, "AdClick"));

            // A link no installed app opens: nothing throws, and the click is still logged.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            // The click must add its AdClick event at exactly this index.
            int events = analytics.getEvents().size();
            ad.itemView.findViewById(R.id.ad_container).performClick();
            assertEquals("AdClick", analytics.getEvents().get(events).name);
        } finally {
            ListScreens.stop(server);
        }
    }

    /**
     * A match needs the event name and both parameters; an event lacking a parameter doesn't
     * match.
     */
    private static boolean logged(FirebaseAnalytics analytics, String event) {
        for (FirebaseAnalytics.LoggedEvent e : analytics.getEvents()) {
            if (e.name.equals(event) && "chess-week".equals(e.params.getString("campaign"))
                    && "MOST_LIKED".equals(e.params.getString("location"))) {
                return true;
            }
        }
        return false;
    }
}
