/*
 * Drives the Ask4App activity end to end against a stub store server that is built before each
 * test and stopped after it. The test types a name and presses send. It then pumps the main looper
 * until the activity is finishing, and checks the result code and the one request the server
 * recorded.
 */
package com.callelio.nativstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.callelio.nativstore.R;
import com.callelio.nativstore.lists.ListScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.store.StoreServer;

/**
 * The Ask4App form sends the name of the app the user asks for to the store server (the
 * "ask4App" request); the server keeps it and the form closes with RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class Ask4AppTest {
    private StoreServer server;

    @Before
    public void startServer() throws Exception {
        // The server is built from the catalog JSON through ListScreens.server, and each test gets
        // a new one.
        server = ListScreens.server(new File("stubs/data/catalog.json"));
    }

    @After
    public void stopServer() {
        // Stopped after every test, so the next test's server starts with no recorded requests.
        server.stop();
    }

    @Test
    public void sendsTheAskedAppToTheServer() throws Exception {
        Ask4AppActivity activity = Robolectric.buildActivity(Ask4AppActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ask4app_name)).setText("Star Map");
        activity.findViewById(R.id.ask4app_send).performClick();

        // The loop idles the main looper, where posted work runs, every 20 ms until the activity
        // is finishing, and fails once 15000 ms have passed.
        long end = System.currentTimeMillis() + 15000;
        while (!activity.isFinishing()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Exactly one ask request, carrying the typed name under the pkg_name key.
        assertEquals(1, server.askRequests().size());
        assertEquals("Star Map", server.askRequests().get(0).get("pkg_name"));
    }
}
