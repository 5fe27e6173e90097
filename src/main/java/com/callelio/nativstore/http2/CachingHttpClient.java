/*
 * Wraps HttpClient.sendRequest, calling cleanupCache on the request body before the base request
 * runs and on the response body after it. cacheDir is static and is set from
 * GeneralUtils.getCacheFolder each time an instance is constructed, so every instance shares the
 * most recent value.
 */
package com.callelio.nativstore.http2;

import com.callelio.nativstore.util.GeneralUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Map;

public final class CachingHttpClient extends HttpClient
{

    private static File cacheDir;

    public CachingHttpClient()
    {
        cacheDir = GeneralUtils.getCacheFolder();
    }

    /**
     * For a non-null array, it only calls GeneralUtils.isDatabaseFlagSet and ignores the result;
     * the array contents are never read.
     */
    private static void cleanupCache(byte[] arr)
    {
        if(arr != null)
        {
            GeneralUtils.isDatabaseFlagSet();
        }
    }

    @Override
    protected final byte[] sendRequest(HttpURLConnection httpURLConnection, byte[] input,
                                 Map<String, String> stringStringMap)
    {
        cleanupCache(input);
        byte[] resp = super.sendRequest(httpURLConnection, input, stringStringMap);
        cleanupCache(resp);
        return resp;
    }
}
