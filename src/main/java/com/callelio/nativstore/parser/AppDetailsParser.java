package com.callelio.nativstore.parser;

import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.model.record.DetailedRecord;
import com.callelio.nativstore.model.record.RecordBase;
import com.callelio.nativstore.util.GeneralUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the store server's app-info object (operations2.php do=appInfo and do=rate) into a
 * DetailedRecord: appname, versionCode, versionName, downloads, starsCount, stars, subcat, icon,
 * rating (five star counts), myRate, screenshots, size, md5, description, whatsNew, uploadDate,
 * status. A field absent from the object keeps the record's value.
 */
public class AppDetailsParser {
    private final JSONObject json;
    private final SettingsManager settings;

    public AppDetailsParser(JSONObject json, SettingsManager settings) {
        this.json = json;
        this.settings = settings;
    }

    public void fillAppInfo(DetailedRecord app) {
        app.name = json.optString("appname", app.name);
        app.versionCode = json.optInt("versionCode", app.versionCode);
        app.versionName = json.optString("versionName", app.versionName);
        app.downloadCount = json.optLong("downloads", app.downloadCount);
        app.ratingCount = json.optInt("starsCount", app.ratingCount);
        app.stars = (float) json.optDouble("stars", app.stars);
        app.categoryId = json.optInt("subcat", app.categoryId);
        if (json.has("icon")) {
            // The icon root is a format whose %s takes the package name, as the apps table uses it.
            app.iconUrl = String.format(GeneralUtils.getUrlPrefix(SettingsManager.getDeviceSettings()),
                    app.packageName) + json.optString("icon");
        }
        JSONArray rating = json.optJSONArray("rating");
        if (rating != null) {
            app.stats = new RecordBase.Stats();
            for (int i = 0; i < rating.length() && i < 5; i++) {
                app.stats.ratings[i] = rating.optInt(i);
            }
            app.stats.myRate = json.optInt("myRate", 0);
        }
        JSONArray screenshots = json.optJSONArray("screenshots");
        if (screenshots != null) {
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < screenshots.length(); i++) {
                list.add(screenshots.optString(i));
            }
            app.screenshots = list;
        }
        app.size = json.optLong("size", app.size);
        app.md5 = json.optString("md5", app.md5);
        app.description = json.optString("description", app.description);
        app.whatsNew = json.optString("whatsNew", app.whatsNew);
        app.uploadDate = json.optString("uploadDate", app.uploadDate);
        app.status = json.optInt("status", app.status);
        app.descriptionFromPlay = json.optBoolean("descriptionFromPlay", app.descriptionFromPlay);
    }
}
