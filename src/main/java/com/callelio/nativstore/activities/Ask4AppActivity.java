/*
 * Collects an app name, sends it on a single background thread as a one-entry app map, and handles
 * the answer back on the UI thread. On success the activity finishes with RESULT_OK; on failure it
 * shows a toast and lets the user try again. The send button stays disabled while a request is in
 * flight.
 */
package com.callelio.nativstore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.callelio.nativstore.R;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.model.record.key.UpdateKey;
import com.callelio.nativstore.scroll.TaskCallback;
import com.callelio.nativstore.threads.AppListRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks the store for an app that it lacks: the name the user gives is sent to the store server as
 * AppListRequest's "ask4App" request. Started for result 11 (GeneralUtils.startAsk4AppActivity);
 * RESULT_OK once the server took the request.
 */
public class Ask4AppActivity extends AppCompatActivity {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private EditText nameView;

    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask4app);
        setTitle(R.string.ask4app);

        nameView = findViewById(R.id.ask4app_name);
        sendButton = findViewById(R.id.ask4app_send);

        // Prefills the name with a package name passed in the intent, which the user can still
        // edit.
        String packageName = getIntent().getStringExtra(Intent.EXTRA_PACKAGE_NAME);
        if (!TextUtils.isEmpty(packageName)) {
            nameView.setText(packageName);
        }

        sendButton.setOnClickListener(v -> send());
    }

    private void send() {
        String name = nameView.getText().toString().trim();
        // A blank or whitespace-only name sends nothing and leaves the button enabled.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // Stays disabled until the result arrives, so repeated taps cannot queue duplicate
        // requests; onSent re-enables it only on failure.
        sendButton.setEnabled(false);

        // The app the store lacks has no version here.
        UpdateKey app = new UpdateKey(name);
        app.versionName = "";
        Map<String, UpdateKey> apps = new HashMap<>();
        apps.put(name, app);

        // The request sends the one-entry map, keyed by the typed name, that is set on the next
        // line.
        AppListRequest request = new AppListRequest(getApplicationContext(), new StoreDatabase(this), "ask4App");
        request.setCachedApps(apps);
        request.setListener(new TaskCallback<int[], String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int[] progress) {
            }

            @Override
            public void onResult(String result) {
                // A null result counts as a failure; runOnUiThread is needed because onSent
                // touches views and finishes the activity.
                runOnUiThread(() -> onSent(result != null));
            }
        });
        executor.execute(request);
    }

    private void onSent(boolean sent) {
        if (sent) {
            Toast.makeText(this, R.string.ask4app_sent, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, R.string.ask4app_failed, Toast.LENGTH_SHORT).show();
            sendButton.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks but lets a request that is already queued or running
        // finish.
        executor.shutdown();
        super.onDestroy();
    }
}
