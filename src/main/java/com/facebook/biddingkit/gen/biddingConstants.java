package com.facebook.biddingkit.gen;

import com.facebook.biddingkit.applovin.AppLovinBidder;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.tapjoy.TapjoyBidder;

public class biddingConstants {

    /**
     * @return whether the waterfall entry of this name comes from one of the library's bidders
     */
    public static boolean isBidder(String entryName) {
        // An exact, case-sensitive match against the three bidders' names.
        return FacebookBidder.NAME.equals(entryName)
                || AppLovinBidder.NAME.equals(entryName)
                || TapjoyBidder.NAME.equals(entryName);
    }
}
