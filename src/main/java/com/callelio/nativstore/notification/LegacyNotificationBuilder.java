/*
 * Builds notifications for API levels below 11. The setters only store their values. build creates
 * a Notification with the launcher icon, an empty ticker and the current time, then sets its
 * title, text and click intent through setLatestEventInfo.
 */
package com.callelio.nativstore.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.callelio.nativstore.R;

import java.lang.reflect.Method;

final class LegacyNotificationBuilder extends NotificationBuilder {

    private int icon;
    private String title;
    private String text;
    private boolean ongoing;
    private boolean autoCancel;
    private Intent intent;

    public LegacyNotificationBuilder(Context context) {
        super(context);
    }

    @Override
    public NotificationBuilder setSmallIcon(int icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public NotificationBuilder setContentTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public NotificationBuilder setContentText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public NotificationBuilder setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
        return this;
    }

    @Override
    public NotificationBuilder setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
        return this;
    }

    @Override
    public Notification build() {
        Notification notification = new Notification(R.mipmap.ic_launcher, "", System.currentTimeMillis());
        try {
            // The method is looked up by reflection. If the lookup or the call fails, the
            // exception is swallowed, and the notification is returned without its event info or
            // the auto-cancel flag.
            Method method = notification.getClass().getMethod(
                    "setLatestEventInfo",
                    Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
            method.invoke(notification, this.context, this.title, this.text, createPendingIntent(this.intent));
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } catch (Exception e) {
        }
        return notification;
    }
}
