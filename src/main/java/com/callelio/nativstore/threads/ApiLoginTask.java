package com.callelio.nativstore.threads;

import android.util.Log;

import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.error.ServerException;
import com.callelio.nativstore.http.ApiSession;
import com.callelio.nativstore.http.HttpUrlClient;
import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.util.GeneralUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs in to the Play API: posts the account to PLAY_URL/auth, whose answer hands a token
 * ("Auth=..."), and gives the service a new ApiSession with it. Runs on the caller's thread.
 */
public class ApiLoginTask {
    private static final String TAG = "ApiLoginTask";
    private static volatile boolean loading;

    private final StoreService service;
    private final LoginResult result;

    public ApiLoginTask(StoreService service, LoginResult result) {
        this.service = service;
        this.result = result;
    }

    public static boolean isLoading() {
        return loading;
    }

    /** The stored sign-in error code ("api_code") as text for the log. */
    public static String describeError(String code) {
        if ("1".equals(code)) {
            return "network";
        } else if ("2".equals(code)) {
            return "bad authentication";
        }
        return String.valueOf(code);
    }

    /** The stored sign-in stage ("api_stage") as text for the log. */
    public static String describeStage(String stage) {
        if ("1".equals(stage)) {
            return "token";
        }
        return String.valueOf(stage);
    }

    /**
     * email/password null: the account the settings hold. Fills result.loginStatus.status
     * (0 ok, 1 network, 2 sign in again, 3 other) and returns result.
     */
    public LoginResult loadApi(String email, String password) {
        loading = true;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Email", email != null ? email : String.valueOf(SettingsManager.getString("account")));
            if (password != null) {
                params.put("Passwd", password);
            }
            params.put("service", "androidmarket");
            byte[] response = new HttpUrlClient().postForm(ApiSession.getBaseUrl() + "auth", params,
                    new HashMap<String, String>());
            String token = ApiSession.parseResponse(new String(response, "UTF-8")).get("Auth");
            if (token == null) {
                result.loginStatus.status = 3;
            } else {
                service.apiSession = new ApiSession(token);
                result.loginStatus.status = 0;
            }
        } catch (ServerException e) {
            Log.e(TAG, "login refused: " + e.getCode());
            result.loginStatus.status = 2;
        } catch (IOException e) {
            Log.e(TAG, "login failed: " + e);
            result.loginStatus.status = GeneralUtils.isNetworkError(e) ? 1 : 3;
        } finally {
            loading = false;
        }
        // The outcome is the Play login state that the next requests read.
        SettingsManager.getPlayLoginSettings().loginStatus = result.loginStatus.status;
        return result;
    }
}
