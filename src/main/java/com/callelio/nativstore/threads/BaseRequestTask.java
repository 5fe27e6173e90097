package com.callelio.nativstore.threads;

import android.content.Context;
import android.text.TextUtils;

import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.http2.CachingHttpClient;
import com.callelio.nativstore.http2.HttpClient;
import com.callelio.nativstore.http2.RequestTypes.Scheme;
import com.callelio.nativstore.scroll.TaskCallback;
import com.callelio.nativstore.util.GeneralUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for tasks that load JSON content from a URL and parse it.
 */
public abstract class BaseRequestTask<E> implements Runnable {

    private static final String TAG = "BaseRequestTask";

    /**
     * Callback object
     */
    protected TaskCallback<int[],E> mListener;

    /**
     * Application context, reference used for retrieving parameters
     */
    protected Context mContext;

    /**
     * Database instance
     */
    protected StoreDatabase mDatabase;

    /**
     * Supported exit codes
     */
    public static final int SUCCESS = 0;

    public static final int ERROR_DEVICE_NOT_REGISTERED = 1;

    public static final int ERROR_EMPTY_RESPONSE = 2;

    public static final int ERROR_PARSE_RESPONSE = 3;

    public static final int ERROR_NO_NETWORK = 4;

    public static final int ERROR_NETWORK = 5;

    public static final int ERROR_APP_NOT_FOUND = 6;

    /**
     * Return code from this task
     */
    protected int exitCode;

    /**
     * Default constructor
     */
    protected BaseRequestTask(Context context, StoreDatabase database) {
        mContext = context;
        mDatabase = database;
    }

    /**
     * Generates the URL address pointing to the final service.
     */
    protected abstract String getUrl();

    /**
     * Generates the list of request parameters
     */
    protected abstract HashMap<String, String> getParams();

    /**
     * Parses the specified response content.
     *
     * @param rawData
     */
    protected abstract void parse(String rawData);

    protected abstract void setLoading(boolean isLoading);

    public abstract boolean isLoading();

    /**
     * Sets a listener to be notified upon completion of the task
     *
     * @param listener
     *            The listener to be notified
     */
    public void setListener(TaskCallback<int[],E> listener) {
        mListener = listener;
    }

    /**
     * Returns the content read from the specified url, or <code>null</code> on failure.
     */
    protected String getContent(String urlString, HashMap<String, String> params) {
        return getContent(urlString, params, false);
    }

    protected String getContent(String urlString, HashMap<String, String> params, boolean isFormMethod) {
        HttpClient httpRequest;
        byte[] data;
        String rawData;
        int scheme;

        scheme = Scheme.SECURE;
        if (urlString.startsWith("http://"))
            scheme = Scheme.PLAIN;


        // Creates a network request with the specified handler and parameters
        try {

            if (GeneralUtils.isDatabaseFlagSet()) {
                httpRequest = new CachingHttpClient();
            } else {
                httpRequest = new HttpClient();
            }

            // Request data
            if (isFormMethod) {
                data = httpRequest.postForm(urlString, params, GeneralUtils.getRequestParams(mContext), scheme);
            } else {
                data = httpRequest.get(urlString, params, GeneralUtils.getRequestParams(mContext), scheme);
            }



            if (data == null || data.length <= 0) {
                exitCode = ERROR_EMPTY_RESPONSE;
                return null;
            }

            // Parse the data
            rawData = parseContent(data);
            return rawData;
        } catch (IOException e) {
            e.printStackTrace();

            // If the request fails with an SSL error, retry it once with the same scheme; a secure
            // request is never resent over plain HTTP
            if (e instanceof SSLException) {

                try {

                    if (GeneralUtils.isDatabaseFlagSet()) {
                        httpRequest = new CachingHttpClient();
                    } else {
                        httpRequest = new HttpClient();
                    }

                    // Request data
                    if (isFormMethod) {
                        data = httpRequest.postForm(urlString, params, GeneralUtils.getRequestParams(mContext), scheme);
                    } else {
                        data = httpRequest.get(urlString, params, GeneralUtils.getRequestParams(mContext), scheme);
                    }

                    if (data == null || data.length <= 0) {
                        exitCode = ERROR_EMPTY_RESPONSE;
                        return null;
                    }

                    // Parse the data
                    rawData = parseContent(data);
                    return rawData;
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                    if (GeneralUtils.isNetworkError(e)) {
                        exitCode = ERROR_NO_NETWORK;
                    } else {
                        exitCode = ERROR_NETWORK;
                    }
                    return null;
                }

            }

            if (GeneralUtils.isNetworkError(e)) {
                exitCode = ERROR_NO_NETWORK;

            } else {
                exitCode = ERROR_NETWORK;
            }
        }

        return null;
    }

    /**
     * Method that enables easy parsing of the response to retrieve possible error messages or any other checks.
     *
     * @param data

     * @return {@link String} JSON content, or <code>null</code> if the response holds no JSON
     * or is an error object.
     */
    String parseContent(byte[] data) {
        String content = new String(data);

        // Skip any leading text before the first JSON bracket.
        if (!content.startsWith("{") && !content.startsWith("[")) {
            if (!content.contains("{") && !content.contains("[")) {
                return null;
            }
            int startIndexLeftBracket = content.indexOf("{");
            int startIndexRightBracket = content.indexOf("[");
            int startIndex = 0;
            if (startIndexLeftBracket > 0) {
                if (startIndexRightBracket > 0) {
                    startIndex = Math.min(startIndexLeftBracket, startIndexRightBracket);
                } else {
                    startIndex = startIndexLeftBracket;
                }
            } else if (startIndexRightBracket > 0) {
                startIndex = startIndexRightBracket;
            }
            if (startIndex > 0) {
                content = content.substring(startIndex);
            }
        }
        try {
            int errorId = parseError(content);

            if (errorId == 2) {
                exitCode = ERROR_DEVICE_NOT_REGISTERED;
            } else if (errorId == 27) {
                exitCode = ERROR_APP_NOT_FOUND;
            }

            return  null;


        } catch (JSONException e) {
            return content;
        }

    }

    private int parseError(String data) throws JSONException{
        JSONObject jupdate = new JSONObject(data);

        return jupdate.getInt("errorID");

    }

    @Override
    public void run() {
        setLoading(true);

        // Retrieve the required data
        try {

            String content = getContent(getUrl(), getParams());

            if (exitCode != SUCCESS || TextUtils.isEmpty(content)) {

                if (exitCode == SUCCESS)
                    exitCode = ERROR_EMPTY_RESPONSE;
                return;
            }



            // Parse the content
            parse(content);

        } finally {
            setLoading(false);
        }

    }

}
