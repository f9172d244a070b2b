package com.facebook.biddingkit.bidders;

/**
 * A bidder that an app asks for a bid outside an auction.
 */
public interface BidderWithNotifier extends Bidder {

    /**
     * Answers through the callback rather than a return value.
     */
    void retrieveBidWithNotificationCompleted(BidResponseCallback bidResponseCallback);
}
