/*
 * Posts a star rating to the operations URL, then fills the given DetailedRecord from the JSON
 * reply and saves it along with the InstallRecord. parse runs the whole exchange on the task's
 * thread. When a listener is set, it posts the outcome to the activity's UI thread: the app and
 * its details on success, or an empty array when the reply is empty or not valid JSON.
 */
package com.callelio.nativstore.threads;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.model.record.DetailedRecord;
import com.callelio.nativstore.model.record.InstallRecord;
import com.callelio.nativstore.parser.AppDetailsParser;
import com.callelio.nativstore.util.GeneralUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a star rating for an app and stores the returned details
 */
public class RateAppRequest extends BaseRequestTask<Object[]> {

    private static final String TAG = "RateAppRequest";

    private Activity activity;

    private DetailedRecord ratingInfo;

    private InstallRecord app;

    /**
     * Static and public, so one rating request in progress marks every instance as loading through
     * isLoading and setLoading.
     */
    public static boolean loading;

    private int stars;

    public RateAppRequest(Activity activity, StoreDatabase db, DetailedRecord ratingInfo, InstallRecord app, int stars) {
        super(activity, db);
        this.activity = activity;
        this.ratingInfo = ratingInfo;
        this.app = app;
        this.stars = stars;
    }

    private void notifyFailure() {
        // An empty array is the failure signal; success sends two elements, the app and its
        // details.
        mListener.onResult(new Object[0]);
    }

    private void notifySuccess() {
        mListener.onResult(new Object[]{app, ratingInfo});
    }

    /**
     * The request carries do=rate, the app's package name and the star count as text, e.g. stars 4
     * becomes "4".
     */
    @Override
    protected HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("do", "rate");
        params.put("pkgName", app.packageName);
        params.put("stars", String.valueOf(stars));
        return params;
    }

    @Override
    protected String getUrl() {
        new SettingsManager(mDatabase);
        return GeneralUtils.getOperationsUrl(SettingsManager.getDeviceSettings().baseUrl, SettingsManager.isUmodeEnabled());
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    protected void setLoading(boolean mLoading) {
        loading = mLoading;
    }

    @Override
    protected void parse(String data) {

        String content = getContent(getUrl(), getParams());

        boolean success = false;

        // A null or empty reply skips parsing and the database, so the listener hears failure.
        if (!TextUtils.isEmpty(content)) {

            Log.d(TAG, "content: " + content);

            try {

                JSONObject rating = new JSONObject(content);

                AppDetailsParser parser = new AppDetailsParser(rating, new SettingsManager(mDatabase));

                // The answer's status is the store's own; the record keeps the one its Play details
                // gave it, which decides whether its details (creator, short description) are read.
                int status = ratingInfo.status;
                parser.fillAppInfo(ratingInfo);
                ratingInfo.status = status;

                // The new average and count are taken from the freshly filled details before the
                // app is saved.
                app.stars = ratingInfo.stars;
                app.ratingCount = ratingInfo.ratingCount;

                // Both records are written only after the reply has parsed; a JSONException before
                // this point leaves the database untouched.
                mDatabase.updateApp(app);
                mDatabase.updateAppInfo(ratingInfo);

                success = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (mListener != null) {
            if (success) {
                // The listener is called through the activity so that it runs on the UI thread,
                // not on this task's thread.
                activity.runOnUiThread(this::notifySuccess);
            } else {
                activity.runOnUiThread(this::notifyFailure);
            }
        }

    }

    @Override
    public void run() {

        Log.d(TAG, "isUi: " + (Looper.myLooper() == Looper.getMainLooper()));

        parse(null);
    }
}
