/*
 * Sends GET, raw POST and form POST requests over HttpURLConnection and returns each response body
 * as bytes. get, post and postForm build the connection and pass it to execute, which sets
 * timeouts and headers, writes any body and reads the reply, unzipping gzip itself. It then turns
 * known error phrases and statuses into client, server or storage exceptions. post fills in a
 * protobuf content type when the caller gave none, and postForm encodes its fields and goes
 * through post.
 */
package com.callelio.nativstore.http;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.callelio.nativstore.IoUtils;
import com.callelio.nativstore.error.ClientException;
import com.callelio.nativstore.error.ServerException;
import com.callelio.nativstore.error.StorageException;
import com.callelio.nativstore.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import java.net.HttpURLConnection;

/**
 * An implementation of HttpClient based on {@link HttpURLConnection} (https, or http for the
 * local Play stand-in).
 */
public final class HttpUrlClient extends HttpClient {
    static {
        // Turns off connection reuse before Froyo, for the whole process, once when the class
        // loads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    private static String encode(String string) {
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should never happen since UTF-8 is always valid.
            return null;
        }
    }

    private static String buildUrl(String url, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (String key : params.keySet()) {
            builder.appendQueryParameter(key, params.get(key));
        }
        return builder.build().toString();
    }

    private static byte[] readResponse(InputStream inputStream, boolean gzipped) throws IOException {
        // getErrorStream can return null, so a missing body is read as an empty array.
        if (inputStream == null) {
            return new byte[0];
        }
        InputStream capturedInputStream = gzipped ? new GZIPInputStream(inputStream) : inputStream;
        InputStream in = new BufferedInputStream(capturedInputStream);
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int n = 0;
        while ((n = in.read(buffer)) != -1) {
            bos.write(buffer, 0, n);
        }
        byte[] result = bos.toByteArray();
        // Closing the buffered stream also closes the wrapped gzip and connection streams.
        IoUtils.closeQuietly(in);
        IoUtils.closeQuietly(bos);
        return result;
    }

    private byte[] execute(HttpURLConnection conn, byte[] body, Map<String, String> headers) throws IOException {
        // Both connecting and reading wait up to 30 seconds.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        // Setting Accept-Encoding by hand turns off HttpURLConnection's transparent decompression,
        // which is why readResponse unzips when the reply says gzip.
        conn.setRequestProperty("Accept-Encoding", "gzip");
        for (String headerKey : headers.keySet()) {
            conn.addRequestProperty(headerKey, headers.get(headerKey));
        }
        boolean gzipped = false;
        if (body == null) {
            body = new byte[0];
        }
        // Sent even for empty bodies, as 0.
        conn.addRequestProperty("Content-Length", Integer.toString(body.length));
        // Output is enabled only for a non-empty body, since enabling it would turn a GET into a
        // POST.
        if (body.length > 0) {
            conn.setDoOutput(true);
            OutputStream bodyIs = conn.getOutputStream();
            bodyIs.write(body);
            bodyIs.close();
        } else {
            conn.setDoOutput(false);
        }
        conn.connect();
        int responseCode = conn.getResponseCode();
        Log.d(getClass().getSimpleName(), "responseCode: " + responseCode);
        // Used for both the normal and the error body, since either may be compressed.
        gzipped = conn.getContentEncoding() != null && conn.getContentEncoding().contains("gzip");
        byte[] content;
        IOException failure = null;
        // getInputStream throws for error statuses. The error body is then read instead. Below 400
        // the original exception is rethrown. For 400 and above, execution continues so the body
        // and status can be mapped below, and a status mapped to none of them rethrows it.
        try {
            content = readResponse(conn.getInputStream(), gzipped);
            if (content != null && content.length > 0) {
                Log.d(getClass().getSimpleName(), "content length=" + content.length);
            }
        } catch (IOException e) {
            // On failure the error body is used as the response content.
            content = readResponse(conn.getErrorStream(), gzipped);
            failure = e;
            Log.e(getClass().getSimpleName(), "IOException , code=" + responseCode + ", msg=" + e.getMessage());
            if (content != null && content.length > 0) {
                Log.e(getClass().getSimpleName(), "errorContent=" + new String(content));
            }
            if (responseCode < 400) {
                throw e;
            }
        } finally {
            conn.disconnect();
        }

        // Body phrases are checked before the status code, so a match wins over any status; for
        // example a 200 reply containing "Item not found" throws ClientException 102. Each branch
        // pairs an escaped phrase with an English one.
        if (content != null && content.length > 0) {
            String value = new String(content);
            if (value.contains("BadAuthentication")) {
                throw new ServerException("BadAuthentication" + responseCode, 100);
            } else if (value.contains("\u05d4\u05e4\u05e8\u05d9\u05d8 \u05dc\u05d0 \u05e0\u05de\u05e6\u05d0") || value.contains("Item not found")) {
                throw new ClientException("", 102);
            } else if (value.contains("\u05d4\u05de\u05db\u05e9\u05d9\u05e8 \u05e9\u05dc\u05da \u05dc\u05d0 \u05ea\u05d5\u05d0\u05dd \u05dc\u05e4\u05e8\u05d9\u05d8 \u05d6\u05d4") || value.contains("Your device is not compatible with this item")) {
                throw new ClientException("", 103);
            } else if (value.contains("\u05dc\u05d0 \u05e0\u05d9\u05ea\u05df \u05dc\u05d4\u05ea\u05e7\u05d9\u05df. \u05e0\u05e1\u05d4 \u05e9\u05d5\u05d1 \u05de\u05d0\u05d5\u05d7\u05e8 \u05d9\u05d5\u05ea\u05e8") || value.contains("Can't install. Please try again later")) {
                throw new ClientException("", 104);
            } else if (value.contains("\u05d0\u05d9\u05e0\u05df \u05e0\u05ea\u05de\u05db\u05d5\u05ea \u05d1\u05de\u05d3\u05d9\u05e0\u05d4 \u05e9\u05dc\u05da") || value.contains("not supported in your country")) {
                throw new ClientException("", 106);
            } else if (value.contains("\u05dc\u05d0 \u05e0\u05d9\u05ea\u05df \u05dc\u05de\u05e6\u05d5\u05d0 \u05d0\u05ea \u05d4\u05e4\u05e8\u05d9\u05d8 \u05e9\u05e0\u05d9\u05e1\u05d9\u05ea \u05dc\u05e8\u05db\u05d5\u05e9") || value.contains("The item you were attempting to purchase could not be found")) {
                throw new ClientException("", 105);
            }
        }

        // For 401 and 403 the body is parsed by ApiSession.parseResponse; an Error of NeedsBrowser
        // logs the returned Url and throws code 101, anything else throws the status itself.
        if (responseCode == 401 || responseCode == 403) {
            Map<String, String> errorResponse = ApiSession.parseResponse(new String(content));
            if (errorResponse.containsKey("Error") && errorResponse.get("Error").equals("NeedsBrowser")) {
                String twoFactorUrl = errorResponse.get("Url");
                Log.e(getClass().getSimpleName(), "twoFactorUrl/" + twoFactorUrl);
                Logger.log(getClass().getSimpleName(), "twoFactorUrl/" + twoFactorUrl);
                throw new ServerException("", 101);
            } else {
                throw new ServerException("AUTH_ERROR", responseCode);
            }
        }
        // Status 500 and above throws ClientException and 404 throws StorageException, both
        // carrying the status code.
        if (responseCode >= 500) {
            throw new ClientException("APP_NOT_FREE", responseCode);
        }
        if (responseCode == 404) {
            throw new StorageException("APP_NOT_FOUND", responseCode);
        }
        // Other statuses of 400 and above that matched nothing rethrow the original IOException; a
        // successful read returns the body.
        if (failure != null) {
            throw failure;
        }
        return content;
    }

    @Override
    public final byte[] get(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        // Parameters go into the query string and no body is sent.
        HttpURLConnection conn = (HttpURLConnection) new URL(buildUrl(url, params))
                .openConnection();
        return execute(conn, null, headers);
    }

    @Override
    public final byte[] post(String url, byte[] body, Map<String, String> headers) throws IOException {
        // The caller's header map is changed in place, so it must be mutable.
        if (!headers.containsKey("Content-Type")) {
            headers.put("Content-Type", "application/x-protobuf");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url)
                .openConnection();
        // Set before execute, which enables output only for non-empty bodies.
        conn.setRequestMethod("POST");
        return execute(conn, body, headers);

    }

    @Override
    public final byte[] postForm(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        // Overwrites any Content-Type the caller set, in the caller's own map.
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        List<String> tuples = new ArrayList<String>();
        // URLEncoder turns spaces into plus signs; for example a="1" and b="x y" give "a=1&b=x+y".
        for (String key : params.keySet()) {
            tuples.add(encode(key) + "=" + encode(params.get(key)));
        }
        return post(url, TextUtils.join("&", tuples).getBytes(), headers);
    }
}
