/*
 * Adds progress bars on API 14 and above. max and progress are forwarded, but false is always
 * passed as indeterminate.
 */
package com.callelio.nativstore.notification;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(14)
class ProgressNotificationBuilder extends HoneycombNotificationBuilder {

    public ProgressNotificationBuilder(Context context) {
        super(context);
    }

    @Override
    public NotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
        this.builder.setProgress(max, progress, false);
        return this;
    }
}
