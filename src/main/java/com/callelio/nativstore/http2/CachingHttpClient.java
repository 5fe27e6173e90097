package com.callelio.nativstore.http2;

import com.callelio.nativstore.util.GeneralUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Wraps HttpClient.sendRequest and runs the helper steps on the request body before the request
 * and on the response after it.
 */
public final class CachingHttpClient extends HttpClient
{

    private static File cacheDir;

    public CachingHttpClient()
    {
        cacheDir = GeneralUtils.getCacheFolder();
    }

    private static String urlEncode(String s)
    {
        // For example, path /a/b with query x=1 gives <millis>.request.a.b.x.1.txt.
        return System.currentTimeMillis() + ".request"+s
                .replace("&", ".")
                .replace("=", ".")
                .replace("/", ".")
                .replace(":", ".")
                +".txt";
    }

    private static void cleanupCache(byte[] arr)
    {
        // A null array, such as a GET's missing body, skips the flag check.
        if(arr != null)
        {
            GeneralUtils.isDatabaseFlagSet();
        }
    }

    @Override
    protected final byte[] sendRequest(HttpURLConnection httpURLConnection, byte[] input,
                                 Map<String, String> stringStringMap)
    {
        // If the URL has no query, getQuery returns null, so the text after the dot is "null".
        String req = httpURLConnection.getURL().getPath() +"."+httpURLConnection.getURL().getQuery();
        // The built file name is not used further
        urlEncode(req);
        cleanupCache(input);
        byte[] resp = super.sendRequest(httpURLConnection, input, stringStringMap);
        urlEncode(req);
        cleanupCache(resp);
        return resp;
    }
}
