/*
 * Drives the download controller against a local store server and a Play server, both reading one
 * temporary catalog of a free app with one split and a paid app. Each test queues a DownloadKey,
 * then polls the database with waitFor, which idles the main looper between sleeps so work posted
 * there, such as notifications, runs. It then checks the database, the Play delivery's purchase
 * and delivery counts and the shown notifications. The delivery's test controls shape each case:
 * answering the token alone, breaking a file off half-way, or holding file requests until
 * released.
 */
package com.callelio.nativstore.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.lists.ListScreens;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.threads.DownloadThread;
import com.callelio.nativstore.util.UpdateSections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubs.play.PlayServer;
import stubs.store.StoreServer;

/**
 * Downloading and installing an app: StoreService runs DownloadThread for the queued download,
 * which buys the app, asks for its delivery and downloads its files from the Play stand-in, then
 * commits one install session; the host's result reaches installer.InstallResultReceiver. A purchase
 * that answers the download token alone is delivered too; a download queued offline starts once
 * the device is online and the app is queued again.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadInstallTest {
    /**
     * Free app: version 3, base file 30000 bytes plus a config.en split of 5000 bytes. Paid app:
     * price 990000, above 0, so its purchase is refused as long as no test marks it bought.
     */
    private static final String CATALOG = "{\"apps\": ["
            + "{\"package\": \"com.example.free\", \"title\": \"Free App\", \"versionCode\": 3, \"versionName\": \"1.0\","
            + " \"size\": 30000, \"splits\": [\"config.en\"], \"splitSize\": 5000},"
            + "{\"package\": \"com.example.paid\", \"title\": \"Paid App\", \"versionCode\": 5, \"versionName\": \"2.0\","
            + " \"size\": 20000, \"price\": 990000}]}";

    private StoreServer store;
    private PlayServer play;
    private StoreService service;
    private StoreDatabase database;

    @Before
    public void setUp() throws Exception {
        // A temporary catalog, so both servers see exactly these two apps.
        File catalog = File.createTempFile("catalog", ".json");
        Files.write(catalog.toPath(), CATALOG.getBytes(StandardCharsets.UTF_8));
        store = ListScreens.server(catalog);
        play = new PlayServer(catalog, 0).start();

        // DownloadStandIns.start saves the Play URL props, registers storage room, waits for an
        // earlier test's DownloadThread to go idle and binds the service; the returned service is
        // kept for cancelDownload.
        database = new StoreDatabase(Main.getDatabase());
        service = DownloadStandIns.start(database, play, new HashMap<>());
    }

    @After
    public void tearDown() {
        store.stop();
        play.stop();
    }

    /**
     * Key for a download started from the download button; only package, version code, title and
     * button type are set.
     */
    private static DownloadKey download(String pkg, int versionCode, String title) {
        DownloadKey key = new DownloadKey(pkg);
        key.versionCode = versionCode;
        key.title = title;
        key.buttonType = UpdateSections.Triggers.UpdateTrigger.DOWNLOAD_BUTTON;
        return key;
    }

    /**
     * Up to 300 rounds of a looper idle plus a 50 ms sleep, about 15 seconds. It returns without
     * failing when time runs out, leaving the caller's assertions to report it, and the last idle
     * runs what was posted after the final check.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freeAppIsDownloadedAndInstalled() throws Exception {
        // The download runs on another thread, hence the polling.
        Main.getDownloadController().queue(download("com.example.free", 3, "Free App"));

        waitFor(() -> database.isInstalled("com.example.free"));

        assertTrue(database.isInstalled("com.example.free"));
        assertEquals(3, database.getInstalledRecord("com.example.free").versionCode);
        // The download record is removed once the install result has been handled.
        assertNull(database.getDownloadRecord("com.example.free"));
        // One purchase and one delivery request: the purchase answer names no URL, so the delivery
        // is asked once, and nothing was retried.
        assertEquals(1, play.delivery().purchaseCount());
        assertEquals(1, play.delivery().deliveryCount());
        // the install notification (402) took the place of the download one
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("App installed", shadowOf(manager).getNotification(402).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void purchaseWithTheTokenAloneIsDelivered() throws Exception {
        // From here the purchase answer keeps only the download token; the files must still come
        // through one delivery request.
        play.delivery().answerTokenOnly();
        Main.getDownloadController().queue(download("com.example.free", 3, "Free App"));

        waitFor(() -> database.isInstalled("com.example.free"));

        assertTrue(database.isInstalled("com.example.free"));
        assertEquals(1, play.delivery().deliveryCount());
    }

    @Test
    public void downloadQueuedOfflineStartsOnceOnline() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default active network is kept so it can be restored.
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // With no active network the queued download cannot start, and the wait is for
        // DownloadThread to stop running.
        network.setActiveNetworkInfo(null);
        Main.getDownloadController().queue(download("com.example.free", 3, "Free App"));
        waitFor(() -> !DownloadThread.isRunning());

        network.setActiveNetworkInfo(online);
        // Restoring the network is followed by queuing the app a second time, and that second
        // queue is what leads to the install.
        Main.getDownloadController().queue(download("com.example.free", 3, "Free App"));
        waitFor(() -> database.isInstalled("com.example.free"));

        assertTrue(database.isInstalled("com.example.free"));
    }

    @Test
    public void paidAppIsRefusedAsUnpaid() throws Exception {
        Main.getDownloadController().queue(download("com.example.paid", 5, "Paid App"));

        // The purchase is answered HTTP 400, and the wait ends when progress reaches 351; the
        // record must exist throughout, or reading progress throws.
        waitFor(() -> database.getDownloadRecord("com.example.paid").progress == 351);

        assertEquals(351, database.getDownloadRecord("com.example.paid").progress);
        // No delivery was asked, since the refusal came before any token was handed out; the
        // purchase itself is still counted.
        assertEquals(0, play.delivery().deliveryCount());
    }

    @Test
    public void failedDownloadIsRetried() throws Exception {
        // The next file request for the free app sends half its announced length and then breaks
        // the connection; later ones are whole.
        play.delivery().failDownloads("com.example.free", 1);
        Main.getDownloadController().queue(download("com.example.free", 3, "Free App"));

        // Waits until progress is at least 300 and not 700, then requires it in 500..599; for
        // example a value of 700 keeps the loop waiting.
        waitFor(() -> database.getDownloadRecord("com.example.free").progress >= 300
                && database.getDownloadRecord("com.example.free").progress != 700);
        int failed = database.getDownloadRecord("com.example.free").progress;
        assertTrue("failed status " + failed, failed >= 500 && failed < 600);

        // The fail counter is used up, so the retried download receives whole files.
        Main.getDownloadController().retry(database.getDownloadRecord("com.example.free"));
        waitFor(() -> database.isInstalled("com.example.free"));

        assertTrue(database.isInstalled("com.example.free"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The file request waits at the stand-in, so the download is running when it is cancelled.
        play.delivery().holdFiles();
        Main.getDownloadController().queue(download("com.example.free", 3, "Free App"));
        // heldCount becomes 1 when the first file request waits on the latch, so the transfer has
        // begun.
        waitFor(() -> play.delivery().heldCount() == 1);

        // Cancel comes first and the files are released after, so the held request finishes into a
        // download that is already cancelled.
        service.cancelDownload("com.example.free");
        play.delivery().releaseFiles();
        // (running ends with the purchase; downloading ends after the cancel's clean-up)
        waitFor(() -> !DownloadThread.isDownloading());

        // Neither an install nor a download record is left behind.
        assertFalse(database.isInstalled("com.example.free"));
        assertNull(database.getDownloadRecord("com.example.free"));
    }
}
