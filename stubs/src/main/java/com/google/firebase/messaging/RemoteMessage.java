/*
 * STAND-IN for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging is not
 * served here). Not Google's code: a small working replacement holding only what this app uses.
 * A message is the data payload of a push: the extras of the MESSAGING_EVENT intent, each one a string.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    /** The data payload: every string extra of the message. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
