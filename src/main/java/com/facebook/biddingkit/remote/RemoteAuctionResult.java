package com.facebook.biddingkit.remote;

import java.util.List;

/**
 * The bids of a remote auction and how long its request took.
 */
public class RemoteAuctionResult {
    private final List<RemoteBid> mBids;
    private final long mLatency;

    /**
     * latency is in ms, measured from before the request is built until after the bids are parsed.
     */
    RemoteAuctionResult(List<RemoteBid> bids, long latency) {
        mBids = bids;
        mLatency = latency;
    }

    public List<RemoteBid> getBids() {
        return mBids;
    }

    /**
     * @return the ms that the whole request took
     */
    public long getLatency() {
        return mLatency;
    }
}
