/*
 * Sends blocking HTTP requests over HttpURLConnection, one connection per call. get appends
 * URL-encoded query parameters and post writes a body with a content type. Both go through
 * request, which applies the set timeout to connect and read, picks the error stream for statuses
 * of 400 and up, and reads the whole body as UTF-8. Any IOException is logged and turned into a
 * null response, and the connection is disconnected in every case.
 */
package com.facebook.biddingkit.http.client;

import android.support.annotation.Nullable;

import com.facebook.biddingkit.logging.BkLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A blocking HTTP client over {@link HttpURLConnection}.
 */
public class AndroidHttpClient {
    private static final String TAG = "AndroidHttpClient";
    private static final String UTF_8 = "UTF-8";

    /**
     * Stays 0 until setConnectionTimeout is called, and HttpURLConnection treats 0 as no timeout.
     */
    private int mConnectionTimeout;

    /**
     * @param timeoutMs the connect and the read timeout
     */
    public void setConnectionTimeout(int timeoutMs) {
        mConnectionTimeout = timeoutMs;
    }

    /**
     * @return the response, or null when none could be had
     */
    @Nullable
    public HttpResponse post(String url, String contentType, byte[] body) {
        return request("POST", url, contentType, body);
    }

    /**
     * @param params added to the URL's query; null for none
     * @return the response, or null when none could be had
     */
    @Nullable
    public HttpResponse get(String url, @Nullable Map<String, String> params) {
        if (params != null) {
            StringBuilder query = new StringBuilder(url);
            // A URL that already has a query gets '&', and all later parameters do too. For
            // example, "/bid?a=1" with b = "x y" becomes "/bid?a=1&b=x+y".
            char separator = url.contains("?") ? '&' : '?';
            try {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    query.append(separator).append(URLEncoder.encode(param.getKey(), UTF_8))
                            .append('=').append(URLEncoder.encode(param.getValue(), UTF_8));
                    separator = '&';
                }
            } catch (IOException e) {
                BkLog.e(TAG, "Failed to encode the query of " + url, e);
                return null;
            }
            url = query.toString();
        }
        return request("GET", url, null, null);
    }

    @Nullable
    private HttpResponse request(String method, String url, @Nullable String contentType,
                                 @Nullable byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(mConnectionTimeout);
            connection.setReadTimeout(mConnectionTimeout);
            connection.setRequestMethod(method);
            // A body is written only when one is given, so GET requests send none.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            // A status of 400 or more makes getInputStream throw, so the error stream is read
            // instead. It can be null, which read turns into "".
            InputStream in = status >= HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse(status, read(in));
        } catch (IOException e) {
            BkLog.e(TAG, method + " " + url + " failed", e);
            return null;
        } finally {
            // Runs on success and on failure alike, so no connection is left open.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(@Nullable InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096 bytes at a time until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString(UTF_8);
    }
}
