package com.facebook.biddingkit.abtesting;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.biddingkit.auction.Auction;
import com.facebook.biddingkit.auction.AuctionListener;
import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * Orchestrates an ABTest between different Auction configurations.
 * Starts an auction with the corresponding auction configuration and waterfall for a given {@link ABAuction}
 */
public class ABAuction {
    private static final String TAG = "ABAuction";
    private final ABTest mAbTest;
    private final Map<String, Auction> mAuctionExperiments;
    private boolean mAbAuctionCalled = false;

    private ABAuction(ABTest abTest, Map<String, Auction> auctionExperiments) {
        mAuctionExperiments = auctionExperiments;
        mAbTest = abTest;
    }

    /**
     * The {@code startABAuction} method is responsible for running ABAuction.
     * If a publisher wants to run an ABTestExperiment, ABAuction has to be initialized and
     * {@code startABAuction} needs to be called on a ABAuction instance. The auction of the
     * current test segment is run on the client side.
     *
     * @param waterfall Waterfall that either persists the current waterfall or is where there will be a waterfall retrieved
     * @param listener the callback with new waterfall
     */
    public void startABAuction(Waterfall waterfall, AuctionListener listener) {
        internalStartABAuction(null, waterfall, listener);
    }

    /**
     * Starts an ABAuction on the server side using a given base URL.
     * For richer documentation see {@link ABAuction#startABAuction(Waterfall, AuctionListener)}
     *
     * @param baseUrl URL of the bidding server that runs the auction
     * @param waterfall Waterfall that either persists the current waterfall or is where there will be a waterfall retrieved
     * @param listener the callback with new waterfall
     */
    public void startRemoteABAuction(String baseUrl, Waterfall waterfall, AuctionListener listener) {
        // Rejected here, so an empty URL throws before the single-use flag is checked or set.
        if (TextUtils.isEmpty(baseUrl)) {
            IllegalArgumentException exception = new IllegalArgumentException("For running auction" +
               " remotely, you have to supply the base URL of your bidding server that runs the " +
               "auction");
            BkLog.e(TAG, "Failed remote ABAuction.", exception);
            throw exception;
        }
        internalStartABAuction(baseUrl, waterfall, listener);
    }

    private void internalStartABAuction(@Nullable String baseUrl, Waterfall waterfall,
                                        AuctionListener listener) {
        if(mAbAuctionCalled) {
            IllegalStateException exception = new IllegalStateException("You should not call " +
                    "startABAuction more than once on a given instance. Create a new instance " +
                    "of ABAuction and run startABAuction.");
            BkLog.e(TAG, "Failed AbAuction: ", exception);
            throw exception;
        }
        // The auction is picked by the segment the ABTest reports as current at this moment. A
        // segment that never had a bidder added has no entry, so nothing runs and the listener is
        // never called.
        Auction currentAuction = mAuctionExperiments.get(mAbTest.getCurrent().getSegment());
        if (currentAuction != null) {
            if (baseUrl == null) {
                currentAuction.startAuction(waterfall, listener);
            } else {
                currentAuction.startRemoteAuction(baseUrl, waterfall, listener);
            }
        } else {
            BkLog.e(TAG, "Called startABAuction for unknown experiment " + mAbTest.getCurrent());
        }
        // Set even when no auction matched the segment, so a second call throws either way. If the
        // started auction throws, the flag stays unset.
        mAbAuctionCalled = true;
    }

    /**
     * Sends notification to the appropriate test group's bidders that an ad has been shown.
     * <p>
     *      Call {@code notifyDisplayWinner} whenever an ad auctioned with ABAuction has been displayed.
     *      This method forwards the winner to the {@link Auction} of the current test group.
     * </p>
     * Note that this method should be called on the same instance you call
     * {@link ABAuction#startABAuction(Waterfall, AuctionListener)}.
     *
     * @param displayWinnerEntry - The winner waterfall entry.
     */
    public void notifyDisplayWinner(WaterfallEntry displayWinnerEntry) {
        // The segment is looked up again here instead of reusing the one from the start call. This
        // reaches the same auction only while the ABTest still reports the same current segment.
        Auction currentAuction = mAuctionExperiments.get(mAbTest.getCurrent().getSegment());
        if (currentAuction != null) {
            currentAuction.notifyDisplayWinner(displayWinnerEntry);
        } else {
            BkLog.e(TAG, "Called notifyDisplayWinner for unknown experiment " + mAbTest.getCurrent());
        }
    }

    /**
     * Keeps one Auction.Builder per segment name. Bidders added for the same segment share that
     * builder.
     */
    public static class Builder {
        private Map<String, Auction.Builder> mAuctionExperiments;
        private ABTest mAbTest;

        public Builder (ABTest abTest) {
            mAuctionExperiments = new HashMap<>();
            mAbTest = abTest;
        }

        /**
         * The segment is registered even when bidder is null. Auction.Builder drops null bidders,
         * so such a segment builds an auction with no bidders.
         */
        public Builder addBidder(ABTestSegment abTestSegment, @Nullable Bidder bidder) {
            addSegment(abTestSegment);
            mAuctionExperiments.get(abTestSegment.getSegment()).addBidder(bidder);
            return this;
        }

        // Adds a new Auction.Builder for the segment if it is not known yet
        private Builder addSegment(ABTestSegment abTestSegment) {
            Auction.Builder auctionBuilder = mAuctionExperiments.get(abTestSegment.getSegment());
            if (auctionBuilder == null) {
                auctionBuilder = new Auction.Builder();
                mAuctionExperiments.put(abTestSegment.getSegment(), auctionBuilder);
            }
            return this;
        }

        /**
         * Every auction gets the ABTest's current segment at build time as its test segment,
         * whatever key it is stored under. Each call builds new Auction objects, and each has a
         * new auction ID.
         */
        public ABAuction build() {
            Map<String, Auction> auctionMap = new HashMap<>();
            for (String experiment : mAuctionExperiments.keySet()) {
                Auction currentAuction = mAuctionExperiments
                        .get(experiment)
                        .setTestSegment(mAbTest.getCurrent().getSegment())
                        .build();
                auctionMap.put(experiment, currentAuction);
            }

            return new ABAuction(
                    mAbTest,
                    auctionMap
            );
        }
    }
}
