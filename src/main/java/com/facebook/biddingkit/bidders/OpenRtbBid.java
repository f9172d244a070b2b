package com.facebook.biddingkit.bidders;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the networks' bids share: the first bid of the first seat of an OpenRTB bid response, its
 * price turned from dollars into cents. Missing URLs read as "".
 */
public abstract class OpenRtbBid implements Bid {
    private static final String TAG = "OpenRtbBid";

    /**
     * Stays 0 when the body fails to parse.
     */
    private double mPrice;
    private String mPayload = "";
    private String mNurl = "";
    private String mLurl = "";

    protected OpenRtbBid(String body) {
        try {
            // Only seatbid[0].bid[0] is read, and any further seats or bids are ignored. An empty
            // array throws JSONException.
            JSONObject bid = new JSONObject(body).getJSONArray("seatbid").getJSONObject(0)
                    .getJSONArray("bid").getJSONObject(0);
            // Converts dollars to cents: a price of 2.5 gives 250.
            mPrice = bid.getDouble("price") * 100;
            // optString gives "" for a missing key, so these fields are never null.
            mPayload = bid.optString("adm");
            mNurl = bid.optString("nurl");
            mLurl = bid.optString("lurl");
        } catch (JSONException e) {
            // Fields set before the failure keep their values; the rest keep their defaults.
            BkLog.e(TAG, "Failed to read the bid response " + body, e);
        }
    }

    /**
     * @return whether the response has a body to read a bid from; if not, logs the status and
     * the time taken
     */
    public static boolean hasBody(@Nullable HttpResponse response, long startTime, String tag) {
        // An empty body counts as no bid, whatever the status.
        if (response != null && !TextUtils.isEmpty(response.getBodyAsString())) {
            return true;
        }
        BkLog.d(tag, "No bid, http status " + (response == null ? "none" : response.getStatus())
                + " after " + (System.currentTimeMillis() - startTime) + "ms");
        return false;
    }

    @Override
    public double getPrice() {
        return mPrice;
    }

    @Override
    public String getPayload() {
        return mPayload;
    }

    public String getNurl() {
        return mNurl;
    }

    public String getLurl() {
        return mLurl;
    }
}
