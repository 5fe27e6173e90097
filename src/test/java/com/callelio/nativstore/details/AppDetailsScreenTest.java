package com.callelio.nativstore.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.activities.ScreenshotsActivity;
import com.callelio.nativstore.adapters.list.AppListAdapter;
import com.callelio.nativstore.bus.EventBus;
import com.callelio.nativstore.bus.events.AppClickEvent;
import com.callelio.nativstore.fragments2.AppInfoFragment;
import com.callelio.nativstore.fragments2.DebugFragment;
import com.callelio.nativstore.fragments2.TabsFragment;
import com.callelio.nativstore.http.HttpUrlClient;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.threads.AppInfoLoader;
import com.callelio.nativstore.threads.DownloadThread;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.store.StandInServer;

/**
 * The app details page: a click on an app opens its details from the store and Play stand-ins,
 * a screenshot opens full screen, share builds its intent, a suggested app's info result redraws
 * its row; with the Play stand-in stopped the page shows the message the code gives for a failed
 * Play sign-in; a Play error status fails the request; Back onto, off and during a page, and a
 * cancelled or deleted download, leave each page whole.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDetailsScreenTest {
    private DetailsStandIns standIns;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        standIns = new DetailsStandIns();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        standIns.stop();
    }

    private AppInfoFragment open(String pkg) {
        return DetailsStandIns.open(controller.get(), pkg);
    }

    private static String text(AppInfoFragment page, int id) {
        return DetailsStandIns.text(page, id);
    }

    @Test
    public void opensTwoAppsWithTheirDetails() {
        AppInfoFragment chess = open("com.example.chess");
        DetailsStandIns.waitFor(() -> text(chess, R.id.app_creator).equals("By Board Games Ltd"));
        assertEquals("Chess Master", text(chess, R.id.app_name));
        assertEquals("Version 1.2", text(chess, R.id.version));
        assertEquals("Play chess against the phone.", text(chess, R.id.expandable_text));

        // A screenshot opens the full-screen viewer with every screenshot, at the tapped one.
        RecyclerView shots = chess.getView().findViewById(R.id.screenshots);
        DetailsStandIns.waitFor(() -> shots.findViewHolderForAdapterPosition(1) != null);
        shots.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent viewer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ScreenshotsActivity.class.getName(), viewer.getComponent().getClassName());
        ArrayList<String> urls = viewer.getStringArrayListExtra("url");
        assertEquals(2, urls.size());
        assertTrue(urls.get(1).endsWith("/img/com.example.chess/chess2.png"));
        assertEquals(1, viewer.getIntExtra("position", -1));

        // Share: a chooser around a text/plain SEND with the app's store page.
        chess.getView().findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("pkgName=com.example.chess"));

        // A suggested app's info result, after the page's own: its row is redrawn.
        RecyclerView suggested = chess.getView().findViewById(R.id.suggested_apps);
        DetailsStandIns.waitFor(() -> whole(chess) && suggested.findViewHolderForAdapterPosition(1) != null);
        int[] changed = {-1};
        suggested.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                changed[0] = start;
            }
        });
        chess.onTaskCompleted(new AppInfoResult(standIns.database.getRecord(
                standIns.database.getAppByPackage("com.example.checkers", "%s")), 2));
        assertEquals(((AppListAdapter) suggested.getAdapter()).getAppIds().indexOf("com.example.checkers"), changed[0]);

        // The second app, known to Play only: its version comes from the Play stand-in.
        AppInfoFragment notes = open("com.example.notes");
        DetailsStandIns.waitFor(() -> text(notes, R.id.version).equals("Version 2.1"));
        assertEquals("Quick Notes", text(notes, R.id.app_name));
        assertEquals("By Notes Inc", text(notes, R.id.app_creator));
    }

    @Test
    public void playStoppedShowsTheSignInMessage() throws Exception {
        standIns.play.stop();
        AppInfoFragment notes = open("com.example.notes");
        View message = notes.getView().findViewById(R.id.app_msg_container);
        DetailsStandIns.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("Some details are missing: sign-in failed", text(notes, R.id.msg_body));
        // The store's own details still fill the page, and the loader is free again.
        assertEquals("Quick Notes", text(notes, R.id.app_name));
        assertFalse(AppInfoLoader.loading);
    }

    // A Play answer with an error status that names nothing the client knows (here 429) fails the
    // request; its body is not handed on as the answer.
    @Test(expected = IOException.class)
    public void playErrorStatusFailsTheRequest() throws Exception {
        StandInServer busy = new StandInServer(0) {
            {
                serve();
            }

            @Override
            protected void handle(HttpExchange ex) throws IOException {
                send(ex, 429, "text/plain", "Too many requests".getBytes(StandardCharsets.UTF_8));
            }
        };
        try {
            new HttpUrlClient().get(busy.getBaseUrl() + "fdfe/details", new HashMap<>(), new HashMap<>());
        } finally {
            busy.stop();
        }
    }

    /** The page shows its rating bars and the details of the store and Play. */
    private static boolean whole(AppInfoFragment page) {
        return page.getView() != null && text(page, R.id.app_creator).startsWith("By ")
                && page.getView().findViewById(R.id.global_rating).getVisibility() == View.VISIBLE;
    }

    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void backOntoAndOffTheDetails() {
        MainActivity activity = controller.get();
        standIns.prop("umode", "1");
        AppInfoFragment chess = open("com.example.chess");
        DetailsStandIns.waitFor(() -> whole(chess));

        // Back while the next page's own database read still runs: what it posts back finds it gone.
        EventBus.getInstance().post(new AppClickEvent("com.example.notes", null, null, null, null));
        activity.getSupportFragmentManager().executePendingTransactions();
        ThreadPoolExecutor loading = (ThreadPoolExecutor) DetailsStandIns.page(activity).executor;
        activity.onBackPressed();
        DetailsStandIns.waitFor(() -> loading.getCompletedTaskCount() > 0 && loading.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(chess, DetailsStandIns.page(activity));

        // A related app B, Back to A; the debug page (debug mode) and Back; Back to the tabs.
        DetailsStandIns.waitFor(() -> whole(chess));
        AppInfoFragment notes = open("com.example.notes");
        DetailsStandIns.waitFor(() -> whole(notes));
        activity.onBackPressed();
        DetailsStandIns.waitFor(() -> whole(chess));
        chess.getView().findViewById(R.id.stars_top_container).performClick();
        DetailsStandIns.waitFor(() -> top(activity) instanceof DebugFragment);
        activity.onBackPressed();
        DetailsStandIns.waitFor(() -> whole(chess));
        activity.onBackPressed();
        DetailsStandIns.waitFor(() -> top(activity) instanceof TabsFragment);
    }

    /** The page offers its install button again: no download bar, no Delete. */
    private static boolean installable(AppInfoFragment page) {
        View view = page.getView();
        return view.findViewById(R.id.buttons_container).getVisibility() == View.VISIBLE
                && view.findViewById(R.id.install).getVisibility() == View.VISIBLE
                && view.findViewById(R.id.open).getVisibility() != View.VISIBLE
                && view.findViewById(R.id.pb_container).getVisibility() != View.VISIBLE;
    }

    @Test
    public void cancelAndDeleteBringBackTheInstallButton() {
        // Room for the download, and DownloadThread (static state) free of an earlier test's download.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        DetailsStandIns.waitFor(() -> !DownloadThread.isRunning() && !DownloadThread.isDownloading());
        standIns.play.delivery().holdFiles();
        AppInfoFragment chess = open("com.example.chess");
        DetailsStandIns.waitFor(() -> whole(chess) && installable(chess));
        chess.getView().findViewById(R.id.install).performClick();
        // The download runs (its file request waits at the Play stand-in); its bar's stop cancels it.
        View bar = chess.getView().findViewById(R.id.pb_container);
        DetailsStandIns.waitFor(() -> standIns.play.delivery().heldCount() == 1 && bar.getVisibility() == View.VISIBLE);
        chess.getView().findViewById(R.id.download_progress).performClick();
        standIns.play.delivery().releaseFiles();
        DetailsStandIns.waitFor(() -> installable(chess));
        assertNull(standIns.database.getDownloadRecord("com.example.chess"));

        // A downloaded file waiting for its install: its Delete.
        DownloadKey done = new DownloadKey("com.example.notes");
        done.versionCode = 7;
        done.progress = 700;
        standIns.database.insertDownload(done);
        AppInfoFragment notes = open("com.example.notes");
        DetailsStandIns.waitFor(() -> whole(notes) && text(notes, R.id.open).equals("Delete"));
        notes.getView().findViewById(R.id.open).performClick();
        DetailsStandIns.waitFor(() -> installable(notes));
    }
}
