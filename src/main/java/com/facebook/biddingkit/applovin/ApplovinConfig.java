/*
 * Reads the applovin bid_url from the configuration JSON once, in the constructor. If the JSON
 * fails to parse or lacks that key, it logs the error and the URL stays empty.
 */
package com.facebook.biddingkit.applovin;

import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONObject;

/**
 * AppLovin's part of the configuration: {"applovin": {"bid_url": "..."}}.
 */
public class ApplovinConfig {
  private static final String TAG = "ApplovinConfig";

  private String mBidUrl = "";

  public ApplovinConfig(String configuration) {
    try {
      mBidUrl = new JSONObject(configuration).getJSONObject("applovin").getString("bid_url");
    } catch (Exception e) {
      BkLog.e(TAG, "No applovin bid_url in the configuration", e);
    }
  }

  public String getBidUrl() {
    return mBidUrl;
  }
}
