package com.facebook.biddingkit.remote;

import com.facebook.biddingkit.gen.Bid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bid that the app's bidding server won for one bidder.
 */
public class RemoteBid implements Bid {
    private final String mBidderName;
    private final double mPrice;
    private final String mCurrency;
    private final String mPayload;

    RemoteBid(JSONObject bid) throws JSONException {
        // bidder and cpm_cents are required. If either is missing, a JSONException is thrown and
        // requestBids returns null for the whole auction.
        mBidderName = bid.getString(RemoteBidder.BIDDER);
        mPrice = bid.getDouble(RemoteBidder.CPM_CENTS);
        // A missing currency falls back to USD, and a missing payload becomes an empty string.
        mCurrency = bid.optString("currency", "USD");
        mPayload = bid.optString("payload");
    }

    @Override
    public String getBidderName() {
        return mBidderName;
    }

    @Override
    public double getPrice() {
        return mPrice;
    }

    @Override
    public String getPayload() {
        return mPayload;
    }

    /**
     * @return the currency of the price; "priorityInList" when the price only ranks the bids
     */
    public String getCurrency() {
        return mCurrency;
    }
}
