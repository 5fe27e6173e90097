package com.callelio.nativstore.updates;

import android.os.Environment;

import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.lists.ListScreens;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.threads.DownloadThread;

import org.robolectric.shadows.ShadowStatFs;

import java.util.HashMap;

import stubs.play.PlayServer;

/**
 * Shared steps of the download tests: the settings that point the app at the Play stand-in, room
 * on the host's storage, and StoreService after its first sync, bound as the host would.
 */
public final class DownloadStandIns {

    private DownloadStandIns() {
    }

    /** Saves props with play_url and gp_policy added, then starts and binds StoreService once DownloadThread is idle. */
    static StoreService start(StoreDatabase database, PlayServer play, HashMap<String, String> props) throws Exception {
        props.put("play_url", play.getBaseUrl());
        props.put("gp_policy", "1");
        database.saveProps(props);
        hostReady();
        return ListScreens.startService(database);
    }

    /** Room on the host's storage for the downloads, once DownloadThread is idle. */
    public static void hostReady() throws InterruptedException {
        // the host's storage: room for the downloads
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

        // DownloadThread's state is static: downloads of an earlier test's service may still end
        for (int i = 0, idle = 0; i < 400 && idle < 10; i++) {
            idle = DownloadThread.isRunning() || DownloadThread.isDownloading() ? 0 : idle + 1;
            Thread.sleep(50);
        }
    }
}
