/*
 * Reconciles download records in the database with the APK files in the cache directory, all
 * inside one database transaction. Each download summary either keeps its files or stays in a
 * pending list. Every record left in that list is set to progress 506. Then every regular file in
 * the cache directory that was not kept is deleted.
 */
package com.callelio.nativstore.threads;

import android.util.Log;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Check if any download file exist in a cache folder with a query in db.
 * If file exist but no pending data in db. Clear cache. 
 */
public class DownloadSyncer {
	private static final String TAG = "DownloadSyncer";

	/**
	 * When ignoreAppDownloads is true, cache files whose names start with com.callelio.nativstore
	 * are not deleted. Any exception is printed and swallowed. The finally block still marks the
	 * transaction successful, so database changes made before the exception are committed.
	 */
	public static void syncDownloads(boolean ignoreAppDownloads) {
		Logger.log(TAG, "Syncing Downloads");
		StoreDatabase database = new StoreDatabase(Main.getInstance());
		try {
			database.db.beginTransaction();

			List<DownloadKey> allDownloadApps = database
					.getDownloadSummaries();
			// A second query builds the list that entries are removed from. Whatever is still in
			// it after the loop gets status 506.
			List<DownloadKey> pendingApps = database.getDownloadSummaries();
			List<File> filesToKeep = new ArrayList<File>();

			for (DownloadKey downloadApp : allDownloadApps) {
				// Entries skipped here stay in pendingApps and their files are not added to
				// filesToKeep. These are entries whose version is already installed, at progress 0
				// while nothing downloads, or at 202 while nothing installs. Their files are then
				// deleted below.
				if ((database.isInstalled(downloadApp.packageName) && database
						.getInstalledRecord(downloadApp.packageName).versionCode == downloadApp.versionCode)
						|| (downloadApp.progress == 0 && !DownloadThread
								.isDownloading())
						|| (downloadApp.progress == 202 && !DownloadThread
								.isInstalling()))
					continue;

				File[] files = GeneralUtils.listApkFiles(
						downloadApp.packageName, downloadApp.versionCode);

				boolean match = true;
				long size = 0;
				for (File file : files) {
					Log.d(TAG, "Found file for " + downloadApp.packageName
							+ " app size " + downloadApp.startedAt
							+ file.getAbsolutePath() + " file size: "
							+ file.length());
					// File sizes are summed so that a 700 entry can be compared with startedAt.
					// For example, two files of 3,000 and 2,000 bytes pass only if startedAt is
					// 5,000.
					size += file.length();
					if (!file.exists())
						match = false;
				}

				// A completed download whose files are missing or incomplete stays pending and is marked failed
				if (downloadApp.progress == 700) {
					if (!match || downloadApp.startedAt != size){
						continue;
					}
				}

				Log.d(TAG, "Removing from list " + downloadApp.packageName
						+ "-" + downloadApp.versionCode);
				pendingApps.remove(downloadApp);
				filesToKeep.addAll(Arrays.asList(files));
			}

			if (!pendingApps.isEmpty()) {
				for (DownloadKey pendingApp : pendingApps) {
					DownloadKey dbApp = database
							.getDownloadRecord(pendingApp.packageName);
					Logger.log(TAG, "Updating database status failed "
							+ pendingApp.packageName + "-"
							+ pendingApp.versionCode);
					dbApp.progress = 506;
					database.updateDownload(dbApp);
				}
			}

			File downloadDir = GeneralUtils.getCacheDir();
			for (File file : downloadDir.listFiles()) {
				// contains relies on File.equals, which compares abstract paths. A file is kept
				// only when listFiles reports it under the same path that listApkFiles returned.
				if (file.isFile() && !filesToKeep.contains(file)) {
					if (ignoreAppDownloads
							&& file.getName().startsWith(
									"com.callelio.nativstore"))
						continue;
					Logger.log(TAG, "Deleting download file " + file.getName());
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			database.db.setTransactionSuccessful();
			database.db.endTransaction();
		}
	}
}
