/*
 * Hands out a new AndroidHttpClient on every call, so each caller sets up its own client.
 */
package com.facebook.biddingkit.http.util;

import com.facebook.biddingkit.http.client.AndroidHttpClient;

public class NetworkUtilities {

    public static AndroidHttpClient createHttpsClient() {
        return new AndroidHttpClient();
    }
}
