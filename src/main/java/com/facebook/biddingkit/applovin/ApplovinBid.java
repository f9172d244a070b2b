/*
 * An OpenRtbBid parsed from a response body that reports AppLovinBidder.NAME as its bidder.
 */
package com.facebook.biddingkit.applovin;

import com.facebook.biddingkit.bidders.OpenRtbBid;

/**
 * A bid of AppLovin.
 */
public class ApplovinBid extends OpenRtbBid {

  ApplovinBid(String body) {
    super(body);
  }

  @Override
  public String getBidderName() {
    return AppLovinBidder.NAME;
  }
}
