/*
 * Posts and cancels the store's status notifications for available updates (id 401), successes
 * (402) and failures (403). Download and install results share ids 402 and 403, so each new result
 * replaces the last one with the same outcome. Running install and update tallies are kept in
 * static fields for the life of the process, so each message can name the latest package plus a
 * count of the others. Each notification opens MainActivity with an extra that marks why it was
 * opened. The updates notification also carries an "update all" action aimed at StoreService.
 */
package com.callelio.nativstore.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.model.AppDetails.AppSummary;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.notification.NotificationBuilder;
import com.callelio.nativstore.services.StoreService;

public class NotificationHelper {
    /**
     * Running tallies shared by every showInstallNotification call. Only this class changes them:
     * each success or failure adds one, and an update tally is folded into its install tally, then
     * zeroed, once an install result arrives.
     */
    private static int installFailedCount;
    private static int installSuccessCount;
    private static int updateFailedCount;
    private static int updateSuccessCount;

    /**
     * Builds the intent that failure notifications open. It brings an existing MainActivity
     * forward and adds an empty "failedApps" extra.
     */
    private static Intent createMainActivityIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("failedApps", "");
        return intent;
    }

    /**
     * amountUpdates and newUpdates pick the title and the text. When neither leads to a message,
     * the notification with id 401 is cancelled instead of posted. A posted notification opens
     * MainActivity with an "updates" extra.
     */
    public static void showUpdatesNotification(Context context, int amountUpdates, int newUpdates, AppSummary app) {
        Log.d(NotificationHelper.class.getSimpleName(), "setUpdatesNotification");
        String title = null;
        String summary = null;
        NotificationBuilder nb = com.callelio.nativstore.notification.NotificationHelper.createBuilder(context);
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("updates", "");
        // The request code equals the notification id, so FLAG_UPDATE_CURRENT refreshes one shared
        // PendingIntent instead of building a new one on every call.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 401, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Example: amountUpdates 0 with newUpdates 3 gives the "update available" title with a
        // count of 3. amountUpdates 3 with newUpdates 2 gives the plural title with both counts. 0
        // and 0 leave both strings null.
        if (amountUpdates <= 0) {
            if (newUpdates > 0) {
                title = context.getString(R.string.noti_update_available_title);
                if (newUpdates == 1) {
                    // With exactly one update, the text quotes the message of the first update
                    // stored for app in StoreDatabase instead of showing a count.
                    summary = context.getString(R.string.noti_update_available_old_msg, new Object[]{new StoreDatabase(Main.getInstance()).getUpdates(app).get(0).message});
                } else {
                    summary = context.getString(R.string.noti_update_available_msg, new Object[]{Integer.valueOf(newUpdates)});
                }
            }
        } else if (amountUpdates == 1) {
            title = context.getString(R.string.noti_new_update_available_title);
            if (newUpdates > 0) {
                summary = context.getString(R.string.noti_new_update_old_msg, new Object[]{Integer.valueOf(newUpdates)});
            } else {
                summary = context.getString(R.string.noti_new_update_only_msg, new Object[]{new StoreDatabase(Main.getInstance()).getUpdates(app).get(0).message});
            }
        } else {
            title = context.getString(R.string.noti_updates_available_title);
            if (newUpdates > 0) {
                summary = context.getString(R.string.noti_updates_available_old_msg, new Object[]{Integer.valueOf(amountUpdates), Integer.valueOf(newUpdates)});
            } else {
                summary = context.getString(R.string.noti_updates_available_msg, new Object[]{Integer.valueOf(amountUpdates)});
            }
        }
        // Gives up on the builder when the two counts add up to zero or less, or when no branch
        // set both strings. The notification is then cancelled below rather than shown empty.
        if (amountUpdates + newUpdates <= 0 || summary == null || title == null) {
            nb = null;
        } else {
            nb.setContentTitle(title).setSmallIcon(android.R.drawable.stat_notify_sync).setContentText(summary).setContentIntent(contentIntent);
            nb.setChannelId("Updates");
            nb.setOngoing(false);
            nb.setAutoCancel(true);
            // Tapping "update all" sends ACTION_UPDATE_ALL straight to StoreService, with no
            // activity in between.
            Intent startIntent = new Intent("com.callelio.nativstore.ACTION_UPDATE_ALL");
            startIntent.setClass(context, StoreService.class);
            startIntent.addFlags(272629760);
            nb.addAction(0, R.string.update_all, PendingIntent.getService(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nb != null) {
            notificationManager.notify(401, nb.build());
            // The time of the last update notification is recorded only when a notification is
            // actually posted, not when it is cancelled.
            SyncUtils.setLastUpdateNotification(context);
            return;
        }
        notificationManager.cancel(401);
    }

    /**
     * failedApps is treated as the total number of apps the message covers, not only failed ones.
     * A value of 1 names only downloadKey.title, and a value of 4 names the title plus 3 others.
     * Success opens MainActivity with a "wait_install" extra, and failure uses the shared failure
     * intent.
     */
    public static void showDownloadNotification(Context context, DownloadKey downloadKey, boolean isSuccess, int failedApps) {
        Log.d(NotificationHelper.class.getSimpleName(), "showDownload/" + downloadKey.title + "/success/" + isSuccess);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String x = null;
        String y = null;
        Context con = context.getApplicationContext();
        int id = 0;
        Intent intent = null;
        if (isSuccess) {
            // Id 402 is also used by install successes, so a download success replaces an install
            // success notification and the other way round.
            id = 402;
            intent = new Intent(con, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("wait_install", "");
            if (failedApps == 1) {
                y = context.getString(R.string.notification_title_download_success_title);
                x = context.getString(R.string.notification_title_download_success_summery, new Object[]{downloadKey.title});
            } else {
                y = context.getString(R.string.notification_title_download_success_title);
                x = context.getString(R.string.notification_title_downloads_success_summery, new Object[]{downloadKey.title, Integer.valueOf(failedApps - 1)});
            }
        } else {
            id = 403;
            intent = createMainActivityIntent(con);
            if (failedApps == 1) {
                y = context.getString(R.string.notification_title_download_failed_title);
                x = context.getString(R.string.notification_title_download_failed_summery, new Object[]{downloadKey.title});
            } else {
                y = context.getString(R.string.notification_title_download_failed_title);
                x = context.getString(R.string.notification_title_downloads_failed_summery, new Object[]{downloadKey.title, Integer.valueOf(failedApps - 1)});
            }
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Nothing is posted if the chosen string resource turns out to be empty.
        if (TextUtils.isEmpty(y) || TextUtils.isEmpty(x)) {
            Log.d(NotificationHelper.class.getSimpleName(), "x or y is null");
            return;
        }
        NotificationBuilder notificationBuilder = com.callelio.nativstore.notification.NotificationHelper.createBuilder(context);
        notificationBuilder.setContentTitle(y);
        notificationBuilder.setContentText(x);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setChannelId("Downloaded");
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Success uses id 402 and opens MainActivity with an "installed" extra. Failure uses id 403.
     * The counters are updated before the strings are chosen, so every call counts, even one whose
     * notification ends up not shown.
     */
    public static void showInstallNotification(Context context, String appId, String pkgName, boolean isSuccess, boolean forUpdate) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.d(NotificationHelper.class.getSimpleName(), "showInstall " + appId);
        int id = 403;
        Intent intent = null;
        String y = null;
        String x = null;
        if (isSuccess) {
            id = 402;
            Context con = context.getApplicationContext();
            intent = new Intent(con, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("installed", "");
            // A result is counted as an update only while no install success has been counted yet.
            // After the first install success, every later success, update or not, is added to the
            // install tally.
            if (forUpdate && installSuccessCount == 0) {
                updateSuccessCount++;
                if (updateSuccessCount == 1) {
                    y = context.getString(R.string.notification_title_update_success_title);
                    x = context.getString(R.string.notification_title_update_success_summery, new Object[]{pkgName});
                } else {
                    y = context.getString(R.string.notification_title_update_success_title);
                    x = context.getString(R.string.notification_title_updates_success_summery, new Object[]{pkgName, Integer.valueOf(updateSuccessCount - 1)});
                }
            } else {
                installSuccessCount++;
                // Folds the pending update successes into the install tally and cancels the update
                // notification that showed them. Example: two update successes, then an install,
                // give installSuccessCount 1 + 2 = 3, so the text names pkgName and 2 others.
                if (updateSuccessCount > 0) {
                    notificationManager.cancel(402);
                    installSuccessCount += updateSuccessCount;
                    updateSuccessCount = 0;
                }
                if (installSuccessCount == 1) {
                    y = context.getString(R.string.notification_title_install_success_title);
                    x = context.getString(R.string.notification_title_install_success_summery, new Object[]{pkgName});
                } else {
                    y = context.getString(R.string.notification_title_install_success_title);
                    x = context.getString(R.string.notification_title_installs_success_summery, new Object[]{pkgName, Integer.valueOf(installSuccessCount - 1)});
                }
            }
        } else {
            intent = createMainActivityIntent(context.getApplicationContext());
            // Failures follow the same rules as successes: update failures are counted apart only
            // until the first install failure, which absorbs them.
            if (forUpdate && installFailedCount == 0) {
                updateFailedCount++;
                if (updateFailedCount == 1) {
                    y = context.getString(R.string.notification_title_update_failed_title);
                    x = context.getString(R.string.notification_title_update_failed_summery, new Object[]{pkgName});
                } else {
                    y = context.getString(R.string.notification_title_update_failed_title);
                    x = context.getString(R.string.notification_title_updates_failed_summery, new Object[]{pkgName, Integer.valueOf(updateFailedCount - 1)});
                }
            } else {
                installFailedCount++;
                // Cancels the update-failure notification before it is replaced by the combined
                // install-failure message posted below with the same id.
                if (updateFailedCount > 0) {
                    notificationManager.cancel(403);
                    installFailedCount += updateFailedCount;
                    updateFailedCount = 0;
                }
                if (installFailedCount == 1) {
                    y = context.getString(R.string.notification_title_install_failed_title);
                    x = context.getString(R.string.notification_title_install_failed_summery, new Object[]{pkgName});
                } else {
                    y = context.getString(R.string.notification_title_install_failed_title);
                    x = context.getString(R.string.notification_title_installs_failed_summery, new Object[]{pkgName, Integer.valueOf(installFailedCount - 1)});
                }
            }
        }
        // As with the other notifications, the request code matches the notification id, so the
        // success and failure PendingIntents stay separate.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (!TextUtils.isEmpty(y) && !TextUtils.isEmpty(x)) {
            NotificationBuilder notificationBuilder = com.callelio.nativstore.notification.NotificationHelper.createBuilder(context);
            notificationBuilder.setContentTitle(y);
            notificationBuilder.setContentText(x);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setChannelId("Downloaded");
            notificationManager.notify(id, notificationBuilder.build());
        }
    }
}
