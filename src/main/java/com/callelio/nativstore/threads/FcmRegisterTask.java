/*
 * Registers a push-messaging id with the operations endpoint by posting a JSON payload. It then
 * passes the response text, or null on failure, to an optional callback. run calls parse, which
 * builds the request parameters, adds fcmId and calls sendRequest. sendRequest records the failure
 * reason in the inherited exitCode.
 */
package com.callelio.nativstore.threads;

import android.content.Context;
import android.util.Log;

import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.http2.CachingHttpClient;
import com.callelio.nativstore.http2.HttpClient;
import com.callelio.nativstore.http2.RequestTypes;
import com.callelio.nativstore.scroll.TaskCallback;
import com.callelio.nativstore.util.GeneralUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class FcmRegisterTask extends BaseRequestTask<String> {

    private static final String TAG = "FcmRegisterTask";
    private String fcmId;
    private JSONObject payload;
    private TaskCallback<int[], String> listener;

    public FcmRegisterTask(Context context, StoreDatabase database, String fcmId, TaskCallback<int[], String> apiAction,
                           JSONObject payload) {
        super(context, database);
        this.fcmId = fcmId;
        this.listener = apiAction;
        this.payload = payload;
    }

    private String sendRequest(String urlAddress, Map<String, String> params) {
        int scheme = RequestTypes.Scheme.SECURE;
        if (urlAddress.startsWith("http://")) {
            scheme = RequestTypes.Scheme.PLAIN;
        }

        byte[] data = new byte[0];
        try {
            // The payload is sent as UTF-8 bytes. If encoding throws, an empty body is posted.
            data = this.payload.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            HttpClient client;

            // CachingHttpClient is used when the database flag is set. The retry below makes the
            // same choice.
            if (GeneralUtils.isDatabaseFlagSet())
                client = new CachingHttpClient();
            else
                client = new HttpClient();
            byte[] result = client.post(urlAddress, data, params, scheme);

            if (result != null && result.length > 0) {
                return parseContent(result);
            } else {
                exitCode = 2;
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (e instanceof SSLException) {
                int retryScheme = scheme;
                try {
                    HttpClient client;

                    if (GeneralUtils.isDatabaseFlagSet())
                        client = new CachingHttpClient();
                    else
                        client = new HttpClient();

                    byte[] result = client.post(urlAddress, data,
                            params, retryScheme);
                    if (result != null && result.length > 0) {
                        return parseContent(result);
                    } else {
                        exitCode = 2;
                        return null;
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    if (GeneralUtils.isNetworkError(e)) {
                        exitCode = 4;
                        return null;
                    }

                }
            } else if (GeneralUtils.isNetworkError(e)) {
                exitCode = 4;
                return null;
            }
        }
        exitCode = 5;
        return null;
    }


    @Override
    protected HashMap<String, String> getParams() {
        return null;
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
    protected void parse(String unused) {
        Log.d(TAG, "Parse");
        Map<String, String> params = GeneralUtils.getRequestParams(mContext);
        params.put("fcmId", this.fcmId);

        String content = sendRequest(getUrl(), params);

        if (this.listener != null)
            this.listener.onResult(content);
    }

    @Override
    public void run() {
        parse(null);
    }
}
