package com.callelio.nativstore.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the version-specific notification builders, with a fluent interface in which every
 * setter returns this. Setters that older platforms lack, such as progress, content intent,
 * actions and channel id, are no-ops by default, so the same call chain works on every API level.
 */
public abstract class NotificationBuilder {
    protected Context context;

    public NotificationBuilder(Context context) {
        // The application context is stored so that a builder does not hold on to an Activity
        // passed in.
        this.context = context.getApplicationContext();

    }

    public abstract NotificationBuilder setSmallIcon(int icon);

    public abstract NotificationBuilder setContentTitle(String title);

    public abstract NotificationBuilder setContentText(String text);

    public NotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
        return this;
    };

    public abstract NotificationBuilder setOngoing(boolean ongoing);

    public abstract NotificationBuilder setAutoCancel(boolean autoCancel);

    public NotificationBuilder setContentIntent(PendingIntent intent) {
        return this;
    };

    public NotificationBuilder addAction(int icon, int title, PendingIntent intent) {
        return this;
    };

    public NotificationBuilder setChannelId(String channelId) {
        return this;
    };

    protected final PendingIntent createPendingIntent(Intent intent) {
        // Uses request code 1 and no flags for every notification, so PendingIntent.getActivity
        // returns the existing PendingIntent when an equal intent is already registered.
        return PendingIntent.getActivity(context, 0x1, intent, 0x0);
    }

    public abstract Notification build();
}
