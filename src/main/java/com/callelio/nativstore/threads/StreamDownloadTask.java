package com.callelio.nativstore.threads;

import android.util.Log;

import com.callelio.nativstore.IoUtils;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.UpdateSections.Triggers.UpdateTrigger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for tasks that write a downloaded stream into a target file and
 * report the progress to the {@link StoreService}.
 */
public abstract class StreamDownloadTask {

    private static final String TAG = "StreamDownloadTask";

    protected static volatile boolean active;
    protected static volatile boolean installing;

    protected SettingsManager dataStore;
    protected StoreService storeService;
    protected StoreDatabase database;

    protected long expectedLength;
    protected long bytesDone;

    protected abstract File getTargetFile();

    protected abstract DownloadKey getState();

    protected StreamDownloadTask(StoreService service) {

        this.storeService = service;
        this.database = storeService.appDatabase;
        this.dataStore = storeService.settingsStore;
    }

    /**
     * Sets the status and returns <code>true</code>, or <code>false</code> if the
     * task was cancelled and the new status is not a cancel as well.
     */
    protected final boolean setStatus(int newStatus) {
        // don't overwrite cancel
        if (newStatus != 507 && isCancelled()) {
            return false;
        }
        getState().progress = newStatus;
        return true;
    }

    protected final boolean isCancelled() {

        return getState().progress == 507;

    }

    /**
     * Performs the actual transferring of the downloaded file.
     */
    protected final int download(InputStream instream) {
        final OutputStream outstream;

        try {
            outstream = new FileOutputStream(getTargetFile());
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return 504;
        }

        try {
            return copyStream(instream, outstream);
        } finally {
            IoUtils.closeQuietly(instream);
            IoUtils.closeQuietly(outstream);
        }
    }

    /**
     * Copies the stream into the target file and returns the resulting status code.
     * Cancellation is checked and progress is reported at most every 500 ms.
     *
     * @param instream  {@link InputStream} of the downloaded file.
     */
    private final int copyStream(InputStream instream, OutputStream outstream) {
        long nextNotify = 0;

        byte[] buffer = new byte[2048]; // Adjust if you want
        int bytesRead;
        try {
            while ((bytesRead = instream.read(buffer)) != -1) {
                bytesDone += bytesRead;

                if (nextNotify + 500 < System.currentTimeMillis()) {
                    nextNotify = System.currentTimeMillis();

                    if (isCancelled()) {

                        return getState().progress;
                    }

                    if (!getState().buttonType.equals(UpdateTrigger.SERVER_SILENT)) {
                        storeService.onDownloadProgress(getState().packageName, getState().startedAt, bytesDone);
                    }
                }

                try {
                    outstream.write(buffer, 0, bytesRead);
                } catch (IOException e) {
                    Log.e(TAG, "Could not write file: " + e.getMessage());
                    return 502;
                }
            }

            if (getTargetFile().length() == expectedLength) {
                return 700;
            } else {
                boolean isConnected = GeneralUtils.isNetworkConnected(storeService.getApplicationContext());
                if (isConnected) {

                    return 506;
                } else {

                    return 201;
                }
            }

        } catch (IOException ex) {
            // here we distinct the communication error from other similar errors
            if (GeneralUtils.isNetworkError(ex)) {

                return 201;
            } else {
                ex.printStackTrace();
                return 501;
            }
        }

    }

    public static boolean getActive() {

        return active;
    }
    public static boolean isInstalling() {

        return installing;
    }
}
