package com.callelio.nativstore.notification;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Picks a notification builder for the running API level and cancels
 * notifications.
 */
public final class NotificationHelper {

    protected Context context;
    protected NotificationManager manager;

    public NotificationHelper(final Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates the version-specific notification builder.
     */
    public static NotificationBuilder createBuilder(final Context c) {
        // Checks the newest level first and picks the richest builder: 26, then 16, then 14, then
        // 11. Below 11 it falls back to the reflection-based legacy builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            return new ChannelNotificationBuilder(c);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return new ActionNotificationBuilder(c);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new ProgressNotificationBuilder(c);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            return new HoneycombNotificationBuilder(c);
        } else {
            return new LegacyNotificationBuilder(c);
        }
    }

    /**
     * Shows a message on the General channel. Its id is the hash code of the title, so
     * {@link #cancel(String)} with the same title removes it.
     */
    public final void show(String title) {
        this.manager.notify(title.hashCode(), createBuilder(this.context)
                .setContentTitle(title)
                .setChannelId("General")
                .build());
    }

    /**
     * Shows or updates the ongoing download notification of a package on the Download channel.
     * Its id is the hash code of the package name, so {@link #cancel(String)} with the package
     * name removes it.
     */
    public final void showProgress(String packageName, String title, long total, long done) {
        int max = 100;
        int progress = total > 0 ? (int) (done * max / total) : 0;
        this.manager.notify(packageName.hashCode(), createBuilder(this.context)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setProgress(max, progress, false)
                .setOngoing(true)
                .setAutoCancel(false)
                .setChannelId("Download")
                .build());
    }

    /**
     * Cancels the notification whose id is the hash code of the given string.
     */
    public final void cancel(String id) {
        // The notification must have been posted with the same id.hashCode(). Different strings
        // can hash alike, and a null id throws NullPointerException.
        this.manager.cancel(id.hashCode());
    }

}
