/*
 * Runs StoreService's start-up sync against a local StoreServer and checks what the database and
 * the default preferences hold afterwards. Before each test a fresh copy of the catalog data file
 * goes into a temporary folder, a server is started on it, and the server's base URL is saved as
 * the base_url prop, so every sync set up later reads that copy. Tests that change the copy or the
 * installed packages run startSync again on the same service and compare the second result with
 * the first. The server is stopped after each test.
 */
package com.callelio.nativstore.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.lists.ListScreens;
import com.callelio.nativstore.model.record.InstallRecord;
import com.callelio.nativstore.model.record.key.UpdateKey;
import com.callelio.nativstore.services.StoreService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.store.StoreServer;

/**
 * StoreService's start-up sync against the store server stand-in: the catalog sync fills the
 * apps, categories, top and new lists and follows a changed data file; without the server it
 * ends in its network error; a failed secure request is not resent over plain HTTP; an empty
 * installed list is sent; the installed-apps sync keeps the installed table in step.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogSyncTest {

    /**
     * The rule gives each test its own folder and deletes it afterwards, so one test's edits to
     * catalog.json never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The copy the server answers from; one test rewrites it between two syncs.
     */
    private File catalog;
    private StoreServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        // Copying with REPLACE_EXISTING overwrites the empty file newFile created; the source path
        // is relative to the directory the tests run in.
        catalog = tmp.newFile("catalog.json");
        Files.copy(Paths.get("stubs/data/catalog.json"), catalog.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Port 0 is passed and the address is read back through getBaseUrl, so the props can only
        // be saved after start.
        server = new StoreServer(catalog, 0).start();
        context = Main.getAppContext();
        HashMap<String, String> props = new HashMap<>();
        props.put("base_url", server.getBaseUrl());
        // Saved before any StoreService is set up, so each test's first sync already goes to this
        // server.
        new StoreDatabase(context).saveProps(props);
    }

    @After
    public void stopServer() {
        // Runs after every test, also after the one that has already stopped the server itself.
        server.stop();
    }

    /**
     * Linear scan of all app records by package name; returns null when none matches, so a missing
     * app makes the caller's field access throw.
     */
    private static InstallRecord app(StoreDatabase db, String packageName) {
        for (InstallRecord r : db.getAllAppRecords()) {
            if (r.packageName.equals(packageName)) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void catalogSyncFillsTheDatabaseAndFollowsTheDataFile() throws Exception {
        // setupService creates the service; get waits up to 30 seconds for the sync, so a sync
        // that never ends fails the test with a timeout.
        StoreService service = Robolectric.setupService(StoreService.class);
        service.startSync().get(30, TimeUnit.SECONDS);

        StoreDatabase db = new StoreDatabase(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Six apps, six categories, and the top and new lists stored as comma-joined package
        // names, all from stubs/data/catalog.json.
        assertEquals(6, db.getAllAppRecords().size());
        assertEquals(300, app(db, "com.example.checkers").downloadCount);
        assertEquals(6, db.getCategories().size());
        assertEquals("com.example.sudoku,com.example.chess,com.example.notes", prefs.getString("top", null));
        assertEquals("com.example.chessclock,com.example.sudoku", prefs.getString("new", null));

        // Two exact text edits: checkers' downloads go from 300 to 999, and sudoku, the first top
        // entry, is dropped; if the file's spacing differs, replace changes nothing and the later
        // assertions fail.
        String data = new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8)
                .replace("\"downloads\": 300,", "\"downloads\": 999,")
                .replace("\"top\": [\"com.example.sudoku\", ", "\"top\": [");
        Files.write(catalog.toPath(), data.getBytes(StandardCharsets.UTF_8));
        // Second sync on the same service and database.
        service.startSync().get(30, TimeUnit.SECONDS);

        // Still six records, so the checkers record was updated in place, not added again.
        assertEquals(6, db.getAllAppRecords().size());
        assertEquals(999, app(db, "com.example.checkers").downloadCount);
        // The list now starts at chess: the stored value is replaced, not merged with the old one.
        assertEquals("com.example.chess,com.example.notes", prefs.getString("top", null));
    }

    @Test
    public void catalogSyncWithTheServerStoppedEndsInItsNetworkError() throws Exception {
        // Stopped before the service is set up, so the start-up sync already meets a refused
        // connection; the wait only lets it end before the task is run by hand.
        server.stop();
        StoreService service = Robolectric.setupService(StoreService.class);
        service.startSync().get(30, TimeUnit.SECONDS);

        // Run directly on the test thread, so exitCode and the static flag are read right after it
        // returns.
        AppCatalogSyncTask sync = new AppCatalogSyncTask(service);
        sync.run();

        assertEquals(BaseRequestTask.ERROR_NETWORK, sync.exitCode);
        // loading is static, shared by every AppCatalogSyncTask, so this checks the failed run did
        // not leave it set.
        assertFalse(AppCatalogSyncTask.loading);
        // No catalog arrived, so no app record was written.
        assertTrue(new StoreDatabase(context).getAllAppRecords().isEmpty());
    }

    @Test
    public void syncWhoseSecureRequestsFailIsNotResentInClear() throws Exception {
        // Counter handed to ListScreens.tlsRefused with the socket it opens; the test requires it
        // to stay 0.
        AtomicInteger plain = new AtomicInteger();
        // The try block closes the socket only after get has waited for the sync to end.
        try (ServerSocket refused = ListScreens.tlsRefused(plain)) {
            HashMap<String, String> props = new HashMap<>();
            // Overwrites the base_url that startServer saved with an https address on the socket's
            // port.
            props.put("base_url", "https://127.0.0.1:" + refused.getLocalPort() + "/");
            new StoreDatabase(context).saveProps(props);
            Robolectric.setupService(StoreService.class).startSync().get(30, TimeUnit.SECONDS);
        }
        assertEquals(0, plain.get());
    }

    @Test
    public void emptyInstalledListIsSent() {
        // Before any installed-apps sync the installed table is empty.
        AppListRequest request = new AppListRequest(context, new StoreDatabase(context), "installedApps");
        // run is synchronous here, so exitCode is set when it returns, although the installed
        // table had no row to send.
        request.run();

        assertEquals(BaseRequestTask.SUCCESS, request.exitCode);
    }

    /**
     * Same linear lookup as app, over the installed table's keys; null when the package is absent.
     */
    private static UpdateKey installed(StoreDatabase db, String packageName) {
        for (UpdateKey k : db.getInstalledRecords()) {
            if (k.packageName.equals(packageName)) {
                return k;
            }
        }
        return null;
    }

    @Test
    public void installedSyncFollowsInstallUpgradeAndRemoval() throws Exception {
        // An enabled package at version code 10 in the shadow package manager; the first sync
        // copies it into the installed table.
        PackageInfo chess = new PackageInfo();
        chess.packageName = "com.example.chess";
        chess.versionCode = 10;
        chess.versionName = "1.0";
        chess.applicationInfo = new ApplicationInfo();
        chess.applicationInfo.packageName = chess.packageName;
        chess.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(chess);
        StoreService service = Robolectric.setupService(StoreService.class);
        service.startSync().get(30, TimeUnit.SECONDS);
        StoreDatabase db = new StoreDatabase(context);
        assertEquals(10, installed(db, "com.example.chess").versionCode);

        // The same PackageInfo, now at 12, is installed again under the same package name, as an
        // upgrade would be.
        chess.versionCode = 12;
        shadowOf(context.getPackageManager()).installPackage(chess);
        service.startSync().get(30, TimeUnit.SECONDS);
        assertEquals(12, installed(db, "com.example.chess").versionCode);

        // After removal the next sync must delete the row, so installed returns null.
        shadowOf(context.getPackageManager()).deletePackage("com.example.chess");
        service.startSync().get(30, TimeUnit.SECONDS);
        assertNull(installed(db, "com.example.chess"));
    }
}
