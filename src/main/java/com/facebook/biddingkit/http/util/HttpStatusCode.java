package com.facebook.biddingkit.http.util;

import java.net.HttpURLConnection;

/**
 * The HTTP status of a bid response.
 */
public enum HttpStatusCode {
    SUCCESS,
    OTHER;

    /**
     * Only status 200 counts as SUCCESS; every other code, 201 and 204 included, is OTHER.
     */
    public static HttpStatusCode fromStatus(int status) {
        return status == HttpURLConnection.HTTP_OK ? SUCCESS : OTHER;
    }
}
