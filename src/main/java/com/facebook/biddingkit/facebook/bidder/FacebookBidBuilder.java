package com.facebook.biddingkit.facebook.bidder;

import android.support.annotation.Nullable;

import com.facebook.biddingkit.bidders.OpenRtbBid;
import com.facebook.biddingkit.http.client.HttpResponse;

/**
 * Turns Facebook's bid response into a FacebookBid.
 */
class FacebookBidBuilder {
  private static final String TAG = "FacebookBidBuilder";

  /**
   * @return the bid of the response, or null when it brings none
   */
  @Nullable
  static FacebookBid get(@Nullable HttpResponse response, long requestTime) {
    // hasBody rules out a null or empty response before FacebookBid reads it.
    return OpenRtbBid.hasBody(response, requestTime, TAG) ? new FacebookBid(response) : null;
  }
}
