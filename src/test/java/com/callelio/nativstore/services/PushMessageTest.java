package com.callelio.nativstore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.NativFirebaseMessagingService;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.fragments2.UpdatesFragment;
import com.callelio.nativstore.lists.ListScreens;
import com.callelio.nativstore.updates.DownloadStandIns;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import stubs.play.PlayServer;
import stubs.store.StoreServer;

/**
 * A push naming packages reaches NativNotificationService through the push receiver; the store
 * syncs with the server and queues the download of both packages, and the app opens at its
 * downloads view (MainActivity with "downloads"): the Updates tab's Downloads section shows both,
 * and both complete and install, with one Updates page. A second push before the sync ran adds its
 * packages to the pending ones and asks for a sync again.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private StoreServer server;
    /**
     * Serves the same catalog file; its delivery can hold back or release the files.
     */
    private PlayServer play;

    @Before
    public void startServer() throws Exception {
        server = ListScreens.server(new File("stubs/data/catalog.json"));
        play = new PlayServer(new File("stubs/data/catalog.json"), 0).start();
        HashMap<String, String> props = new HashMap<>();
        props.put("play_url", play.getBaseUrl());
        new StoreDatabase(Main.getDatabase()).saveProps(props);
        DownloadStandIns.hostReady();
    }

    @After
    public void stopServer() {
        server.stop();
        play.stop();
        // A static field, so without this reset the second test would begin with the packages left
        // over from the first.
        NativFirebaseMessagingService.pendingPackages = null;
    }

    /** The next service the app started with this class (Robolectric records started services). */
    private static Intent nextStarted(Application app, Class<?> type) {
        // Discards recorded starts of other classes; the loop needs a matching start to be
        // recorded.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    @Test
    public void secondPushBeforeTheSyncAddsItsPackages() {
        Application app = RuntimeEnvironment.getApplication();
        // Sends two pushes with one package each, and each of them has to start StoreService with
        // ACTION_SYNC_PACKAGES.
        for (String packages : new String[]{"com.example.chess", "com.example.notes"}) {
            Intent push = new Intent(app, NativNotificationService.class).putExtra("PACKAGE_NAMES", packages);
            Robolectric.buildService(NativNotificationService.class, push).create().get().onHandleIntent(push);
            assertEquals(StoreService.ACTION_SYNC_PACKAGES, nextStarted(app, StoreService.class).getAction());
        }

        // A set holding both packages shows that the second push added to the pending packages
        // instead of replacing them.
        assertEquals(new HashSet<>(Arrays.asList("com.example.chess", "com.example.notes")),
                NativFirebaseMessagingService.pendingPackages);
    }

    @Test
    public void pushWithPackagesSyncsThemAndOpensDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        // The two packages are sent as one comma-separated string in the message data.
        data.putString("NOTIFICATION_PACKAGE_NAMES", "com.example.chess,com.example.notes");

        Robolectric.setupService(NativFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        Intent push = nextStarted(app, NativNotificationService.class);
        Robolectric.buildService(NativNotificationService.class, push).create().get().onHandleIntent(push);

        // The push has to open MainActivity with the "downloads" extra set to "1".
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra("downloads"));

        Intent sync = nextStarted(app, StoreService.class);
        assertEquals(StoreService.ACTION_SYNC_PACKAGES, sync.getAction());
        // The files wait at the Play stand-in, so both downloads are still in their section.
        play.delivery().holdFiles();
        // Delivers the recorded sync intent with start id 1, and keeps the service instance for
        // binding later.
        StoreService service = Robolectric.buildService(StoreService.class, sync).create().startCommand(0, 1).get();
        StoreDatabase database = new StoreDatabase(Main.getDatabase());
        // Idles the main looper every 20 ms and fails with "timed out" if both downloads are not
        // recorded within 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!(database.hasDownload("com.example.chess") && database.hasDownload("com.example.notes"))) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // Binding this instance means the activity sees the same service that holds the queued
        // downloads.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StoreService.class),
                service.onBind(null));
        // Built from the opened intent, so the activity receives the "downloads" extra.
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, opened).setup();
        try {
            MainActivity activity = started.get();
            // At least 3 rows means the Downloads header plus the two apps.
            ListScreens.waitFor(15000, () -> ListScreens.count(ListScreens.find(activity, UpdatesFragment.class)) >= 3);
            List<String> rows = ListScreens.rows(ListScreens.list(ListScreens.find(activity, UpdatesFragment.class)));
            assertEquals("Downloads", rows.get(0));
            assertTrue(rows.toString(), rows.contains("Chess Master") && rows.contains("Quick Notes"));

            // Releasing the files lets both downloads complete; installing them can take up to 30
            // seconds.
            play.delivery().releaseFiles();
            ListScreens.waitFor(30000, () -> database.isInstalled("com.example.chess")
                    && database.isInstalled("com.example.notes"));
            // Exactly one UpdatesFragment among the children of the first top-level fragment shows
            // that opening at the downloads view did not add a second Updates page.
            assertEquals(1, activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                    .getFragments().stream().filter(f -> f instanceof UpdatesFragment).count());
        } finally {
            // Destroys the activity even when an assertion fails.
            started.destroy();
        }
    }
}
