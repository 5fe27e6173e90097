package com.callelio.nativstore.installer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

/**
 * Intents of the installers: where a PackageInstaller session reports its result, and the
 * system install screen for a single APK.
 */
final class InstallIntents {

    private InstallIntents() {
    }

    /**
     * The PendingIntent a session commit or an uninstall reports to. It is delivered to
     * {@link InstallResultReceiver}. The package installer fills in the status extras, so the
     * intent must stay mutable.
     */
    static PendingIntent createResultIntent(Context context) {
        Intent intent = new Intent(InstallResultReceiver.ACTION_INSTALL_RESULT);
        intent.setClass(context, InstallResultReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * The system install screen for one APK file.
     */
    static Intent createInstallIntent(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
