package com.facebook.biddingkit.auction;

import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONObject;

/**
 * The auction's part of the configuration: {"auction": {"timeout_ms": N}}.
 */
public class AuctionConfig {
  private static final String TAG = "AuctionConfig";
  /**
   * Used when the configuration lacks auction.timeout_ms or fails to parse.
   */
  private static final long DEFAULT_TIMEOUT_MS = 5000;

  private long mTimeoutMs = DEFAULT_TIMEOUT_MS;

  public AuctionConfig(String configuration) {
    try {
      // getLong throws on a missing or non-numeric value, which leaves the default in place.
      mTimeoutMs = new JSONObject(configuration).getJSONObject("auction").getLong("timeout_ms");
    } catch (Exception e) {
      BkLog.e(TAG, "No auction timeout_ms in the configuration, " + mTimeoutMs + "ms it is", e);
    }
  }

  /**
   * @return how long an auction waits for all its bids, in ms
   */
  public long getTimeoutMs() {
    return mTimeoutMs;
  }
}
