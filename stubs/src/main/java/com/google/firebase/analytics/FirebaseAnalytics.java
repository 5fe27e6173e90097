/*
 * STAND-IN for Firebase Analytics (com.google.firebase:firebase-analytics is not served here). Not
 * Google's code: a small working replacement with only the calls this app makes (getInstance, logEvent,
 * setCurrentScreen). Nothing is sent anywhere: each event and screen is written to the log and kept in
 * memory, where getEvents() shows what reached it.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    /** One logged event: its name and parameters (a screen is kept as the event "screen_view"). */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private final List<LoggedEvent> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent " + name + " " + params);
        synchronized (events) {
            events.add(new LoggedEvent(name, params != null ? new Bundle(params) : new Bundle()));
        }
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i(TAG, "setCurrentScreen " + screenName + " " + screenClassOverride);
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", screenClassOverride);
        synchronized (events) {
            events.add(new LoggedEvent("screen_view", params));
        }
    }

    /** What reached the stand-in so far, oldest first. */
    public List<LoggedEvent> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
