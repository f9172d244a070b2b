package com.facebook.biddingkit.bidders;

import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

/**
 * Tells a bidder's server of the outcome of an auction and of the ad shown.
 */
public interface Notifier {

    /**
     * Called after the auction, with the whole waterfall.
     */
    void notifyBidderWinner(String testSegment, Waterfall waterfall);

    /**
     * Called after display, with the entry shown.
     */
    void notifyDisplayWinner(String testSegment, WaterfallEntry winnerEntry);
}
