package com.facebook.biddingkit.gen;

/**
 * The auction type of a bid request, sent as OpenRTB's "at".
 */
public enum FBAdBidAuctionType {
    /**
     * getValue is sent as is: 1 for first price, 2 for second.
     */
    FIRST_PRICE(1),
    SECOND_PRICE(2);

    private final int mValue;

    FBAdBidAuctionType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
