/*
 * Extends the progress builder with action buttons and a content intent on API 16 and above. An
 * action's title is a string resource id, resolved through the stored application context.
 */
package com.callelio.nativstore.notification;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;

@TargetApi(16)
class ActionNotificationBuilder extends ProgressNotificationBuilder {

    public ActionNotificationBuilder(Context context) {
        super(context);
    }

    @Override
    public NotificationBuilder addAction(int icon, int title, PendingIntent intent) {
        super.builder.addAction(icon, context.getString(title), intent);
        return this;
    }

    @Override
    public NotificationBuilder setContentIntent(PendingIntent intent) {
        this.builder.setContentIntent(intent);
        return this;
    }
}
