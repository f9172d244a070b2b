/*
 * Runs one Tapjoy bid request per auction and keeps a notifier for each auction ID, which later
 * reports whether that bid won the display. A caller configures a Builder and calls build. It then
 * calls requestBid for an auction, which posts a JSON payload built from the Builder's fields to
 * the configured bid URL and hands the parsed bid to that auction's notifier. A later
 * notifyDisplayWinner with the same auction ID goes to that notifier, which fires the win or loss
 * URL. The Builder doubles as the bidder's data holder, so the auction ID written into it is state
 * shared by all requests.
 */
package com.facebook.biddingkit.tapjoy;

import android.support.annotation.Nullable;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.bidders.InternalAuctionBidderWithNotifier;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.gen.TapjoyAdFormat;
import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.RequestSender;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.utils.Utils;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tapjoy bidder implementation.
 */
public class TapjoyBidder implements InternalAuctionBidderWithNotifier {
    private static final String TAG = "TapjoyBidder";
    /**
     * The notifier compares waterfall entry names against this value to decide a win, so changing
     * it changes which entries count as this bidder's.
     */
    public static String NAME = "TAPJOY_BIDDER";

    protected final TapjoyConfig mConfiguration;
    protected final Builder mBidderData;

    /**
     * Maps auction ID to notifier; requestBid fills it and notifyDisplayWinner reads it. A second
     * requestBid with the same ID replaces the earlier notifier.
     */
    private Map<String, TapjoyNotifier> mNotifiers;

    private TapjoyBidder(Builder builder) {
        mBidderData = builder;
        mNotifiers = Collections.synchronizedMap(new HashMap<>());
        // Configuration is read once at construction, so the bid URL stays fixed for this bidder.
        mConfiguration = new TapjoyConfig(BiddingKit.getConfiguration());
    }

    @Override
    public String getBidderName() {
        return NAME;
    }

    /**
     * The notifier is registered before the blocking post. A display notification that arrives
     * before the bid is set finds a notifier with no bid and sends nothing. The start time,
     * response and placement ID go to the bid builder.
     */
    @Override
    public Bid requestBid(final String auctionID) {
        mNotifiers.put(auctionID, new TapjoyNotifier(auctionID));
        long startTime = System.currentTimeMillis();

        HttpResponse httpResponse = RequestSender.post(
            mConfiguration.getBidUrl(),
            mBidderData.getTimeoutMS(),
            getPayload(auctionID).toString()
        );
        TapjoyBid bid = TapjoyBidBuilder.get(httpResponse, startTime, mBidderData.mPlacementId);

        // The bid is attached only if a notifier is still registered for the ID; otherwise only a
        // debug line is logged, and the bid is still returned.
        if (mNotifiers.containsKey(auctionID)) {
            mNotifiers.get(auctionID).setBid(bid);
        } else {
            BkLog.d(TAG, "Failed to find bidder in notifiers list");
        }

        return bid;
    }

    @Override
    public synchronized JSONObject getPayload(String auctionID) {
        // Writes the auction ID into the shared builder before building the payload; synchronized,
        // so concurrent requests on one bidder each send their own ID.
        mBidderData.setAuctionId(auctionID);
        return TapjoyBidderPayloadBuilder.getPayload(mBidderData);
    }

    /**
     * Bidder-level win notification does nothing; only display winners are reported.
     */
    @Override
    public void notifyBidderWinner(String testSegment, @Nullable Waterfall waterfall, String auctionId) {
        return;
    }

    @Override
    public void notifyDisplayWinner(String testSegment, @Nullable final WaterfallEntry winnerEntry, String auctionId) {
        if (winnerEntry == null) {
            BkLog.e(TAG, "Received null winner entry to notify in display winner");
            return;
        }

        // An auction ID never passed to requestBid finds no notifier here.
        TapjoyNotifier currentNotifier = mNotifiers.get(auctionId);

        if (currentNotifier != null) {
            currentNotifier.notifyDisplayWinner(testSegment, winnerEntry);
        } else {
            // A fresh Throwable is logged so the log shows the caller's stack.
            BkLog.e(TAG, "Tapjoy Bidder did not get to initialize notifier", new Throwable());
        }
    }

    /**
     * Builder class for {@link TapjoyBidder}.
     */
    public static class Builder {
        /**
         * Every payload sends this same value as the impression ID.
         */
        private static final String IMPRESSION_ID = "Tapjoy Ad Impression";

        private String mAppId;
        private String mPlacementId;
        /**
         * getPayload overwrites this on each request, so a value set through setAuctionId is
         * replaced before anything is sent by requestBid.
         */
        private String mAuctionId;
        private TapjoyAdFormat mAdFormat;
        private String mBidToken;

        private boolean mTestMode;
        private boolean mCoppa;

        public Builder(String sdkKey, String placementId, TapjoyAdFormat adFormat, String bidToken) {
            mAppId = sdkKey;
            mPlacementId = placementId;
            mAdFormat = adFormat;
            mBidToken = bidToken;
        }

        /**
         * Sets whether test mode should be turned on for this bid request.
         *
         * @param isTestMode if in test mode, set to true, otherwise set to false
         * @return {@link TapjoyBidder.Builder} instance to be used for chaining
         */
        public Builder setTestMode(boolean isTestMode) {
            mTestMode = isTestMode;
            return this;
        }

        public Builder setCoppa(boolean isCoppa) {
            mCoppa = isCoppa;
            return this;
        }

        public Builder setAuctionId(String auctionId) {
            mAuctionId = auctionId;
            return this;
        }

        protected String getAppId() {
            return mAppId;
        }

        protected String getPlacementId() {
            return mPlacementId;
        }

        protected TapjoyAdFormat getAdFormat() {
            return mAdFormat;
        }

        /**
         * Queries the advertising ID info on every call and returns false when it cannot be
         * obtained; it is sent as device.lmt, 1 or 0.
         */
        protected boolean getLmt() {
            return Utils.getLimitAdTrackingEnabled(BiddingKit.getAppContext());
        }

        protected boolean getTestMode() {
            return mTestMode;
        }

        protected boolean getCoppa() {
            return mCoppa;
        }

        protected String getBidToken() {
            return mBidToken;
        }

        protected String getImpressionId() {
            return IMPRESSION_ID;
        }

        /**
         * Fixed 1000 ms timeout for the bid post.
         */
        protected int getTimeoutMS() {
            return 1000;
        }

        protected String getAuctionId() {
            return mAuctionId;
        }

        /**
         * The bidder keeps this Builder itself, so later setter calls on it change what future
         * requests send.
         */
        public Bidder build() {
            return new TapjoyBidder(this);
        }
    }
}
