/*
 * Turns push-notification intents into actions, using the first present extra of three:
 * NOTIFICATION_PACKAGE_NAMES syncs those packages and opens the downloads view, URL opens
 * MainActivity with that URI, and PACKAGE_NAMES shows an optional titled notification and syncs
 * without opening a screen. Package lists are comma-separated and are merged into
 * NativFirebaseMessagingService.pendingPackages before a sync is started there. The notifier is
 * built in onCreate, before any intent is handled.
 */
package com.callelio.nativstore.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.NativFirebaseMessagingService;
import com.callelio.nativstore.notification.NotificationHelper;

import java.util.HashSet;
import java.util.Set;

public class NativNotificationService extends IntentService {
        private static final String TAG = NativNotificationService.class.getSimpleName();
        private NotificationHelper notifier;

        public NativNotificationService() {
            super("NativNotificationService");
        }

        @Override
        public void onCreate() {
            super.onCreate();
            notifier = new NotificationHelper(this);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String notificationPackageNames = intent.getStringExtra("NOTIFICATION_PACKAGE_NAMES");
            String notificationURL = intent.getStringExtra("URL");
            String notificationInstallPackageNames = intent.getStringExtra("PACKAGE_NAMES");
            // Extras are checked in this order and only one branch runs: an intent with both URL
            // and PACKAGE_NAMES only opens the URL.
            if (notificationPackageNames != null) {
                // sync packages notification
                handleNotificationPackages(notificationPackageNames, false);
            } else if (notificationURL != null) {
                // open URL notification
                Intent openURLIntent = new Intent(this, MainActivity.class);

                Uri myUri = Uri.parse(notificationURL);
                if (myUri != null) {
                    openURLIntent.setData(myUri);
                }

                // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses
                // a running MainActivity by clearing the activities above it.
                openURLIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openURLIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(openURLIntent);
            } else if (notificationInstallPackageNames != null) {
                String notificationTextTitle = intent.getStringExtra("NOTIFICATION_TITLE");
                // The title notification is optional; the packages are synced even when the title
                // is empty.
                if (!TextUtils.isEmpty(notificationTextTitle)) {
                    notifier.show(notificationTextTitle);
                }
                handleNotificationPackages(notificationInstallPackageNames, true);
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            return super.onStartCommand(intent, flags, startId);
        }

        /**
         * Null or empty input does nothing. For "a,,b" the split gives "a", "" and "b" and the
         * empty entry is dropped below; a lone "," splits to an empty array, so nothing is synced.
         */
        private void handleNotificationPackages(String packageNames, boolean install) {
            if (packageNames != null && !packageNames.equals("")) {
                String[] pkgList = null;
                if (!packageNames.contains(",")) {
                    pkgList = new String[]{packageNames};
                } else {
                    pkgList = packageNames.split(",");
                }
                if (pkgList != null && pkgList.length > 0) {
                    // Packages of an earlier push that no sync has taken yet stay pending with these.
                    // The set is replaced, not changed, since a running sync may be reading it.
                    Set<String> packages = new HashSet<String>();
                    if (NativFirebaseMessagingService.pendingPackages != null) {
                        packages.addAll(NativFirebaseMessagingService.pendingPackages);
                    }
                    for (String p : pkgList) {
                        if (p != null && !p.equals("")) {
                            packages.add(p);
                        }
                    }
                    NativFirebaseMessagingService.pendingPackages = packages;
                    // The merged set is published before startSync is called, so it is already in
                    // place when the sync starts.
                    NativFirebaseMessagingService.startSync(this);
                    // Only sync pushes open the downloads screen; install pushes stay in the
                    // background.
                    if (!install) {
                        // The downloads view is the Updates tab's Downloads section.
                        Intent openDownloadsIntent = new Intent(this, MainActivity.class);
                        openDownloadsIntent.putExtra("downloads", "1");
                        openDownloadsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(openDownloadsIntent);
                    }
                }
            }
        }
    }
