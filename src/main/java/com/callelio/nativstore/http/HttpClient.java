package com.callelio.nativstore.http;

import java.io.IOException;
import java.util.Map;

/**
 * The transport of the Play API session: GET, POST of a body, and POST of a form, each with the
 * session's headers. HttpUrlClient is the implementation.
 */
public abstract class HttpClient {

    public abstract byte[] get(String url, Map<String, String> params, Map<String, String> headers) throws IOException;

    public abstract byte[] post(String url, byte[] body, Map<String, String> headers) throws IOException;

    public abstract byte[] postForm(String url, Map<String, String> params, Map<String, String> headers) throws IOException;
}
