package com.facebook.biddingkit.gen;

/**
 * A bid of one bidder.
 */
public interface Bid {

    /**
     * The bidder's name, which is compared with entry names to tell winners.
     */
    String getBidderName();

    /**
     * @return the CPM in cents
     */
    double getPrice();

    /**
     * @return the ad markup that shows the bid's ad
     */
    String getPayload();
}
