/*
 * Builds notifications on API 11 and above by wrapping a Notification.Builder that the subclasses
 * also write to. Each new builder starts with the launcher icon, auto-cancel on and the default
 * notification sound, and every setter passes its value straight through and returns this for
 * chaining.
 */
package com.callelio.nativstore.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import com.callelio.nativstore.R;

@TargetApi(11)
class HoneycombNotificationBuilder extends NotificationBuilder {
    protected Notification.Builder builder;

    public HoneycombNotificationBuilder(Context context) {
        super(context);
        final Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        this.builder = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setSound(notificationSound);
    }

    @Override
    public Notification build() {
        // getNotification is the API 11 way to build; Notification.Builder.build only exists from
        // API 16.
        return this.builder.getNotification();
    }

    @Override
    public NotificationBuilder setSmallIcon(int icon) {
        this.builder.setSmallIcon(icon);
        return this;
    }

    @Override
    public NotificationBuilder setContentTitle(String title) {
        this.builder.setContentTitle(title);
        return this;
    }

    @Override
    public NotificationBuilder setContentText(String text) {
        this.builder.setContentText(text);
        return this;
    }

    @Override
    public NotificationBuilder setOngoing(boolean ongoing) {
        this.builder.setOngoing(ongoing);
        return this;
    }

    @Override
    public NotificationBuilder setAutoCancel(boolean autoCancel) {
        this.builder.setAutoCancel(autoCancel);
        return this;
    }
}
