package com.facebook.biddingkit.tapjoy;

import android.support.annotation.Nullable;

import com.facebook.biddingkit.bidders.OpenRtbBid;
import com.facebook.biddingkit.http.client.HttpResponse;

class TapjoyBidBuilder {
    private static final String TAG = "TapjoyBidBuilder";

    /**
     * @return the bid of the response, or null when it brings none
     */
    @Nullable
    static TapjoyBid get(@Nullable HttpResponse response, long startTime, String placementId) {
        // The body is read only after hasBody passes; otherwise the result is null.
        return OpenRtbBid.hasBody(response, startTime, TAG)
                ? new TapjoyBid(response.getBodyAsString(), placementId) : null;
    }
}
