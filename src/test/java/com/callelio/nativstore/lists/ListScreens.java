package com.callelio.nativstore.lists;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.services.StoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.store.StoreServer;

/**
 * Shared steps of the list-screen tests: the store stand-in and the first sync, the started
 * MainActivity, waiting for the pages' background loads and reading the rows a list shows.
 */
public final class ListScreens {

    /** The StoreService of the last standIn, bound to the activity. */
    static StoreService service;

    private ListScreens() {
    }

    static SQLiteDatabase db() {
        return Main.getDatabase();
    }

    static void prop(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        db().insert("props", null, v);
    }

    /**
     * The store stand-in on the given catalog file, the settings that point the app at it, and
     * StoreService after its first sync (which fills the database), bound as the host would.
     */
    static StoreServer standIn(File catalog) throws Exception {
        StoreServer server = server(catalog);
        StoreDatabase database = new StoreDatabase(Main.getDatabase());
        HashMap<String, String> props = new HashMap<>();
        props.put("image_url", "//127.0.0.1:" + server.getPort() + "/img/%s/");
        database.saveProps(props);
        service = startService(database);
        return server;
    }

    /** The store stand-in on the given catalog file and the settings that point the app at it. */
    public static StoreServer server(File catalog) throws Exception {
        StoreServer server = new StoreServer(catalog, 0).start();
        HashMap<String, String> props = new HashMap<>();
        props.put("base_url", server.getBaseUrl());
        props.put("https", "0");
        new StoreDatabase(Main.getDatabase()).saveProps(props);
        return server;
    }

    /**
     * A port on 127.0.0.1 that ends its side of each connection after the first byte, so a TLS
     * handshake there fails at once; plain counts the connections that began in plain HTTP instead.
     */
    public static ServerSocket tlsRefused(AtomicInteger plain) throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    s.setSoTimeout(2000);
                    InputStream in = s.getInputStream();
                    if (in.read() != 0x16) {
                        plain.incrementAndGet();
                    }
                    s.shutdownOutput();
                    while (in.read() != -1) {
                    }
                } catch (IOException closedOrTimedOut) {
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return socket;
    }

    /** The settings read from the database, and StoreService after its first sync, bound as the host would. */
    public static StoreService startService(StoreDatabase database) throws Exception {
        new SettingsManager(database);
        StoreService service = Robolectric.buildService(StoreService.class).create().get();
        service.startSync().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StoreService.class),
                service.onBind(null));
        return service;
    }

    /** Writes stubs/data/catalog.json to the file, each text of the pairs (text, replacement) replaced. */
    static File catalog(File file, String... replacements) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/catalog.json")), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            json = json.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static StoreServer standIn() throws Exception {
        return standIn(new File("stubs/data/catalog.json"));
    }

    static void ad(String location) {
        ContentValues v = new ContentValues();
        v.put("loc", location);
        v.put("name", "ad " + location);
        v.put("banner", "//127.0.0.1:9/ad.png");
        v.put("url", "http://127.0.0.1:9/");
        v.put("html", 0);
        v.put("external", 0);
        v.put("timestamp", 1L);
        db().insert("ads", null, v);
    }

    /** The activity of the last start, ended by stop. */
    private static ActivityController<MainActivity> started;

    public static MainActivity start() {
        started = Robolectric.buildActivity(MainActivity.class).setup();
        return started.get();
    }

    /**
     * Ends the started activity, so it leaves the app's event bus (a static that outlives the
     * test) and no later test's clicks reach it, and stops the server.
     */
    public static void stop(StoreServer server) {
        if (started != null) {
            started.destroy();
            started = null;
        }
        server.stop();
    }

    /** Lets the pages' executors and the main looper run until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        waitFor(15000, condition);
    }

    /** Lets the background work and the main looper run until the condition holds, for at most millis. */
    public static void waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first fragment of the given class, in the activity or in any child fragment manager. */
    public static <T extends Fragment> T find(MainActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T child = find(f.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    public static RecyclerView list(Fragment fragment) {
        return fragment.getView() == null ? null : (RecyclerView) fragment.getView().findViewById(R.id.recycler);
    }

    public static int count(Fragment fragment) {
        RecyclerView list = list(fragment);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** What each row shows: a header, top-apps or message row its title, an app row its name. */
    public static List<String> rows(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            View row = holder.itemView;
            TextView text = row.findViewById(R.id.title);
            if (text == null) {
                text = row.findViewById(R.id.app_name);
            }
            texts.add(text == null ? "" : text.getText().toString());
        }
        return texts;
    }
}
