package com.callelio.nativstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callelio.nativstore.services.StoreService;

/**
 * Receives package added, removed, replaced and install-failed broadcasts and hands them to
 * StoreService (action and package name), which updates the store and its screens.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent.getAction(), intent.getData(), context, StoreService.class);
        context.startService(serviceIntent);
    }
}
