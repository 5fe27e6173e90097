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
     * Cancels the notification whose id is the hash code of the given string.
     */
    public final void cancel(String id) {
        // The notification must have been posted with the same id.hashCode(). Different strings
        // can hash alike, and a null id throws NullPointerException.
        this.manager.cancel(id.hashCode());
    }

}
