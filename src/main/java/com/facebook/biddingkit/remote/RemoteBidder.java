/*
 * Runs the auction on the app's own server. requestBids gathers a payload from each bidder that
 * can give one, posts them with the auction id to the auction path, and turns the server's "bids"
 * array into RemoteBid objects along with the request's latency. notifyDisplayWinner then sends a
 * GET with the auction id, segment, winner and its CPM to the notify path. Both URLs come from
 * getUrl, which keeps the base URL's query. The builder supplies the base URL and the bidder list,
 * and the instance keeps both as given.
 */
package com.facebook.biddingkit.remote;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.bidders.InternalAuctionBidderWithNotifier;
import com.facebook.biddingkit.http.client.AndroidHttpClient;
import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.NetworkUtilities;
import com.facebook.biddingkit.http.util.RequestSender;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has the app's own bidding server run the auction: posts every bidder's payload to
 * {@code <base>/auction} and reports the ad shown to {@code <base>/notify} (see the README). The
 * base URL may have a query; it is kept.
 */
public class RemoteBidder implements Bidder {
    private static final String TAG = "RemoteBidder";
    public static final String NAME = "REMOTE_BIDDER";
    /**
     * BIDDER and CPM_CENTS are package-private so that RemoteBid reads each server bid with the
     * same keys this class writes into the request and the notice.
     */
    static final String BIDDER = "bidder";
    static final String CPM_CENTS = "cpm_cents";
    private static final String AUCTION_ID = "auction_id";
    /**
     * Serves as the POST timeout in requestBids and as the connection timeout of the notify GET.
     */
    private static final int DEFAULT_TIMEOUT_MS = 5000;

    private final String mAuctionUrlBase;
    private final List<Bidder> mBidders;

    private RemoteBidder(Builder builder) {
        mAuctionUrlBase = builder.mAuctionUrlBase;
        mBidders = builder.mBidders;
    }

    @Override
    public String getBidderName() {
        return NAME;
    }

    /**
     * @return the server's bids, or null when the request fails
     */
    @Nullable
    public RemoteAuctionResult requestBids(String auctionId) {
        // Taken before the payloads are built, so the latency also covers building the payloads
        // and parsing the response. For example, a start of 1000 and an end of 1350 gives 350 ms.
        long startTime = System.currentTimeMillis();
        try {
            JSONArray bidders = new JSONArray();
            // Bidders that are not InternalAuctionBidderWithNotifier add nothing. Each of the
            // others adds {"bidder": name, "payload": its payload for this auction id}.
            for (Bidder bidder : mBidders) {
                if (bidder instanceof InternalAuctionBidderWithNotifier) {
                    bidders.put(new JSONObject().put(BIDDER, bidder.getBidderName()).put("payload",
                            ((InternalAuctionBidderWithNotifier) bidder).getPayload(auctionId)));
                }
            }
            String request = new JSONObject().put(AUCTION_ID, auctionId).put("bidders", bidders).toString();
            HttpResponse response =
                    RequestSender.post(getUrl("auction"), DEFAULT_TIMEOUT_MS, request);
            // A null response gives a null result, just as a JSON failure does. The status code is
            // not read here, so the body alone decides the outcome.
            if (response == null) {
                return null;
            }
            // Expects {"bids": [...]}. A bid without "bidder" or "cpm_cents" makes its RemoteBid
            // constructor throw, so one bad entry turns the whole result into null.
            JSONArray jBids = new JSONObject(response.getBodyAsString()).getJSONArray("bids");
            List<RemoteBid> bids = new ArrayList<>();
            for (int i = 0; i < jBids.length(); i++) {
                bids.add(new RemoteBid(jBids.getJSONObject(i)));
            }
            return new RemoteAuctionResult(bids, System.currentTimeMillis() - startTime);
        } catch (JSONException e) {
            BkLog.e(TAG, "Remote auction " + auctionId + " failed", e);
            return null;
        }
    }

    /**
     * Tells the server which entry was shown.
     */
    public void notifyDisplayWinner(String testSegment, WaterfallEntry winnerEntry, String auctionId) {
        Map<String, String> params = new HashMap<>();
        params.put(AUCTION_ID, auctionId);
        params.put("test_segment", testSegment);
        params.put("winner", winnerEntry.getEntryName());
        // Double.toString always writes a decimal part, so 250 cents is sent as "250.0".
        params.put(CPM_CENTS, Double.toString(winnerEntry.getCPMCents()));
        AndroidHttpClient httpClient = NetworkUtilities.createHttpsClient();
        httpClient.setConnectionTimeout(DEFAULT_TIMEOUT_MS);
        // The GET runs on the calling thread. Its outcome is only logged; it is not retried or
        // returned.
        HttpResponse response = httpClient.get(getUrl("notify"), params);
        BkLog.d(TAG, "Bidding server notified with http status "
                + (response == null ? "null" : String.valueOf(response.getStatus())));
    }

    /**
     * The path goes after the base URL's own path and before its query.
     */
    private String getUrl(String path) {
        // appendPath adds a segment to the path and build keeps the query. For example, the base
        // .../app?x=1 with "auction" gives .../app/auction?x=1.
        return Uri.parse(mAuctionUrlBase).buildUpon().appendPath(path).build().toString();
    }

    /**
     * Nothing is checked at build time. The base URL is first parsed when a request or a notice
     * builds its URL.
     */
    public static class Builder {
        private String mAuctionUrlBase;
        private List<Bidder> mBidders = new ArrayList<>();

        public Builder setAuctionUrlBase(String auctionUrlBase) {
            mAuctionUrlBase = auctionUrlBase;
            return this;
        }

        public Builder setBidders(List<Bidder> bidders) {
            mBidders = bidders;
            return this;
        }

        /**
         * Returns the Bidder type, so callers must cast to RemoteBidder to reach requestBids and
         * notifyDisplayWinner.
         */
        public Bidder build() {
            return new RemoteBidder(this);
        }
    }
}
