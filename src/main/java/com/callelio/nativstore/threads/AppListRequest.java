package com.callelio.nativstore.threads;

import android.content.Context;
import android.util.Log;

import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.model.record.key.UpdateKey;
import com.callelio.nativstore.util.GeneralUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts installed app data to the store server
 */
public class AppListRequest extends BaseRequestTask<String> {

    private static final String TAG = "AppListRequest";

    private String requestType;

    /**
     * The installed apps, read from the database for each request; the "installedApp", "updates" and
     * "ask4App" types send from it too.
     */
    private Map<String, UpdateKey> cachedApps = null;

    public AppListRequest(Context context, StoreDatabase db, String requestType) {
        super(context, db);
        this.requestType = requestType;
    }

    /**
     * The apps to send instead of the installed ones: the "ask4App" request sends the app the user
     * asks for (Ask4AppActivity).
     */
    public void setCachedApps(Map<String, UpdateKey> apps) {
        cachedApps = apps;
    }

    /**
     * Returns null for a null map; otherwise returns an array (empty for an empty map) of {pkg_name,
     * ver_name, ver_code}. Entries without a package or version name are skipped, and an entry that fails to
     * serialize is left out.
     */
    private static JSONArray toJsonArray(Map<String, UpdateKey> installedApps) {

        if (installedApps != null) {
            JSONArray array = new JSONArray();

            for (String packageName : installedApps.keySet()) {

                UpdateKey app = installedApps.get(packageName);

                if (app != null &&
                        app.packageName != null &&
                        app.versionName != null) {

                    try {

                        JSONObject obj = new JSONObject();
                        obj.put("pkg_name", app.packageName);

                        obj.put("ver_name", app.versionName);
                        obj.put("ver_code", app.versionCode);
                        array.put(obj);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return array;
        }

        return null;
    }

    /**
     * Returns the first usable entry in the map's iteration order, or null if there is none. A
     * JSONException moves on to the next entry.
     */
    private static JSONObject firstJsonObject(Map<String, UpdateKey> installedApps) {

        if (installedApps != null) {

            for (String packageName : installedApps.keySet()) {

                UpdateKey app = installedApps.get(packageName);

                if (app != null &&
                        app.packageName != null &&
                        app.versionName != null) {

                    try {

                        JSONObject obj = new JSONObject();
                        obj.put("pkg_name", app.packageName);

                        obj.put("ver_name", app.versionName);
                        obj.put("ver_code", app.versionCode);
                        return obj;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Always returns an array, which is empty for a null or empty map.
     */
    private static JSONArray packageNames(Map<String, UpdateKey> installedApps) {

        JSONArray array = new JSONArray();

        if (installedApps != null && installedApps.size() > 0) {
            for (String packageName : installedApps.keySet()) {
                UpdateKey app = installedApps.get(packageName);
                array.put(app.packageName);
            }
        }

        return array;
    }

    @Override
    protected HashMap<String, String> getParams() {
        // No query parameters are used; parse builds the posted data itself.
        return null;
    }

    @Override
    protected String getUrl() {
        new SettingsManager(mDatabase);
        return GeneralUtils.getOperationsUrl(SettingsManager.getDeviceSettings().baseUrl, SettingsManager.isUmodeEnabled());
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    /**
     * Loading state is not tracked, so isLoading always reports false.
     */
    @Override
    protected void setLoading(boolean mLoading) {
    }

    @Override
    protected void parse(String data) {

        Log.d(TAG, "Parse");

        HashMap<String, String> requestData = new HashMap<String, String>();

        // Command string to send
        String cmd = null;

        // requestType picks the key of the single posted parameter, and cmd is its value.
        if (cachedApps == null) {
            cachedApps = mDatabase.getInstalledVersions();
        }
        if (requestType.equals("installedApps")) {
            cmd = toJsonArray(cachedApps).toString();
        } else if (requestType.equals("installedApp")) {
            cmd = firstJsonObject(cachedApps).toString();
        } else if (requestType.equals("updates")) {
            cmd = packageNames(cachedApps).toString();
        } else if (requestType.equals("ask4App")) {
            cmd = firstJsonObject(cachedApps).toString();
        } else {
            // any other type is the package name of a removed app
            cmd = requestType;
            // requestType is overwritten, so after this it no longer holds the package name.
            requestType = "removedApp";
        }

        requestData.put(requestType, cmd);

        String response = getContent(getUrl(), requestData, true);

        // The raw response is delivered on the thread running this task.
        if (mListener != null) {
            mListener.onResult(response);
        }
    }

    @Override
    public void run() {
        // The data argument is unused; parse fetches its own content.
        parse(null);
    }
}
