package com.callelio.nativstore;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.scroll.TaskCallback;
import com.callelio.nativstore.services.NativNotificationService;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.threads.FcmRegisterTask;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;

/**
 * The app's push receiver. A push message's data carries the extras of NativNotificationService
 * (NOTIFICATION_PACKAGE_NAMES, URL, PACKAGE_NAMES, NOTIFICATION_TITLE), which handles it. A new
 * token is kept as the preference "fcm_token" (sent with every request) and registered with the
 * store server.
 */
public class NativFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = NativFirebaseMessagingService.class.getSimpleName();

    /**
     * Packages a push asked to sync; null while no sync is pending. StoreService takes them when
     * it runs the sync and sets this back to null.
     */
    public static volatile Set<String> pendingPackages;

    /**
     * Starts the store sync of the pending packages.
     */
    public static void startSync(Context context) {
        Intent intent = new Intent(context, StoreService.class);
        intent.setAction(StoreService.ACTION_SYNC_PACKAGES);
        context.startService(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "onMessageReceived " + data);
        if (data.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, NativNotificationService.class);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        startService(intent);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken");
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("fcm_token", token).apply();

        JSONObject payload = new JSONObject();
        try {
            payload.put("fcmId", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs on the messaging service's background thread.
        new FcmRegisterTask(this, new StoreDatabase(this), token, new TaskCallback<int[], String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int[] progress) {
            }

            @Override
            public void onResult(String result) {
                Log.d(TAG, "fcm register result " + result);
            }
        }, payload).run();
    }
}
