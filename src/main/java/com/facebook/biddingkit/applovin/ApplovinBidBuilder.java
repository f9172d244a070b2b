package com.facebook.biddingkit.applovin;

import android.support.annotation.Nullable;

import com.facebook.biddingkit.bidders.OpenRtbBid;
import com.facebook.biddingkit.http.client.HttpResponse;

/**
 * Turns AppLovin's bid response into an ApplovinBid.
 */
class ApplovinBidBuilder {
  private static final String TAG = "ApplovinBidBuilder";

  /**
   * @return the bid of the response, or null when it brings none
   */
  @Nullable
  static ApplovinBid get(@Nullable HttpResponse response, long startTime) {
    // hasBody rules out a null or empty response before getBodyAsString is read.
    return OpenRtbBid.hasBody(response, startTime, TAG)
        ? new ApplovinBid(response.getBodyAsString()) : null;
  }
}
