package com.facebook.biddingkit.bidders;

/**
 * A bidder of an auction.
 */
public interface Bidder {

    /**
     * Notifiers compare waterfall entry names against this name.
     */
    String getBidderName();
}
