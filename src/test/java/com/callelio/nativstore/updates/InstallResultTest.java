/*
 * Hands InstallResultReceiver a package installer failure for a download already stored, and
 * checks the stored progress, the active download count and the installed state.
 */
package com.callelio.nativstore.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.installer.InstallResultReceiver;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.util.UpdateSections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A failed install reported by the package installer: the receiver stores the install error status
 * on the download, which then counts as failed, and the app is not recorded as installed.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallResultTest {

    @Test
    public void failedInstallStoresItsErrorStatus() {
        StoreDatabase database = new StoreDatabase(Main.getDatabase());
        DownloadKey download = new DownloadKey("com.example.notes");
        download.versionCode = 7;
        download.title = "Quick Notes";
        // The progress stored before the result arrives; the receiver overwrites it.
        download.progress = 202;
        download.buttonType = UpdateSections.Triggers.UpdateTrigger.DOWNLOAD_BUTTON;
        database.insertDownload(download);

        Intent result = new Intent();
        result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE);
        result.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.notes");
        // The legacy status is put under its raw extra name beside the public failure status.
        result.putExtra("android.content.pm.extra.LEGACY_STATUS", -4);
        // onReceive is called directly on a new receiver with the application, so no broadcast is
        // sent.
        new InstallResultReceiver().onReceive(RuntimeEnvironment.getApplication(), result);

        // -4 is "not enough storage": FAILED_NOT_ENOUGH_SPACE, 704
        assertEquals(704, database.getDownloadRecord("com.example.notes").progress);
        // The failed download still counts as one active download.
        assertEquals(1, database.countActiveDownloads());
        assertFalse(database.isInstalled("com.example.notes"));
    }
}
