package com.facebook.biddingkit.waterfall;

import com.facebook.biddingkit.gen.Bid;

/**
 * The app's waterfall, into which an auction puts its bids.
 */
public interface Waterfall {

    /**
     * Lets an auction insert bids into a copy and leave the app's own waterfall unchanged.
     */
    Waterfall createWaterfallCopy();

    void insert(Bid bid);

    Iterable<WaterfallEntry> entries();
}
