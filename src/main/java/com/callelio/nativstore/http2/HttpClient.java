/*
 * Sends HTTP GET and POST requests through HttpURLConnection and returns the response body as a
 * byte array. get and post open the connection, forcing plain http unless the scheme is
 * RequestTypes.Scheme.SECURE, and both finish in sendRequest, which subclasses can override to
 * wrap it. sendRequest writes the headers and body and reads a plain or gzipped response. When the
 * status is 400 or above, it returns the error body instead of throwing. The status of the latest
 * request is stored in the instance field responseCode.
 */
package com.callelio.nativstore.http2;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.callelio.nativstore.IoUtils;
import com.callelio.nativstore.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class HttpClient extends RequestTypes {

    /**
     * Returns null only if UTF-8 is unsupported, which cannot happen because every Java platform
     * must support UTF-8.
     */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static String buildUrl(String url, Map<String, String> queryMap) {
        final Uri.Builder builder = Uri.parse(url).buildUpon();
        for (String key : queryMap.keySet()) {
            final String value = queryMap.get(key);
            builder.appendQueryParameter(key, value);
        }
        return builder.build().toString();
    }

    /**
     * URLEncoder encodes a space as '+', so {name: "a b", n: "1"} becomes "name=a+b&n=1", joined
     * in the map's iteration order.
     */
    private static String encodeParams(Map<String, String> params) {
        final List<String> list = new ArrayList<String>();
        for (String key : params.keySet()) {
            final String encodedValue = urlEncode(params.get(key));
            final String item = urlEncode(key) + "=" + encodedValue;
            list.add(item);
        }
        return TextUtils.join("&", list);
    }

    /**
     * A null stream, which getErrorStream can return, gives an empty array. Data is copied in
     * 8192-byte chunks, so a 20000-byte body takes reads of 8192, 8192 and 3616 bytes.
     */
    private static byte[] readStream(InputStream is, boolean gzip) throws IOException {
        if (is == null) {
            return new byte[0];
        }
        if (gzip) {
            is = new GZIPInputStream(is);
        }
        is = new BufferedInputStream(is);
        final byte[] buffer = new byte[8192];
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int length;
        while ((length = is.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        final byte[] data = baos.toByteArray();
        IoUtils.closeQuietly(is);
        IoUtils.closeQuietly(baos);
        return data;
    }

    public final byte[] get(String url, Map<String, String> params, Map<String, String> headers, int scheme) throws IOException {
        HttpURLConnection connection;
        // For SECURE, the cast throws a ClassCastException if the URL does not open an https
        // connection.
        if(scheme == RequestTypes.Scheme.SECURE) {
            connection = (HttpsURLConnection) new URL(buildUrl(url, params)).openConnection();
        } else {
            final URL realUrl = new URL(buildUrl(url, params));
            URL u = new URL("http", realUrl.getHost(), realUrl.getPort(), realUrl.getFile());

            connection = (HttpURLConnection) u.openConnection();
        }
        return sendRequest(connection, null, headers);
    }

    public final byte[] post(String url, byte[] body, Map<String, String> headers, int scheme) throws IOException {
        // headers must be mutable, because a Content-Type is added here when the caller gave none;
        // postForm sets its own value before this check.
        if (!headers.containsKey("Content-Type")) {
            headers.put("Content-Type", "application/x-protobuf");
        }
        HttpURLConnection connection;
        if(scheme == RequestTypes.Scheme.SECURE) {
            connection = (HttpsURLConnection) new URL(url).openConnection();
        } else {
            final URL realUrl = new URL(url);
            URL u = new URL("http", realUrl.getHost(), realUrl.getPort(), realUrl.getFile());

            connection = (HttpURLConnection) u.openConnection();
        }
        // Only the method is set here; timeouts, headers and the body are applied in sendRequest.
        connection.setRequestMethod("POST");
        return sendRequest(connection, body, headers);
    }

    /**
     * Written by every sendRequest call, so it always holds the status of the latest request made
     * on this instance.
     */
    private int responseCode;

    protected byte[] sendRequest(final HttpURLConnection connection, byte[] body,
                                 Map<String, String> headers)
    {
        try {
            Logger.info(getClass().getSimpleName(), "Requesting " + connection.getURL().toString());
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestProperty("Accept-Encoding", "application/json");
            // Caller headers are added after the default Accept-Encoding, so a caller value for
            // that key is added alongside it rather than replacing it.
            for (String key : headers.keySet()) {
                final String value = headers.get(key);
                connection.addRequestProperty(key, value);
            }
            if (body == null) {
                body = new byte[0];
            }
            connection.addRequestProperty("Content-Length",
                    Integer.toString(body.length));
            // setDoOutput must be set before connecting. The body is written only when it is
            // non-empty, and its stream is closed before the response is read.
            if (body.length > 0) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            } else {
                connection.setDoOutput(false);
            }
            connection.connect();
            responseCode = connection.getResponseCode();
            final boolean gzipped = connection.getContentEncoding() != null
                    && connection.getContentEncoding().contains("gzip");
            InputStream inputStream = null;
            byte[] content;
            try {
                // getInputStream throws an IOException for error statuses, which moves control to
                // the error-stream branch below.
                inputStream = connection.getInputStream();
                content = readStream(inputStream, gzipped);
                Log.d(getClass().getSimpleName(), "content= " + new String(content));
            }
            catch (IOException e)
            {
                content = readStream(connection.getErrorStream(), gzipped);
                Log.e(getClass().getSimpleName(), "Econtent= " + new String(content));
                // At status 400 or above, the error body is returned like normal content. A
                // failure with a lower status is rethrown.
                if (responseCode >= 400)
                {
                    return content;
                }
                else
                {
                    throw e;
                }
            }
            finally
            {
                // Both streams are closed and the connection is dropped on every path, including
                // the early return of an error body.
                IoUtils.closeQuietly(inputStream);
                IoUtils.closeQuietly(connection.getErrorStream());
                connection.disconnect();
            }

            return content;
        } catch (Throwable t) {
            // Any failure, including a checked IOException, leaves through sneakyThrow unwrapped.
            // The throw keyword only satisfies the compiler, since sneakyThrow throws on its own.
            throw HttpClient.<RuntimeException>sneakyThrow(t);
        }
    }

    public final byte[] postForm(String url, Map<String, String> formParams,
                                 Map<String, String> headers, int scheme) throws IOException
    {
        // Always overwrites Content-Type, and post keeps that value. URL encoding leaves only
        // ASCII, so getBytes yields the same bytes under any default charset.
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        final String urlEncodedForm = encodeParams(formParams);

        return post(url, urlEncodedForm.getBytes(), headers, scheme);
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
