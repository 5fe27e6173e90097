package com.callelio.nativstore.details;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.RatingBar;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.fragments2.AppInfoFragment;
import com.callelio.nativstore.model.record.key.UpdateKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Rating an installed app on its details page: the stars go to the store stand-in (do=rate,
 * threads/RateAppRequest), which counts them, and the page shows the new average and count.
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

    @Test
    public void ratingIsSentAndTheNewAverageShows() {
        AppInfoFragment chess = DetailsStandIns.open(controller.get(), "com.example.chess");
        View selfRating = chess.getView().findViewById(R.id.self_rating);
        DetailsStandIns.waitFor(() -> selfRating.getVisibility() == View.VISIBLE
                && DetailsStandIns.text(chess, R.id.app_creator).length() > 0);
        assertEquals("4.3 ★", DetailsStandIns.text(chess, R.id.stars_bottom));
        assertEquals("18 ratings", DetailsStandIns.text(chess, R.id.rating_count_bottom));

        // One star from this device: the store's average of 19 ratings drops to 4.1.
        ((RatingBar) chess.getView().findViewById(R.id.ratingbar)).setRating(1f);
        chess.getView().findViewById(R.id.rate_btn).performClick();
        DetailsStandIns.waitFor(() -> DetailsStandIns.text(chess, R.id.stars_bottom).equals("4.1 ★"));
        assertEquals("19 ratings", DetailsStandIns.text(chess, R.id.rating_count_bottom));
        assertEquals(1, standIns.database.getRecord(
                standIns.database.getAppByPackage("com.example.chess", "%s")).stats.myRate);
    }
}
