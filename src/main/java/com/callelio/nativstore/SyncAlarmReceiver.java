package com.callelio.nativstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callelio.nativstore.services.StoreService;

/**
 * Receives the periodic sync alarm that AlarmScheduler sets and runs StoreService's sync.
 */
public class SyncAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, StoreService.class).setAction(StoreService.ACTION_SYNC_PACKAGES));
    }
}
