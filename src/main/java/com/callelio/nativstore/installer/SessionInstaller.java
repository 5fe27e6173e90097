/*
 * Holds a table of install failure texts keyed by negative status code, and installs a package's
 * downloaded APK files through one PackageInstaller session. installApks lists the files, streams
 * each into the session and commits, with the result reported through the PendingIntent from
 * InstallIntents. It returns true once the commit is made, false if any step throws, and throws
 * itself when there is no result intent or no file. The constructor reads the service's package
 * installer only on LOLLIPOP and later.
 */
package com.callelio.nativstore.installer;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.util.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SessionInstaller {
    /**
     * Filled once in the static block when the class loads. It holds codes -1 to -25 and -100 to
     * -113, and get returns null for any other code.
     */
    public static final Map<Integer, String> errorMessages = new HashMap<>();
    private static final String TAG = "SessionInstaller";

    public final int installFlags = 2;
    final PackageInstaller packageInstaller;
    private int lastStatus = -1;
    /**
     * Supplies the Context for the package manager and for the result intent.
     */
    private StoreService service;

    static {
        errorMessages.put(-1, "Already installed");
        errorMessages.put(-2, "Package archive file is invalid");
        errorMessages.put(-3, "URI passed in is invalid");
        errorMessages.put(-4, "Not enough storage space to install the app");
        errorMessages.put(-5, "Package is already installed with the same name");
        errorMessages.put(-6, "The requested shared user does not exist");
        errorMessages.put(-7, "A previously installed package of the same name has a different signature than the new package");
        errorMessages.put(-8, "The new package requested a shared user which is already installed on the device and does not have matching signature");
        errorMessages.put(-9, "The new package uses a shared library that is not available");
        errorMessages.put(-10, "Could not delete the old package to replace it with its update");
        errorMessages.put(-11, "Error while optimizing and validating its dex files");
        errorMessages.put(-12, "The current SDK version is older than that required by the package");
        errorMessages.put(-13, "Package contains a content provider with the same authority as startUpdateTask provider already installed in the system");
        errorMessages.put(-14, "The current SDK version is newer than that required by the package");
        errorMessages.put(-15, "Test-only package and the caller has not supplied the flag");
        errorMessages.put(-16, "Contains native code, but none that is compatible with the the device's CPU_ABI");
        errorMessages.put(-17, "Uses a feature that is not available");
        errorMessages.put(-18, "A secure container mount point couldn't be accessed on external media");
        errorMessages.put(-19, "Couldn't be installed in the specified install location");
        errorMessages.put(-20, "The new package couldn't be installed in the specified install location because the media is not available");
        errorMessages.put(-21, "Verification timed out");
        errorMessages.put(-22, "Verification did not succeed");
        errorMessages.put(-23, "The package changed from what the calling program expected");
        errorMessages.put(-24, "The new package is assigned a different UID than it previously held");
        errorMessages.put(-25, "The new package has an older version code than the currently installed package");
        errorMessages.put(-100, "The parser was given a path that is not startUpdateTask file, or does not end with .apk");
        errorMessages.put(-101, "The parser was unable to retrieve the AndroidManifest.xml");
        errorMessages.put(-102, "The parser encountered an unexpected exception");
        errorMessages.put(-103, "The parser did not find any certificates in the .apk");
        errorMessages.put(-104, "The parser found inconsistent certificates on the files in the .apk");
        errorMessages.put(-105, "The parser encountered a CertificateEncodingException in one of the files in the .apk");
        errorMessages.put(-106, "The parser encountered a bad or missing package name in the manifest");
        errorMessages.put(-107, "The parser encountered a bad shared user id name in the manifest");
        errorMessages.put(-108, "The parser encountered some structural problem in the manifest");
        errorMessages.put(-109, "The parser did not find any actionable tags (instrumentation or application) in the manifest");
        errorMessages.put(-110, "The system failed to install the package because of system issues");
        errorMessages.put(-111, "The system failed to install the package because the user is restricted from installing apps.");
        errorMessages.put(-112, "The system failed to install the package because it is attempting to define a permission that is already defined by some existing package.");
        errorMessages.put(-113, "The system failed to install the package because its packaged native code did not match any of the ABIs supported by the system.");
    }

    public SessionInstaller(StoreService service) {
        this.service = service;
        // Below LOLLIPOP the field is null and must not be used.
        this.packageInstaller = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? this.service.getPackageManager().getPackageInstaller() : null;
    }

    @TargetApi(21)
    public final boolean installApks(DownloadKey downloadKey) {

        File[] apkFiles = GeneralUtils.listApkFiles(downloadKey.packageName, downloadKey.versionCode);
        PendingIntent pendingIntent = InstallIntents.createResultIntent(this.service);
        if (pendingIntent != null && apkFiles.length > 0) {
            PackageInstaller packageInstaller = this.service.getPackageManager().getPackageInstaller();

            try {
                PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // The package name is passed exactly as it appears in the key, without prefix
                // stripping.
                sessionParams.setAppPackageName(downloadKey.packageName);
                int sessionId = packageInstaller.createSession(sessionParams);
                PackageInstaller.Session session = packageInstaller.openSession(sessionId);

                for (File file : apkFiles) {
                    if (!file.exists()) {
                        throw new IllegalArgumentException("File (" + file.getAbsolutePath() + ") not found");
                    }

                    // Each file is copied in 64 KiB chunks into a session entry named after it and
                    // sized to its length. fsync flushes the data before both streams close.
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


                // Commit hands the session to the system, and the outcome arrives later through
                // the PendingIntent.
                session.commit(pendingIntent.getIntentSender());
                session.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            throw new IllegalArgumentException("4841104444254");
        }
    }
}
