package com.callelio.nativstore.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.fragments2.AppInfoFragment;
import com.callelio.nativstore.lists.ListScreens;
import com.callelio.nativstore.model.record.key.UpdateKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * Rating an installed app on its details page: the stars go to the store stand-in (do=rate,
 * threads/RateAppRequest), which counts them, and the page shows the new average and count; the
 * saved record keeps what the rating answer does not carry. Without network the bar comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRatingTest {
    private DetailsStandIns standIns;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        standIns = new DetailsStandIns();
        UpdateKey installed = new UpdateKey("com.example.chess");
        installed.versionCode = 12;
        installed.label = "Chess Master";
        installed.dismissed = true;
        installed.mandatory = true;
        standIns.database.insertInstalled(installed);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        standIns.stop();
    }

    /** Opens the app's page and waits until its rating row and the store's details show. */
    private AppInfoFragment openChess() {
        return openInstalled("com.example.chess");
    }

    private AppInfoFragment openInstalled(String pkg) {
        AppInfoFragment page = DetailsStandIns.open(controller.get(), pkg);
        View selfRating = page.getView().findViewById(R.id.self_rating);
        DetailsStandIns.waitFor(() -> selfRating.getVisibility() == View.VISIBLE
                && DetailsStandIns.text(page, R.id.app_creator).length() > 0);
        return page;
    }

    private static void rate(AppInfoFragment page, int stars) {
        ((RatingBar) page.getView().findViewById(R.id.ratingbar)).setRating(stars);
        page.getView().findViewById(R.id.rate_btn).performClick();
    }

    @Test
    public void ratingIsSentAndTheNewAverageShows() {
        AppInfoFragment chess = openChess();
        assertEquals("4.3 ★", DetailsStandIns.text(chess, R.id.stars_bottom));
        assertEquals("18 ratings", DetailsStandIns.text(chess, R.id.rating_count_bottom));

        // Without network nothing is sent, and the bar comes back instead of the spinner.
        ConnectivityManager network = (ConnectivityManager) chess.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        rate(chess, 5);
        assertEquals(View.VISIBLE, chess.getView().findViewById(R.id.ratingbar).getVisibility());
        assertEquals(View.GONE, chess.getView().findViewById(R.id.rating_progress_bar).getVisibility());
        shadowOf(network).setActiveNetworkInfo(connected);

        // Five stars from this device: 19 ratings, still 4.3 on average.
        rate(chess, 5);
        DetailsStandIns.waitFor(() -> DetailsStandIns.text(chess, R.id.rating_count_bottom).equals("19 ratings"));
        assertEquals("4.3 ★", DetailsStandIns.text(chess, R.id.stars_bottom));

        // Reopened, the saved record keeps its details, and one star replaces the five: 4.1.
        AppInfoFragment again = openChess();
        rate(again, 1);
        DetailsStandIns.waitFor(() -> DetailsStandIns.text(again, R.id.stars_bottom).equals("4.1 ★"));
        assertEquals("19 ratings", DetailsStandIns.text(again, R.id.rating_count_bottom));
        assertEquals(1, standIns.database.getRecord(
                standIns.database.getAppByPackage("com.example.chess", "%s")).stats.myRate);

        AppInfoFragment third = openChess();
        assertEquals("4.1 ★", DetailsStandIns.text(third, R.id.stars_bottom));
        assertEquals("By Board Games Ltd", DetailsStandIns.text(third, R.id.app_creator));
        assertEquals("Chess for one.", DetailsStandIns.text(third, R.id.short_description));
        // The apps table keeps the icon name of the catalog sync, which the lists and the page use.
        assertEquals("chess.png", standIns.database.getAppByPackage("com.example.chess", "").iconUrl);

        // The page of the creator's other app still lists it first under the creator.
        AppInfoFragment checkers = DetailsStandIns.open(controller.get(), "com.example.checkers");
        RecyclerView suggested = checkers.getView().findViewById(R.id.suggested_apps);
        DetailsStandIns.waitFor(() -> suggested.findViewHolderForAdapterPosition(1) != null);
        assertEquals(Arrays.asList("More from Board Games Ltd", "Chess Master"),
                ListScreens.rows(suggested).subList(0, 2));
    }

    @Test
    public void promptFollowsInstallAndRatings() {
        // Installed and rated by others: the plain prompt.
        assertEquals("Rate this app", DetailsStandIns.text(openChess(), R.id.rate_this_App));

        // Not installed: no prompt once the store's details have come.
        AppInfoFragment notes = DetailsStandIns.open(controller.get(), "com.example.notes");
        DetailsStandIns.waitFor(() -> DetailsStandIns.text(notes, R.id.app_creator).length() > 0);
        assertEquals(View.GONE, notes.getView().findViewById(R.id.self_rating).getVisibility());

        // Installed and rated by nobody: an invitation to give the first rating, which then counts.
        UpdateKey installed = new UpdateKey("com.example.checkers");
        installed.versionCode = 2;
        installed.label = "Checkers";
        standIns.database.insertInstalled(installed);
        AppInfoFragment checkers = openInstalled("com.example.checkers");
        assertEquals("Be the first to rate this app", DetailsStandIns.text(checkers, R.id.rate_this_App));
        rate(checkers, 4);
        DetailsStandIns.waitFor(() -> DetailsStandIns.text(checkers, R.id.stars_bottom).equals("4 ★"));
        assertTrue(DetailsStandIns.text(checkers, R.id.rating_count_bottom).startsWith("1 "));
    }
}
