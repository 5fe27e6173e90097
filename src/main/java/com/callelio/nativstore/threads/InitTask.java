package com.callelio.nativstore.threads;

import android.content.Context;

import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.model.AppDetails;
import com.callelio.nativstore.util.UpdateSections;
import com.callelio.nativstore.util.GeneralUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The operation sync: reads this device's store settings (OTA offer, system messages, store
 * switches, ...) from the store server (operations2.php?do=settings, one object of strings) into
 * the props table, stamps the props key "timestamp" that SyncUtils.needsOperation reads, and
 * reloads SettingsManager. Its "ads" entry (JSON text: [{loc, name, banner, url, html, external}])
 * is the ad group, kept in the ads table through StoreDatabase.updateAds instead.
 */
public class InitTask extends BaseRequestTask<Object> {

    /**
     * Static, so the other tasks can see that the operation sync is running.
     */
    public static volatile boolean loading;

    public InitTask(Context context, StoreDatabase database) {
        super(context, database);
    }

    @Override
    protected String getUrl() {
        new SettingsManager(mDatabase);
        return GeneralUtils.getOperationsUrl(SettingsManager.getDeviceSettings().baseUrl, SettingsManager.isUmodeEnabled());
    }

    @Override
    protected HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("do", "settings");
        return params;
    }

    @Override
    protected void parse(String rawData) {
        HashMap<String, String> props = new HashMap<String, String>();
        AppDetails.ReviewList ads = new AppDetails.ReviewList();
        try {
            JSONObject settings = new JSONObject(rawData);
            Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                props.put(key, settings.getString(key));
            }
            JSONArray adRows = new JSONArray(props.containsKey("ads") ? props.remove("ads") : "[]");
            for (int i = 0; i < adRows.length(); i++) {
                JSONObject row = adRows.getJSONObject(i);
                AppDetails.ReviewList.Review ad = new AppDetails.ReviewList.Review();
                ad.status = UpdateSections.Section.valueOf(row.getString("loc"));
                ad.title = row.getString("name");
                ad.comment = row.optString("banner", null);
                ad.author = row.getString("url");
                ad.edited = row.optInt("html") == 1;
                ad.hidden = row.optInt("external") == 1;
                ad.timestamp = System.currentTimeMillis();
                ads.reviews.add(ad);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            exitCode = ERROR_PARSE_RESPONSE;
            return;
        }
        props.put("timestamp", String.valueOf(System.currentTimeMillis()));
        mDatabase.saveProps(props);
        mDatabase.updateAds(ads);
        new SettingsManager(mDatabase);
        if (mListener != null) {
            mListener.onResult(props);
        }
    }

    @Override
    protected void setLoading(boolean isLoading) {
        loading = isLoading;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }
}
