package com.callelio.nativstore.http;

import com.callelio.nativstore.billing.DetailsResponse;
import com.callelio.nativstore.billing.ResponseEnvelope;
import com.callelio.nativstore.database.SettingsManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A signed-in session with the Play API (fdfe): its auth token, its HTTP client and the base URL
 * it talks to. The base URL is the setting "play_url" (props table), e.g.
 * "http://127.0.0.1:PORT/" for the local Play stand-in.
 */
public class ApiSession {
    /** The setting that points the session (and its sign-in) at the Play server. */
    public static final String PLAY_URL_KEY = "play_url";

    public final HttpClient client;
    public final String baseUrl;
    private final String authToken;

    public enum PatchFormat {
        GDIFF, GZIPPED_GDIFF, GZIPPED_BSDIFF
    }

    public ApiSession(String authToken) {
        this.authToken = authToken;
        this.baseUrl = getBaseUrl();
        this.client = new HttpUrlClient();
    }

    public static String getBaseUrl() {
        return SettingsManager.getString(PLAY_URL_KEY);
    }

    /**
     * Parses a key=value body, one pair a line (the sign-in answer and auth error bodies).
     */
    public static Map<String, String> parseResponse(String response) {
        Map<String, String> keyValueMap = new HashMap<String, String>();
        for (String line : response.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                keyValueMap.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return keyValueMap;
    }

    public Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "GoogleLogin auth=" + authToken);
        headers.put("Accept-Language", "en-US");
        return headers;
    }

    /**
     * fdfe/details?doc=PACKAGE: the Play document of one app.
     */
    public DetailsResponse getDetails(String packageName) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("doc", packageName);
        byte[] response = client.get(baseUrl + "fdfe/details", params, getDefaultHeaders());
        return ResponseEnvelope.parseFrom(response).getPayload().getDetailsResponse();
    }
}
