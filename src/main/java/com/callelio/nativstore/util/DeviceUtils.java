package com.callelio.nativstore.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Device-side helpers of the application state: whether the in-app log is kept, where the state
 * files live and how they are written, and starting the download service.
 */
public final class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    private static boolean loggingEnabled;

    private DeviceUtils() {
    }

    // The in-app log is kept when the app's log tag is enabled for debug output.
    public static void init() {
        loggingEnabled = Log.isLoggable("NativStore", Log.DEBUG);
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    // The file of one part of the saved state (0 app infos, 1 installed apps, 2 downloads, 4 log).
    public static File getStorageFile(Context context, int index) {
        return new File(context.getFilesDir(), "state_" + index);
    }

    // Writes the object (serialized) to the file, replacing its content.
    public static void save(File file, Object object) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (IOException e) {
            Log.w(TAG, "save " + file, e);
        }
    }

    public static void startDownloadService(Context context) {
        context.startService(new Intent().setClassName(context, "com.callelio.nativstore.services.DownloadService"));
    }
}
