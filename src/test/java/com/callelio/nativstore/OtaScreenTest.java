/*
 * Robolectric tests run the self-update against a StoreServer started on a free port with a
 * one-entry catalog offering version 600 and a 30000-byte APK file. setUp points the app at that
 * server with the "base_url" and "https" props, gives external storage block counts, completes a
 * first StoreService sync and registers the service's binder for bindService; tearDown destroys
 * any MainActivity and stops the server. Downloads run off the main thread, so waitFor polls a
 * condition while idling the main looper, and installResults counts the INSTALL_RESULT broadcasts
 * that mark a committed install.
 */
package com.callelio.nativstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.callelio.nativstore.activities.OtaActivity;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.lists.ListScreens;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.threads.DownloadTask;
import com.callelio.nativstore.util.GeneralUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.store.StoreServer;

/**
 * The self-update: with the store server offering a newer version, the start opens the OTA
 * screen, which shows the offer's size and notes, downloads the APK through StoreService and
 * commits its install; a failed download offers Retry, and the retry completes it. A download task
 * that ran while the device was offline does not stop the next one, and one whose secure request
 * fails is not fetched over plain HTTP. With no newer version offered,
 * the start opens no OTA screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaScreenTest {
    /**
     * The size 30000 matches the zero-filled file written in setUp, the "30" the screen must show
     * and the APK length checked after download.
     */
    private static final String CATALOG = "{\"settings\": {\"version_code\": \"600\", \"version_name\": \"6.0.0\","
            + " \"content\": \"Faster lists and a new search box.\", \"url\": \"{base}files/nativstore-600.apk\","
            + " \"size\": \"30000\"}}";
    private File catalog;
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreServer store;
    private StoreService service;
    // The started MainActivity, ended after each test so it leaves the app's event bus.
    private ActivityController<MainActivity> mainController;

    @Before
    public void setUp() throws Exception {
        // A new temporary directory per test, so each server serves only this catalog and file.
        File dir = Files.createTempDirectory("ota").toFile();
        catalog = new File(dir, "catalog.json");
        Files.write(catalog.toPath(), CATALOG.getBytes(StandardCharsets.UTF_8));
        new File(dir, "files").mkdir();
        Files.write(new File(dir, "files/nativstore-600.apk").toPath(), new byte[30000]);
        // Port 0 lets the system choose a free port; getBaseUrl then carries it into the
        // "base_url" prop.
        store = new StoreServer(catalog, 0).start();
        HashMap<String, String> props = new HashMap<>();
        props.put("base_url", store.getBaseUrl());
        // "https" is set to "0" because the local server here is reached over plain HTTP.
        props.put("https", "0");
        new StoreDatabase(Main.getDatabase()).saveProps(props);
        // External storage gets 100000 blocks in total, free and available, so code reading its
        // size finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // The host's part: Android creates StoreService and hands its binder to bindService.
        service = Robolectric.setupService(StoreService.class);
        // get() blocks until the first sync ends, so the app already holds the catalog's offer
        // before any activity starts.
        service.startSync().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StoreService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        if (mainController != null) {
            mainController.destroy();
        }
        store.stop();
    }

    /**
     * At most 300 rounds of 50 ms, about 15 seconds; on timeout it returns quietly and the next
     * assertion fails. The last idle runs callbacks posted after the condition first held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts every recorded broadcast with the install-result action; a second commit would make
     * the count 2 and fail the exact checks.
     */
    private int installResults() {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            n += "com.callelio.nativstore.INSTALL_RESULT".equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private static String text(OtaActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void offeredUpdateIsDownloadedAfterRetryAndInstalled() throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // MainActivity opens OtaActivity during setup because the synced catalog offers version
        // 600.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(OtaActivity.class.getName(), started.getComponent().getClassName());

        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.ota_available), text(ota, R.id.ota_available_title));
        assertEquals(app.getString(R.string.ota_version, "6.0.0"), text(ota, R.id.ota_version));
        // Only "30" is required, leaving how the 30000 bytes are formatted to the screen.
        assertTrue(text(ota, R.id.download_size), text(ota, R.id.download_size).contains("30"));
        assertEquals("Faster lists and a new search box.", text(ota, R.id.whats_new));

        // The server is down: the download fails and the screen offers Retry.
        int port = store.getPort();
        store.stop();
        ota.findViewById(R.id.ota_update_btn).performClick();
        String failed = app.getString(R.string.ota_download_failed_title);
        // The failure is reported asynchronously, so the title is polled until it changes.
        waitFor(() -> text(ota, R.id.ota_available_title).equals(failed));
        assertEquals(failed, text(ota, R.id.ota_available_title));
        assertEquals(app.getString(R.string.retry), text(ota, R.id.ota_update_btn));

        store = new StoreServer(catalog, port).start();
        ota.findViewById(R.id.ota_update_btn).performClick();
        // The install session is committed; its result comes back to InstallResultReceiver.
        waitFor(() -> installResults() > 0);
        assertEquals(30000L, GeneralUtils.getApkFile(app.getPackageName(), 600).length());
        assertEquals(1, installResults());
        assertEquals(app.getString(R.string.app_item_state_installing), text(ota, R.id.download_tv));
    }

    @Test
    public void downloadAfterAnOfflineTaskIsInstalled() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        service.startDownloadTask(new DownloadKey(app.getPackageName()));
        waitFor(() -> !DownloadTask.getActive());
        shadowOf(manager).setActiveNetworkInfo(online);

        // The update must then download and install once, which shows the offline task left
        // nothing that blocks it.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class,
                shadowOf(mainController.get()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ota.findViewById(R.id.ota_update_btn).performClick();
        waitFor(() -> installResults() > 0);
        assertEquals(1, installResults());
    }

    @Test
    public void downloadWhoseSecureRequestFailsIsNotFetchedInClear() throws Exception {
        AtomicInteger plain = new AtomicInteger();
        // The socket stays open only while the task runs; try-with-resources closes it afterwards.
        try (ServerSocket refused = ListScreens.tlsRefused(plain)) {
            DownloadKey update = new DownloadKey(app.getPackageName());
            // The download's file name is an https URL on the socket's port, so only the secure
            // request can reach it.
            update.fileName = "https://127.0.0.1:" + refused.getLocalPort() + "/files/nativstore-600.apk";
            service.startDownloadTask(update);
            waitFor(() -> !DownloadTask.getActive());
        }
        // The counter must stay zero: the failed secure request was not retried in clear.
        assertEquals(0, plain.get());
    }

    @Test
    public void noNewerVersionOpensNoOtaScreen() {
        // With the "version_code" prop at 505, the start opens no activity at all.
        HashMap<String, String> props = new HashMap<>();
        props.put("version_code", "505");
        new StoreDatabase(Main.getDatabase()).saveProps(props);

        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
