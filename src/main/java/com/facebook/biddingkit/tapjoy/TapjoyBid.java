/*
 * Wraps an OpenRtbBid built from the response body, adds the placement it was requested for, and
 * always gives TapjoyBidder.NAME as its bidder name.
 */
package com.facebook.biddingkit.tapjoy;

import com.facebook.biddingkit.bidders.OpenRtbBid;

/**
 * A bid of Tapjoy, for one placement.
 */
public class TapjoyBid extends OpenRtbBid {
    private final String mPlacementId;

    TapjoyBid(String body, String placementId) {
        super(body);
        mPlacementId = placementId;
    }

    @Override
    public String getBidderName() {
        return TapjoyBidder.NAME;
    }

    public String getPlacementId() {
        return mPlacementId;
    }
}
