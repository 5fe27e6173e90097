/*
 * Fetches search suggestions for a query from the configured search URL and hands them to a
 * Handler. run marks the task as running and calls search. search encodes the query onto the URL,
 * downloads the body, trims it to its JSON part and reads each element's "value". run then sends a
 * message with the query and the list if the running flag is still set.
 */
package com.callelio.nativstore.threads;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.http2.HttpClient;
import com.callelio.nativstore.http2.RequestTypes.Scheme;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.util.GeneralUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTask implements Runnable {

    private static final String TAG = "SearchTask";

    private SettingsManager settings;

    private String query;

    private Handler handler;

    /**
     * run sets this at the start and checks it again after the network call; the message is posted
     * only if it is still true then.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private StoreService service;

    private boolean active = true;

    private boolean ready = true;

    private int currentIndex = -1;

    public SearchTask(StoreService service, String query, Handler handler) {
        this.service = service;
        this.settings = this.service.settingsStore;
        this.query = query;
        this.handler = handler;
    }

    private static String fetchUrl(String url) {

        String jsonResponse = null;

        int scheme = Scheme.SECURE;

        if (url.startsWith("http://")) {
            scheme = Scheme.PLAIN;
        }

        HttpClient httpClient = GeneralUtils.createClient(SettingsManager.isUmodeEnabled());

        byte[] httpBody = null;
        try {
            httpBody = httpClient.get(url, new HashMap<String, String>(), new HashMap<String, String>(), scheme);
            if (httpBody != null && httpBody.length > 0) {
                jsonResponse = extractJson(httpBody);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }

    private static String extractJson(byte[] httpBody) {
        // The body is decoded with the platform's default charset.
        String jsonResponse = new String(httpBody);

        // A body that already starts with { or [ is returned unchanged; otherwise the leading text
        // is cut off at the first bracket, e.g. "abc[1]" gives index 3 and becomes "[1]", and
        // "x{[" takes the smaller of 1 and 2. A body with no bracket at all gives null.
        if (!jsonResponse.startsWith("{") && !jsonResponse.startsWith("[")) {
            if (jsonResponse.contains("{") || jsonResponse.contains("[")) {
                int startObjIdx = jsonResponse.indexOf("{");
                int startArrIdx = jsonResponse.indexOf("[");
                int startIdx = 0;
                if (startObjIdx > 0) {
                    if (startArrIdx > 0) {
                        startIdx = Math.min(startObjIdx, startArrIdx);
                    } else {
                        startIdx = startObjIdx;
                    }
                } else {
                    if (startArrIdx > 0) {
                        startIdx = startArrIdx;
                    }
                }

                if (startIdx > 0) {
                    jsonResponse = jsonResponse.substring(startIdx);
                }
            } else {
                jsonResponse = null;
            }
        }

        return jsonResponse;
    }

    private List<String> search() {
        List<String> suggestions = new ArrayList<String>();

        // The query is URL-encoded (UTF-8) onto the URL, so spaces and Hebrew arrive intact.
        String searchUrl = GeneralUtils.getPlaySearchUrl(SettingsManager.getDeviceSettings().baseUrl, SettingsManager.isUmodeEnabled()) + Uri.encode(query);

        Log.d(TAG, "url=" + searchUrl);

        String json = fetchUrl(searchUrl);

        if (json == null) {
            return suggestions;
        }

        try {
            // The reply must be a JSON array; an object reply, or an element without "value",
            // throws here, and the method returns whatever suggestions were gathered before that.
            JSONArray app_response = new JSONArray(json);

            for (int i = 0; i < app_response.length(); i++) {
                JSONObject app = app_response.getJSONObject(i);
                String suggestion = app.getString("value");

                // Empty and repeated values are dropped, and each value keeps the place of its
                // first occurrence.
                if (!TextUtils.isEmpty(suggestion) && !suggestions.contains(suggestion)) {
                    Log.d(TAG, "Adding search result " + suggestion);
                    suggestions.add(suggestion);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return suggestions;
    }

    @Override
    public void run() {
        // de search task is running
        running.set(true);

        Log.d(TAG, "run");

        List<String> results = search();

        if (running.get()) {

            // creeer een message
            Message message = new Message();
            message.what = 0;
            // The message carries the query together with its results as a two-element array, with
            // what set to 0.
            message.obj = new Object[]{query, results};

            Log.d(TAG, "running");

            // stuur in naar de handler
            handler.sendMessage(message);
        } else {
            Log.d(TAG, "not running");
        }
    }
}
