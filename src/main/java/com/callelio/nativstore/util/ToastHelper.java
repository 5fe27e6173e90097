package com.callelio.nativstore.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts for messages from helpers that have no screen of their own.
 */
public final class ToastHelper {

    private ToastHelper() {
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
