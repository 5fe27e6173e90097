/*
 * Searches for updates in one pass. run hands parse a null body, and parse builds and posts its
 * own request from the installed packages. It then syncs the updates table with the server's
 * answer. The static flag searching is shared by every instance, and it is on only while parse
 * runs. The listener gets an UpdateResult on every exit, including a missing answer or bad JSON,
 * and then its arrays stay empty.
 */
package com.callelio.nativstore.threads;

import android.content.Context;
import android.util.Log;

import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.model.record.key.StatusKey;
import com.callelio.nativstore.model.record.key.UpdateKey;
import com.callelio.nativstore.util.GeneralUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The update search: posts the installed packages to the store server as "updates" (the request
 * AppListRequest knows) and keeps the answer in the updates table. The result names the packages
 * whose update appeared or changed and those whose update is gone.
 */
public class GetUpdates extends BaseRequestTask<GetUpdates.UpdateResult> {

    private static final String TAG = "GetUpdates";

    private static volatile boolean searching;

    public GetUpdates(Context context, StoreDatabase db) {
        super(context, db);
    }

    public static boolean isSearchingForUpdates() {
        return searching;
    }

    @Override
    protected String getUrl() {
        // The new instance is thrown away. It is built only so the static SettingsManager getters
        // on the next line read this database.
        new SettingsManager(mDatabase);
        return GeneralUtils.getOperationsUrl(SettingsManager.getDeviceSettings().baseUrl, SettingsManager.isUmodeEnabled());
    }

    @Override
    protected HashMap<String, String> getParams() {
        // parse builds its own request data and posts it, so this returns null.
        return null;
    }

    @Override
    public boolean isLoading() {
        return searching;
    }

    @Override
    protected void setLoading(boolean isLoading) {
        searching = isLoading;
    }

    @Override
    protected void parse(String rawData) {
        setLoading(true);
        UpdateResult result = new UpdateResult();
        try {
            Map<String, UpdateKey> installed = mDatabase.getInstalledVersions();
            JSONArray packages = new JSONArray();
            for (String packageName : installed.keySet()) {
                packages.put(packageName);
            }
            HashMap<String, String> requestData = new HashMap<String, String>();
            requestData.put("updates", packages.toString());

            // The request body is the JSON array of installed package names under the key
            // "updates".
            String response = getContent(getUrl(), requestData, true);
            if (response == null) {
                Log.d(TAG, "no answer, exit code " + exitCode);
                // Returning here still runs the finally block, so the listener gets an empty
                // result.
                return;
            }

            JSONArray answer = new JSONArray(response);
            List<String> updated = new ArrayList<String>();
            Set<String> offered = new HashSet<String>();
            for (int i = 0; i < answer.length(); i++) {
                JSONObject o = answer.getJSONObject(i);
                StatusKey update = new StatusKey(o.getString("pkgname"));
                update.message = o.optString("appname", update.packageName);
                // versionCode holds the installed version the server reports, and code, set below,
                // holds the offered one.
                update.versionCode = o.optInt("installedVersionCode");
                UpdateKey installedApp = installed.get(update.packageName);
                if (installedApp != null) {
                    // The installed version name comes from the local records, because the answer
                    // carries only the offered versionName.
                    update.versionName = installedApp.versionName;
                }
                update.code = o.getInt("versionCode");
                update.updateVersionName = o.optString("versionName");
                update.channel = o.optString("icon");
                update.fileSize = o.optLong("size");
                update.md5 = o.optString("md5");
                update.isFree = true;
                offered.add(update.packageName);

                StatusKey stored = mDatabase.getUpdateRecord(update.packageName);
                // A row is replaced and reported only when the offered code differs. For example,
                // a stored code of 10 and an offered 11 cause a delete, an insert and a report,
                // while the same code leaves the row alone and unreported.
                if (stored == null || stored.code != update.code) {
                    mDatabase.deleteUpdate(update.packageName);
                    mDatabase.insertUpdate(update);
                    updated.add(update.packageName);
                }
            }

            List<String> removed = new ArrayList<String>();
            // Of the rows getUpdatesWithoutUrl returns, any package the answer no longer offers is
            // deleted and reported as removed.
            for (StatusKey stored : mDatabase.getUpdatesWithoutUrl().values()) {
                if (!offered.contains(stored.packageName)) {
                    mDatabase.deleteUpdate(stored.packageName);
                    removed.add(stored.packageName);
                }
            }

            result.updatedPackages = updated.toArray(new String[0]);
            result.removedPackages = removed.toArray(new String[0]);
        } catch (JSONException e) {
            e.printStackTrace();
            // Rows written before the bad entry stay in the table, yet the result still reports
            // empty arrays.
            exitCode = ERROR_PARSE_RESPONSE;
        } finally {
            setLoading(false);
            if (mListener != null) {
                mListener.onResult(result);
            }
        }
    }

    @Override
    public void run() {
        parse(null);
    }

    /**
     * Packages whose update changed: from Google Play, from the store, and those no longer
     * offered. The arrays are never null.
     */
    public static final class UpdateResult {
        /**
         * parse never fills this array, so it stays empty here.
         */
        public String[] gpUpdatePackages = new String[0];
        public String[] updatedPackages = new String[0];
        public String[] removedPackages = new String[0];
    }
}
