package com.callelio.nativstore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.callelio.nativstore.util.SettingsPrefs;

/**
 * Sets the periodic sync alarm. Each alarm reaches SyncAlarmReceiver, which runs StoreService's
 * sync. Scheduling again replaces the earlier alarm, so a changed interval takes effect at once.
 */
public class AlarmScheduler {
    private final Context context;

    public AlarmScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * debuggable selects the developer-options interval (pref_alarm_option) over the release one.
     */
    public void schedule(boolean debuggable) {
        long interval = SettingsPrefs.getAlarmInterval(context, debuggable);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = PendingIntent.getBroadcast(context, 0,
                new Intent(context, SyncAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, operation);
    }
}
