/*
 * Installs the downloaded APK files of a package, through a PackageInstaller session when the
 * platform has one, or through a system install intent otherwise. installPackage streams every
 * file into one session and commits it, with the outcome reported through the result
 * PendingIntent. Its Boolean result has three states: TRUE for a committed session, FALSE after
 * starting the install intent, and null when a session over several files fails.
 */
package com.callelio.nativstore.installer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.util.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ApkInstaller {
    private static final String TAG = "ApkInstaller";

    /**
     * Below LOLLIPOP it goes straight to the install intent. From LOLLIPOP on, a missing result
     * intent or a failed session falls back to that intent only when exactly one file exists;
     * otherwise it throws or returns null.
     */
    public static Boolean installPackage(DownloadKey downloadKey, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File[] apkFiles = GeneralUtils.listApkFiles(downloadKey.packageName, downloadKey.versionCode);
            PendingIntent pendingIntent = InstallIntents.createResultIntent(context);
            if (pendingIntent != null && apkFiles.length > 0) {
                PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();

                try {
                    PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // The session uses the package name with its prefix stripped, while the
                    // fallback below looks up the file by the unstripped name.
                    String packageName = GeneralUtils.stripNativPrefix(downloadKey.packageName);
                    sessionParams.setAppPackageName(packageName);
                    int sessionId = packageInstaller.createSession(sessionParams);
                    PackageInstaller.Session session = packageInstaller.openSession(sessionId);

                    for (File file : apkFiles) {
                        if (!file.exists()) {
                            throw new IllegalArgumentException("File (" + file.getAbsolutePath() + ") not found");
                        }

                        // Each file is copied in 64 KiB chunks into a session entry named after it
                        // and sized to its length, and fsync flushes the data before the streams
                        // close.
                        try (InputStream in = new FileInputStream(file);
                             OutputStream out = session.openWrite(file.getName(), 0, file.length())) {
                            byte[] buffer = new byte[65536];

                            int c;
                            while ((c = in.read(buffer)) != -1) {
                                out.write(buffer, 0, c);
                            }

                            session.fsync(out);
                        }
                        Log.d(TAG, "installMultiple: write file to session " + sessionId + " " + file.length());
                    }

                    // The result of the commit arrives later through the PendingIntent, so TRUE
                    // only means the commit was made.
                    session.commit(pendingIntent.getIntentSender());
                    session.close();
                    return Boolean.TRUE;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A single APK can still be installed through the system installer below
                    if (apkFiles.length != 1) {
                        return null;
                    }
                }
            } else if (apkFiles.length != 1) {
                throw new IllegalArgumentException("4841104444255");
            }
        }

        context.startActivity(InstallIntents.createInstallIntent(context, GeneralUtils.getApkFile(downloadKey.packageName, downloadKey.versionCode)));
        return Boolean.FALSE;
    }

    /**
     * Starts an uninstall whose result goes to the result PendingIntent. Below LOLLIPOP nothing
     * happens, and the return value is null on both paths.
     */
    public static Boolean uninstallPackage(String packageName, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getPackageManager().getPackageInstaller().uninstall(packageName, InstallIntents.createResultIntent(context).getIntentSender());
        }

        return null;
    }
}
