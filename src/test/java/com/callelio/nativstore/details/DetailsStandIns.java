package com.callelio.nativstore.details;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.bus.EventBus;
import com.callelio.nativstore.bus.events.AppClickEvent;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.fragments2.AppInfoFragment;
import com.callelio.nativstore.lists.ListScreens;
import com.callelio.nativstore.services.StoreService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubs.play.PlayServer;
import stubs.store.StoreServer;

/**
 * Shared steps of the details tests: the store and Play stand-ins on one catalog, the settings
 * that point the app at them, and StoreService after its first sync, bound as the host would.
 */
public final class DetailsStandIns {
    /**
     * One category, id 11 with parent 0, holds all three apps. Chess Master fills every detail
     * field. Checkers has only the fields a row needs. Quick Notes carries "hosted": false and no
     * whatsNew, uploadDate or shortDescription.
     */
    static final String CATALOG = "{\"categories\": [{\"id\": 11, \"eng\": \"Board\", \"parent\": 0}],"
            + " \"apps\": ["
            + "{\"package\": \"com.example.chess\", \"title\": \"Chess Master\", \"versionCode\": 12,"
            + " \"versionName\": \"1.2\", \"category\": 11, \"icon\": \"chess.png\","
            + " \"screenshots\": [\"chess1.png\", \"chess2.png\"], \"ratings\": [1, 0, 2, 5, 10],"
            + " \"downloads\": 1200, \"size\": 5242880, \"description\": \"Play chess against the phone.\","
            + " \"whatsNew\": \"Two new boards.\", \"uploadDate\": \"2026-01-10\", \"creator\": \"Board Games Ltd\","
            + " \"shortDescription\": \"Chess for one.\"},"
            + "{\"package\": \"com.example.checkers\", \"title\": \"Checkers\", \"versionCode\": 2,"
            + " \"versionName\": \"1.0\", \"category\": 11, \"icon\": \"checkers.png\", \"creator\": \"Board Games Ltd\"},"
            + "{\"package\": \"com.example.notes\", \"title\": \"Quick Notes\", \"hosted\": false, \"versionCode\": 7,"
            + " \"versionName\": \"2.1\", \"category\": 11, \"icon\": \"notes.png\", \"screenshots\": [\"notes1.png\"],"
            + " \"ratings\": [2, 1, 0, 4, 3], \"downloads\": 800, \"size\": 1048576,"
            + " \"description\": \"Write short notes.\", \"creator\": \"Notes Inc\"}]}";

    final StoreServer store;
    final PlayServer play;
    final StoreService service;
    final StoreDatabase database;

    DetailsStandIns() throws Exception {
        File catalog = File.createTempFile("catalog", ".json");
        Files.write(catalog.toPath(), CATALOG.getBytes(StandardCharsets.UTF_8));
        store = ListScreens.server(catalog);
        play = new PlayServer(catalog, 0).start();
        database = new StoreDatabase(Main.getDatabase());
        HashMap<String, String> props = new HashMap<>();
        // The image address gets the store server's port only after it has started; it has no
        // scheme and keeps a %s slot.
        props.put("image_url", "//127.0.0.1:" + store.getPort() + "/img/%s/");
        props.put("play_url", play.getBaseUrl());
        props.put("mode", "2");
        props.put("gp_policy", "1");
        database.saveProps(props);
        service = ListScreens.startService(database);
    }

    /** Saves one setting; the pages opened after it read it. */
    void prop(String key, String value) {
        // The map holds just this key, so only this setting is written.
        HashMap<String, String> props = new HashMap<>();
        props.put(key, value);
        database.saveProps(props);
    }

    /**
     * Stops the two servers only; the service and the temp catalog file are left as they are.
     */
    void stop() throws IOException {
        store.stop();
        play.stop();
    }

    /** Clicks an app as its list row does and waits for its details page. */
    public static AppInfoFragment open(MainActivity activity, String pkg) {
        // The four nulls leave every field of the event but the package empty.
        EventBus.getInstance().post(new AppClickEvent(pkg, null, null, null, null));
        // Passes only once the container holds an AppInfoFragment whose view exists, so text can
        // read it right after.
        waitFor(() -> page(activity) != null && page(activity).getView() != null);
        return page(activity);
    }

    static AppInfoFragment page(MainActivity activity) {
        // Returns null while the container is empty or holds another page.
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        return f instanceof AppInfoFragment ? (AppInfoFragment) f : null;
    }

    public static String text(Fragment page, int id) {
        // Fails with an exception if the page has no view or the id isn't a TextView.
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** Lets the background work and the main looper run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Every details test shares the limit of 20000 that ListScreens.waitFor takes.
        ListScreens.waitFor(20000, condition);
    }
}
