package com.callelio.nativstore;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers for the HTTP clients and the download tasks.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Closes the stream if there is one; a failure to close is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
