package com.callelio.nativstore.threads;

import android.os.Handler;
import android.text.TextUtils;

import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the apps the details page suggests for one app from the catalog in the database: up to 2
 * more apps by the same creator and up to 6 related apps of its category. Replies to the handler
 * with what 0 and obj = {packageName, suggested packages, creator packages, related packages,
 * creator items, related items}; the suggested packages are the related ones found, which later
 * reloads keep first.
 */
public class SuggestionTask implements Runnable {
    private static volatile boolean running;

    private final StoreService service;
    private final String packageName;
    private final int categoryId;
    private final String creator;
    private final Handler handler;

    public SuggestionTask(StoreService service, String packageName, int categoryId, String creator, Handler handler) {
        this.service = service;
        this.packageName = packageName;
        this.categoryId = categoryId;
        this.creator = creator;
        this.handler = handler;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        running = true;
        try {
            StoreDatabase database = service.appDatabase;
            String iconRoot = GeneralUtils.getUrlPrefix(SettingsManager.getDeviceSettings());
            List<String> creatorPackages = new ArrayList<String>();
            List<ListItemBase> creatorItems = new ArrayList<ListItemBase>();
            if (!TextUtils.isEmpty(creator)) {
                creatorPackages = database.getRandomPackagesByCreator(packageName, creator);
                if (!creatorPackages.isEmpty()) {
                    creatorItems = database.getAppsByPackagesOrdered(creatorPackages, iconRoot, 2,
                            SettingsManager.getPlayLoginSettings());
                }
            }
            List<String> relatedPackages = database.getPackagesByPriority(packageName, categoryId, new ArrayList<String>());
            List<ListItemBase> relatedItems = relatedPackages.isEmpty() ? new ArrayList<ListItemBase>()
                    : database.getAppsByPackagesOrdered(relatedPackages, iconRoot, 6, SettingsManager.getPlayLoginSettings());
            handler.obtainMessage(0, new Object[]{packageName, relatedPackages, creatorPackages, relatedPackages,
                    creatorItems, relatedItems}).sendToTarget();
        } finally {
            running = false;
        }
    }
}
