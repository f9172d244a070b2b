package com.facebook.biddingkit.waterfall;

/**
 * One entry of a {@link Waterfall}: a plain network of the app, or a bid.
 */
public interface WaterfallEntry {

    String getEntryName();

    /**
     * In cents; for example, a bid of price=2.5 reads as 250.0.
     */
    double getCPMCents();
}
