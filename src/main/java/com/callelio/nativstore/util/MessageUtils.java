package com.callelio.nativstore.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a short message to the user over the given screen.
 */
public final class MessageUtils {

    public static void showMessage(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
