/*
 * Receives the result of a bid requested outside an auction: either a FacebookBid or a failure
 * message.
 */
package com.facebook.biddingkit.bidders;

import com.facebook.biddingkit.facebook.bidder.FacebookBid;

/**
 * Gets the outcome of {@link BidderWithNotifier#retrieveBidWithNotificationCompleted}.
 */
public interface BidResponseCallback {

    void handleBidResponse(FacebookBid bid);

    void handleBidResponseFailure(String message);
}
