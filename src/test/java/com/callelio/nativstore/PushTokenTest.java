/*
 * Robolectric tests call NativFirebaseMessagingService.onNewToken directly, on a service built
 * with setupService, and check where the token ends up. Each test has its own server from
 * ListScreens.server on the shipped catalog, stopped after the test. The second test instead
 * points "base_url" at a ListScreens.tlsRefused socket over https and requires its plain-request
 * count to stay zero.
 */
package com.callelio.nativstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.lists.ListScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.store.StoreServer;

/**
 * A new push token is kept as the preference "fcm_token" (sent with every request) and
 * registered with the store server; a registration whose secure request fails is not resent over
 * plain HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    private StoreServer server;

    @Before
    public void startServer() throws Exception {
        // The first test sets no base_url, so its registration reaching this server rests on what
        // ListScreens.server sets up.
        server = ListScreens.server(new File("stubs/data/catalog.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newTokenIsStoredAndRegistered() {
        Robolectric.setupService(NativFirebaseMessagingService.class).onNewToken("token-1");

        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("fcm_token", ""));
        // pushIds maps what the server received; only the token value is checked, not the key it
        // was stored under.
        assertTrue(server.pushIds().containsValue("token-1"));
    }

    @Test
    public void tokenIsNotResentInClearWhenTheSecureRequestFails() throws Exception {
        AtomicInteger plain = new AtomicInteger();
        // The socket stays open for the onNewToken call and is closed before the count is read.
        try (ServerSocket refused = ListScreens.tlsRefused(plain)) {
            HashMap<String, String> props = new HashMap<>();
            props.put("base_url", "https://127.0.0.1:" + refused.getLocalPort() + "/");
            new StoreDatabase(RuntimeEnvironment.getApplication()).saveProps(props);

            Robolectric.setupService(NativFirebaseMessagingService.class).onNewToken("token-2");
        }
        assertEquals(0, plain.get());
    }
}
