/*
 * Reads the nested tapjoy.bid_url string out of the configuration JSON once, in the constructor.
 */
package com.facebook.biddingkit.tapjoy;

import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONObject;

/**
 * Tapjoy's part of the configuration: {"tapjoy": {"bid_url": "..."}}.
 */
public class TapjoyConfig {
    private static final String TAG = "TapjoyConfig";

    /**
     * Keeps this initial value when the lookup fails, because the catch below only logs.
     */
    private String mBidUrl = "";

    public TapjoyConfig(String configuration) {
        try {
            mBidUrl = new JSONObject(configuration).getJSONObject("tapjoy").getString("bid_url");
        } catch (Exception e) {
            BkLog.e(TAG, "No tapjoy bid_url in the configuration", e);
        }
    }

    public String getBidUrl() {
        return mBidUrl;
    }
}
