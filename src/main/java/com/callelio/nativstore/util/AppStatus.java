package com.callelio.nativstore.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.callelio.nativstore.R;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.util.UpdateSections.Triggers.UpdateTrigger;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Download status codes (the downloads table's status, DownloadKey.progress) and the app-info
 * status, as the download threads and screens use them: below 300 the download is ongoing
 * (0 starting, 200 queued, 201 waiting for network, 202 installing), 507 a cancel was requested,
 * 700 downloaded and waiting to install; 3xx/4xx/5xx/601 download failures, 701..724 install
 * failures.
 */
public final class AppStatus {

    /** Failures that a new try may clear. */
    private static final Set<Integer> retryableCodes = new HashSet<Integer>(Arrays.asList(
            300, 301, 302, 303, 304, 305, 307, 308, 309, 311,
            354, 355, 356, 357, 358, 359, 360, 361, 362,
            401, 501, 502, 503, 504, 506, 601));

    /** Failures that only deleting the download clears. */
    private static final Set<Integer> deleteOnlyCodes = new HashSet<Integer>(Arrays.asList(
            306, 310, 312, 350, 351, 352, 353, 400));

    /** Every failure code: download failures and install failures (701..724). */
    public static final Set<Integer> errorCodes = new HashSet<Integer>();

    static {
        errorCodes.addAll(retryableCodes);
        errorCodes.addAll(deleteOnlyCodes);
        for (int code = 701; code <= 724; code++) {
            errorCodes.add(code);
        }
    }

    public static boolean isQueued(int status) {
        return status < 300;
    }

    public static boolean isError(int status) {
        return errorCodes.contains(status);
    }

    public static boolean isRetryable(int status) {
        return retryableCodes.contains(status);
    }

    public static boolean isInstallError(int status) {
        return status > 700 && status <= 724;
    }

    public static boolean isSystemApp(int flags) {
        return (flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isUpdatedSystemApp(int flags) {
        return (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    private static int messageOf(int status) {
        if (status == 700) return R.string.status_downloaded;
        if (status == 507) return R.string.status_cancelling;
        if (status == 401) return R.string.status_no_space;
        if (isInstallError(status)) return R.string.status_install_error;
        if (deleteOnlyCodes.contains(status)) return R.string.status_download_blocked;
        if (retryableCodes.contains(status)) return R.string.status_download_error;
        if (status == 201) return R.string.status_waiting_network;
        if (status == 202) return R.string.status_installing;
        if (status < 300) return R.string.status_queued;
        return R.string.status_unknown;
    }

    /** The text shown for a failed download; with withCode the status code is appended. */
    public static CharSequence getErrorMessage(Context context, int status, boolean withCode) {
        return describeStatus(context, status, withCode);
    }

    public static String describeStatus(Context context, int status, boolean withCode) {
        String text = context.getString(messageOf(status));
        return withCode ? text + " (" + status + ")" : text;
    }

    /** Log suffix naming a download status. */
    public static String describeSource(int status) {
        return " [status " + status + (isError(status) ? ", failed" : status == 700 ? ", downloaded" : "") + "]";
    }

    /** The debug text of a download: its status code, tries and trigger. */
    public static CharSequence describeState(DownloadKey download) {
        return download.packageName + " v" + download.versionCode + ": status " + download.progress
                + ", retries " + download.retries + ", " + download.buttonType;
    }

    /** App-info status (appInfo.status) for logs: 0 not loaded yet, 2 and 3 hidden, 4 detailed. */
    public static String statusName(int status) {
        switch (status) {
            case 0:
                return "NOT_LOADED(0)";
            case 1:
                return "BASIC(1)";
            case 2:
            case 3:
                return "HIDDEN(" + status + ")";
            case 4:
                return "DETAILED(4)";
            default:
                return "UNKNOWN(" + status + ")";
        }
    }

    /** Deletes the downloaded APK files (base and splits) of the package's version. */
    public static void deleteFiles(String packageName, int versionCode) {
        File[] files = GeneralUtils.listApkFiles(packageName, versionCode);
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Code stored in downloads.triggered_by; 0 for none. */
    public static int triggerToCode(UpdateTrigger trigger) {
        return trigger == null ? 0 : trigger.ordinal() + 1;
    }

    public static UpdateTrigger triggerFromCode(int code) {
        UpdateTrigger[] values = UpdateTrigger.values();
        return code > 0 && code <= values.length ? values[code - 1] : null;
    }
}
