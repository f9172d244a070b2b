package com.facebook.biddingkit.facebook.bidder;

import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONObject;

/**
 * Facebook's part of the configuration: {"facebook": {"bid_url": "...", "notify_url": "..."}}.
 */
public class FacebookConfig {
  private static final String TAG = "FacebookConfig";

  /**
   * Both stay "" when there is no facebook object; optString also gives "" for a missing key.
   */
  private String mBidUrl = "";
  private String mNotifyUrl = "";

  public FacebookConfig(String configuration) {
    try {
      // getJSONObject throws when the facebook object is missing; this is logged, not thrown.
      JSONObject facebook = new JSONObject(configuration).getJSONObject("facebook");
      mBidUrl = facebook.optString("bid_url");
      mNotifyUrl = facebook.optString("notify_url");
    } catch (Exception e) {
      BkLog.e(TAG, "No facebook part in the configuration", e);
    }
  }

  public String getBidUrl() {
    return mBidUrl;
  }

  /**
   * @return the URL notified of each auction and display, with macros such as ${AUCTION_ID}
   */
  public String getNotifyUrl() {
    return mNotifyUrl;
  }
}
