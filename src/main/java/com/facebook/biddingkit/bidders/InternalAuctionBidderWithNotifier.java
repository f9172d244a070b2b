package com.facebook.biddingkit.bidders;

import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import org.json.JSONObject;

/**
 * A bidder that the auction asks for a bid and then tells of the auction's outcome.
 */
public interface InternalAuctionBidderWithNotifier extends Bidder {

    /**
     * Blocks until the bid arrives; null when there is none.
     */
    Bid requestBid(String auctionId);

    /**
     * Builds the bid request body for this auction.
     */
    JSONObject getPayload(String auctionId);

    /**
     * Called after the auction, with the waterfall holding its bids.
     */
    void notifyBidderWinner(String testSegment, Waterfall waterfall, String auctionId);

    /**
     * Called with the entry whose ad was shown.
     */
    void notifyDisplayWinner(String testSegment, WaterfallEntry winnerEntry, String auctionId);
}
