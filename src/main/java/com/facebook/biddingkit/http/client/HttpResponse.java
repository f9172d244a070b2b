package com.facebook.biddingkit.http.client;

/**
 * The status and body of an HTTP response.
 */
public class HttpResponse {
    private final int mStatus;
    private final String mBody;

    /**
     * Both values are kept exactly as given, so a null body is returned as null by
     * getBodyAsString.
     */
    public HttpResponse(int status, String body) {
        mStatus = status;
        mBody = body;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getBodyAsString() {
        return mBody;
    }
}
