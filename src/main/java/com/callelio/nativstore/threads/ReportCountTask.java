/*
 * Reports a count event for one package to the operations endpoint and logs any non-empty reply.
 * run logs whether it is on the main thread, then calls parse.
 */
package com.callelio.nativstore.threads;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.util.GeneralUtils;

import java.util.HashMap;

public class ReportCountTask extends BaseRequestTask<String> {
	private static final String TAG = "ReportCountTask";
	private String pkgName;

    public ReportCountTask(Context context, StoreDatabase database, String pkgName) {
        super(context, database);
		this.pkgName = pkgName;
	}

	@Override
	protected HashMap<String, String> getParams() {
        // The request carries do=count and the package name given to the constructor.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("do", "count");
        params.put("pkgName", pkgName);
        return params;
    }

    @Override
    protected String getUrl() {
		SettingsManager settingsManager = new SettingsManager(mDatabase);
		return GeneralUtils.getOperationsUrl(settingsManager.getDeviceSettings().baseUrl, settingsManager.isUmodeEnabled());
    }

    @Override
    public boolean isLoading() {
        return false;
    }

	@Override
	protected void setLoading(boolean loading) {
		
	}

    @Override
	protected void parse(String content) {
        String result = getContent(getUrl(),  getParams());
		if (!TextUtils.isEmpty(result))
			Log.d(TAG, "content: " + result);
	}

	@Override
	public void run() {
		Log.d(TAG, "isUi: " + (Looper.myLooper() == Looper.getMainLooper()));
		parse(null);
	}
}
