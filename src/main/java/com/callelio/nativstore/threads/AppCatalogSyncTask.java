/*
 * Keeps the local store catalog in step with the server: parse receives the app-list response,
 * compares it with the stored app rows, then fetches and syncs categories, the top packages and
 * the new packages in turn. Apps and categories are reconciled the same way: each parsed entry
 * equal to a stored one is dropped from the stored list, unmatched entries are inserted, and
 * stored rows left over are deleted. Top and new package names go into default shared preferences
 * as comma-joined strings. Progress goes to the listener as [12, step], and the last-sync time and
 * a result are always reported at the end.
 */
package com.callelio.nativstore.threads;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.database.schema.Schema;
import com.callelio.nativstore.model.AppInfo;
import com.callelio.nativstore.model.record.InstallRecord;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.SettingsPrefs;
import com.callelio.nativstore.util.SyncUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCatalogSyncTask extends BaseRequestTask<Object> {

    private static final String logTag = "AppCatalogSyncTask";
    /**
     * Static, so one flag is shared by every instance; isLoading and setLoading read and write it.
     */
    public static boolean loading = false;
    /**
     * Denominator sent with every progress update; the steps reported by parse run 0, 3, 4, 7, 8,
     * 11, 12.
     */
    final int progressMax = 12;
    /**
     * Read once at construction and passed to the SettingsPrefs checks that decide whether
     * categories, top apps and new apps are kept; getUrl reads the same setting again on each
     * call.
     */
    final boolean filterHidden = SettingsManager.isUmodeEnabled();
    private StoreService service;
    private SettingsManager settings;

    public AppCatalogSyncTask(StoreService service) {
        super(service, new StoreDatabase(Main.getAppContext()));
        this.service = service;
        this.settings = this.service.settingsStore;
    }

    /**
     * Expects a JSON array of package-name strings and leaves out the store's own package. On a
     * JSON error the names gathered before it are returned, so an unparsable response yields an
     * empty list.
     */
    private static List<String> parseAppList(String response) {
        Log.d(logTag, "parseAppList");
        List<String> appsList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    String pkgname = jsonArray.getString(i);
                    if (!pkgname.equals("com.callelio.nativstore"))
                        appsList.add(pkgname);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appsList;
    }

    /**
     * Sends a two-element array, total first and current step second, only when a listener is set.
     */
    private void notifyProgress(int progress) {
        if (this.mListener != null)
            this.mListener.onProgress(new int[] {progressMax, progress});
    }

    /**
     * Same as parseAppList except each element is an object whose package is read from "pkgName"
     * (capital N, unlike the "pkgname" key of the app list). A bad element ends the loop and keeps
     * the names already collected.
     */
    private static List<String> parseTopPackages(String response) {
        List<String> pkgNameList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject task = jsonArray.getJSONObject(i);
                    String pkgName = task.getString("pkgName");
                    if (!pkgName.equals("com.callelio.nativstore"))
                        pkgNameList.add(pkgName);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pkgNameList;
    }

    /**
     * Walks the category array from its last entry to its first, so child entries that follow
     * their parent are counted before the parent is reached. For example, [id 5 parent 0, id 7
     * parent 5, id 8 parent 5] visits 8 (tally for 5 becomes 1), then 7 (tally 2), then 5, whose
     * count is set to 2. A child's own count comes from countAppsInCategory.
     */
    private void syncCategories(String response) {
        List<AppInfo> categoriesList = this.mDatabase.getCategories();
        Log.i(logTag, "Startup Categories count: " + categoriesList.size());
        ArrayList<AppInfo> localArrayList = null;
        AppInfo category = null;
        int addCount = 0;
        int skipped = 0;
        int deleted = 0;
        // Chooses which JSON field supplies the category name: "heb" under a right-to-left default
        // locale, otherwise "eng".
        boolean isRtl = GeneralUtils.isRtlLocale(Locale.getDefault());
        try {
            JSONArray jsonArray = new JSONArray(response);
            localArrayList = new ArrayList<>();
            SparseIntArray array = new SparseIntArray();
            // When categories are disabled nothing is parsed, so all stored categories get removed below
            if (!SettingsPrefs.isCategoriesDisabled(this.mContext, filterHidden)) {
                for (int i = jsonArray.length() - 1; i >= 0; --i) {
                    // Errors are caught per entry, so a malformed element or a non-numeric id or
                    // parent skips only that category; a skipped category is not removed from
                    // categoriesList and so is deleted below if it was stored.
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        category = new AppInfo();
                        category.id = Integer.valueOf(jsonObject.getString("id"));
                        category.name = jsonObject.getString((isRtl ? "heb" : "eng"));
                        category.parent = Integer.valueOf(jsonObject.getString("parent"));
                        String icon = jsonObject.getString("icon");
                        if (TextUtils.isEmpty(icon))
                            icon = null;
                        category.icon = icon;
                        String iconType = jsonObject.getString("iconType");
                        // Maps the icon type text to a card style: empty or "lite" gives 0,
                        // "regular" 1, "solid" 2, "brands" 3, and any other text 0.
                        int cardStyle = TextUtils.isEmpty(iconType) || iconType.equals("lite") ? 0 :
                                (iconType.equals("regular") ? 1 :
                                        (iconType.equals("solid") ? 2 :
                                                (iconType.equals("brands") ? 3 : 0)
                                        ));
                        category.iconType = AppInfo.CardStyle.fromValue(cardStyle);
                        if (category.parent > 0) {
                            category.count = this.mDatabase.countAppsInCategory(category.id);
                            // SparseIntArray.get returns 0 for a missing key, so the first child
                            // of a parent starts the tally at 1 and later children add one each.
                            if (array.get(category.parent, 0) == 0) {
                                array.append(category.parent, 1);
                            } else {
                                array.put(category.parent, array.get(category.parent) + 1);
                            }
                        } else {
                            // A top-level category gets the number of its children visited so far,
                            // which covers only children placed after it in the array.
                            category.count = array.get(category.id);
                        }
                        // A match removes the stored entry, so once the loop ends categoriesList
                        // holds just the stored categories the response no longer contains.
                        if (!categoriesList.contains(category)) {
                            localArrayList.add(category);
                        } else {
                            ++skipped;
                            categoriesList.remove(category);
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!categoriesList.isEmpty()) {
                deleted = categoriesList.size();
                for (AppInfo categoryTodelete : categoriesList) {
                    Log.d(logTag, "Removing Category from database " + categoryTodelete.name
                            + "-id-" + categoryTodelete.id
                            + "-parent-" + categoryTodelete.parent
                            + "-count-" + categoryTodelete.count);
                    this.mDatabase.db.delete(Schema.Categories.getName(), "id = ?", new String[]{String.valueOf(categoryTodelete.id)});
                }
            }
            if (!localArrayList.isEmpty()) {
                addCount = localArrayList.size();
                for (AppInfo categoryToAdd : localArrayList) {
                    Log.d(logTag, "Adding Category to database " + categoryToAdd.name
                            + "-id-" + categoryToAdd.id
                            + "-parent-" + categoryToAdd.parent
                            + "-count-" + categoryToAdd.count);
                    StoreDatabase sd4 = this.mDatabase;
                    Cursor cursor = null;
                    try {
                        // The insert happens only when no row with this id exists, so an existing
                        // row is never overwritten or duplicated.
                        cursor = sd4.db.rawQuery("select 1 from categories where id = ?",
                                new String[]{String.valueOf(categoryToAdd.id)});
                        if (cursor.getCount() == 0) {
                            SQLiteDatabase db = sd4.db;
                            String tableName = Schema.Categories.getName();
                            ContentValues values = new ContentValues();
                            values.put("id", Integer.valueOf(categoryToAdd.id));
                            values.put("timestamp", Long.valueOf(System.currentTimeMillis()));
                            values.put("name", categoryToAdd.name);
                            values.put("icon", categoryToAdd.icon);
                            values.put("icon_type", Integer.valueOf(categoryToAdd.iconType.value));
                            values.put("count", Integer.valueOf(categoryToAdd.count));
                            values.put("parent", Integer.valueOf(categoryToAdd.parent));
                            db.insert(tableName, null, values);
                        }
                    } finally {
                        StoreDatabase.closeQuietly(cursor);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The error code is set only if no earlier error is recorded; parse resets exitCode
            // before its next request either way.
            if (this.exitCode == 0)
                this.exitCode = 3;
        }
        Log.d(logTag, "Added " + addCount + " Categories");
        Log.d(logTag, "Skipped " + skipped + " Categories");
        Log.d(logTag, "Deleted " + deleted + " Categories");
    }

    @Override
    protected HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("do", "appList");
        return params;
    }

    @Override
    protected String getUrl() {
        return GeneralUtils.getOperationsUrl(SettingsManager.getDeviceSettings().baseUrl, SettingsManager.isUmodeEnabled());
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    protected void parse(String response) {
        String categoryResponse;
        int addCount = 0;
        int skipped = 0;
        int deleted = 0;
        notifyProgress(0);
        if (this.exitCode == 0 && !TextUtils.isEmpty(response)) {
            List<InstallRecord> oldApps = this.mDatabase.getAllAppRecords();
            Log.i(logTag, "Parsing Apps response, startup apps count: " + oldApps.size());
            try {
                JSONArray jsonArray = new JSONArray(response);
                if (jsonArray.length() > 0) {
                    ArrayList<InstallRecord> recordToAdd = new ArrayList<>();
                    try {
                        // Every delete and insert of the app sync runs inside this one
                        // transaction.
                        this.mDatabase.db.beginTransaction();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                int versionCode = 0;
                                // A missing or non-integer versionCode is ignored and leaves 0, so
                                // the second constructor argument is true unless the server sends
                                // a negative value.
                                try {
                                    versionCode = jsonObject.getInt("versionCode");
                                } catch (Throwable ignored) {
                                }
                                String pkgName = jsonObject.getString("pkgname");
                                if (TextUtils.isEmpty(pkgName))
                                    continue;
                                InstallRecord installRecord = new InstallRecord(pkgName, versionCode >= 0);
                                if (installRecord.packageName.equals("com.callelio.nativstore"))
                                    continue;
                                // Any of these required keys missing throws, so the entry is
                                // skipped; if the package was stored it stays in oldApps and is
                                // deleted below.
                                installRecord.downloadCount = jsonObject.getLong("downloads");
                                installRecord.ratingCount = jsonObject.getInt("starsCount");
                                installRecord.stars = BigDecimal.valueOf(jsonObject.getDouble("stars")).floatValue();
                                installRecord.categoryId = jsonObject.getInt("subcat");
                                installRecord.versionCode = versionCode;
                                // Name, icon and installer flag are read only for records that
                                // will be inserted; matched records are counted as skipped and
                                // taken out of oldApps.
                                if (!oldApps.contains(installRecord)) {
                                    installRecord.name = jsonObject.getString("appname");
                                    String icon = jsonObject.getString("icon");
                                    if (TextUtils.isEmpty(icon))
                                        icon = null;
                                    installRecord.iconUrl = icon;
                                    if (jsonObject.has("installer"))
                                        installRecord.uei = jsonObject.getInt("installer") == 1;
                                    recordToAdd.add(installRecord);
                                } else {
                                    ++skipped;
                                    oldApps.remove(installRecord);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Whatever remains in oldApps had no matching entry in this response and
                        // is deleted by package name.
                        if (!oldApps.isEmpty()) {
                            deleted = oldApps.size();
                            for (InstallRecord oldRecord : oldApps) {
                                Log.d(logTag, "Removing App from database " + " " + oldRecord.packageName
                                        + " -name- " + oldRecord.name
                                        + "-ina-" + oldRecord.isNativ
                                        + "-dc-" + oldRecord.downloadCount
                                        + "-rc-" + oldRecord.ratingCount
                                        + "-str-" + oldRecord.stars
                                        + "-cid-" + oldRecord.categoryId
                                        + "-vc-" + oldRecord.versionCode);
                                this.mDatabase.db.delete(Schema.Apps.getName(), "package_name = ?", new String[]{oldRecord.packageName});
                            }
                        }
                        if (!recordToAdd.isEmpty()) {
                            addCount = recordToAdd.size();
                            for (InstallRecord installRecord2 : recordToAdd) {
                                Log.d(logTag, "Adding App to database " + " " + installRecord2.packageName
                                        + " -name- " + installRecord2.name
                                        + "-ina-" + installRecord2.isNativ
                                        + "-dc-" + installRecord2.downloadCount
                                        + "-rc-" + installRecord2.ratingCount
                                        + "-str-" + installRecord2.stars
                                        + "-cid-" + installRecord2.categoryId
                                        + "-vc-" + installRecord2.versionCode);
                                StoreDatabase sd3 = this.mDatabase;
                                Cursor cursor = null;
                                try {
                                    // The existence check keeps a package listed twice in the
                                    // response from being inserted twice.
                                    cursor = sd3.db.rawQuery("select 1 from apps where package_name = ?",
                                            new String[]{installRecord2.packageName});
                                    if (cursor.getCount() == 0)
                                        sd3.db.insert(Schema.Apps.getName(), null, StoreDatabase.appValues(installRecord2));
                                } finally {
                                    StoreDatabase.closeQuietly(cursor);
                                }
                            }
                        }
                    } finally {
                        // The transaction is committed even if an error interrupted the sync
                        this.mDatabase.db.setTransactionSuccessful();
                        this.mDatabase.db.endTransaction();
                    }
                } else if (this.exitCode == 0) {
                    // An empty JSON array counts as a failed response: the error code is set and
                    // no rows are added or removed.
                    this.exitCode = 3;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (this.exitCode == 0)
                    this.exitCode = 3;
            }
            Log.i(logTag, "Added " + addCount + " Apps");
            Log.i(logTag, "Skipped " + skipped + " Apps");
            Log.i(logTag, "Deleted " + deleted + " Apps");
        }

        // The one map is reused for the three follow-up requests, and each step overwrites its
        // "do" value.
        HashMap<String, String> catParams = new HashMap<>();
        catParams.put("do", "catList");
        // Reset before each request so an error from an earlier step does not block the check on
        // this response.
        this.exitCode = 0;
        categoryResponse = getContent(getUrl(), catParams);
        notifyProgress(3);
        // If the category request fails, progress jumps from 3 straight to the top-apps step and
        // stored categories are left as they are.
        if (this.exitCode == 0 && !TextUtils.isEmpty(categoryResponse)) {
            syncCategories(categoryResponse);
            notifyProgress(4);
        }
        catParams.put("do", "top");
        this.exitCode = 0;
        String topAppsResponse = getContent(getUrl(), catParams);
        if (this.exitCode == 0 && !TextUtils.isEmpty(topAppsResponse)) {
            notifyProgress(7);
            List<String> topApps = parseTopPackages(topAppsResponse);
            // When top apps are disabled an empty string is stored instead of the list, which
            // clears any earlier value.
            PreferenceManager.getDefaultSharedPreferences(this.mContext).edit().putString("top", !SettingsPrefs.isTopAppsDisabled(this.mContext, filterHidden) ? TextUtils.join(",", topApps) : "").apply();
            notifyProgress(8);
        }
        catParams.put("do", "new");
        this.exitCode = 0;
        String newAppsResponse = getContent(getUrl(), catParams);
        // Only null is rejected here, so an empty body still reaches parseAppList, which returns
        // an empty list and stores an empty string.
        if (this.exitCode == 0 && newAppsResponse != null) {
            notifyProgress(11);
            List<String> newApps = parseAppList(newAppsResponse);
            PreferenceManager.getDefaultSharedPreferences(this.mContext).edit().putString("new", !SettingsPrefs.isNewAppsDisabled(this.mContext, filterHidden) ? TextUtils.join(",", newApps) : "").apply();
            notifyProgress(12);
        }
        // Runs whatever the outcome of the steps above, so the sync time is recorded and the
        // listener receives a result even after failures.
        SyncUtils.setLastAppSync(this.mContext);
        if (this.mListener != null)
            this.mListener.onResult(new Object());
    }

    @Override
    protected void setLoading(boolean loading) {
        AppCatalogSyncTask.loading = loading;
    }
}
