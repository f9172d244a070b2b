package com.facebook.biddingkit.auction;

import com.facebook.biddingkit.waterfall.Waterfall;

/**
 * Gets the waterfall with the auction's bids inserted.
 */
public interface AuctionListener {

  /**
   * Called with the waterfall once the auction's bids are in it.
   */
  void onAuctionCompleted(Waterfall waterfall);
}
