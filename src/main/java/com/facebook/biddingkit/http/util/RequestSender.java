/*
 * Sends one-off HTTP requests with a caller-given connection timeout: each call gets a client from
 * NetworkUtilities, sets the timeout on it, and returns that client's response.
 */
package com.facebook.biddingkit.http.util;

import com.facebook.biddingkit.http.client.AndroidHttpClient;
import com.facebook.biddingkit.http.client.HttpResponse;

import java.nio.charset.Charset;

public class RequestSender {

    public static HttpResponse post(String biddingEndpoint, int timeoutMS, String payload) {
        AndroidHttpClient httpClient = NetworkUtilities.createHttpsClient();
        httpClient.setConnectionTimeout(timeoutMS);
        // Encodes the payload as UTF-8 bytes sent as JSON; a null payload throws before the post
        // is made.
        return httpClient.post(biddingEndpoint, "application/json", payload.getBytes(Charset.forName("UTF-8")));
    }

    public static HttpResponse get(String endpoint, int timeoutMS) {
        AndroidHttpClient httpClient = NetworkUtilities.createHttpsClient();
        httpClient.setConnectionTimeout(timeoutMS);
        return httpClient.get(endpoint, null);
    }
}
