/*
 * Runs one remote bidder's request on the scheduled executor and waits at most the auction's
 * configured timeout for its result. Failures and timeouts are logged, recorded in a single
 * EventLog and yield an empty list. On success each returned bid gets a success event carrying the
 * result's latency. The EventLog is saved exactly once on every path before returning.
 */
package com.facebook.biddingkit.auction;

import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.logging.EventLog;
import com.facebook.biddingkit.remote.RemoteAuctionResult;
import com.facebook.biddingkit.remote.RemoteBid;
import com.facebook.biddingkit.remote.RemoteBidder;
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helper class for Auction to request bids from a remote bidder and log the outcome
 */
class RemoteAuctionRunner extends AuctionRunner {
  private static final String TAG = "RemoteAuctionRunner";

  protected static List<RemoteBid> getRemoteBids(
          final String auctionId,
          final RemoteBidder bidder,
          AuctionConfig auctionConfig) {
    Future<RemoteAuctionResult> future = MultiAsyncTaskExecutor.SCHEDULED_EXECUTOR.submit(new Callable<RemoteAuctionResult>() {
      @Override
      public RemoteAuctionResult call() {
        return bidder.requestBids(auctionId);
      }
    });

    RemoteAuctionResult remoteAuctionResult = null;
    EventLog eventLog = new EventLog();
    try {
      // Blocks the calling thread until the result arrives or the timeout passes.
      remoteAuctionResult = future.get(auctionConfig.getTimeoutMs(), TimeUnit.MILLISECONDS);
    } catch (ExecutionException | InterruptedException e) {
      BkLog.e(TAG, "An exception occurred when requesting remote bids for auction " + auctionId, e);
      addExceptionEventLog(eventLog, auctionId, bidder.getBidderName(), e);
    } catch (TimeoutException e) {
      // Asks the still-running request to stop by interrupting it, so it does not keep occupying
      // the scheduled executor.
      future.cancel(true);
      addTimeoutEventLog(eventLog, auctionId, bidder.getBidderName());
      BkLog.d(TAG, "Auction ID: " + auctionId + " timed out after " + auctionConfig.getTimeoutMs() + "ms");
    }

    // Reached after an exception, after a timeout, or when requestBids itself returns null.
    if (remoteAuctionResult == null) {
      eventLog.saveEvent();
      return new LinkedList<>();
    }

    for (Bid bid : remoteAuctionResult.getBids()) {
      // Each bid is logged under its own bidder name rather than the remote bidder's, and all of
      // them share the one result latency.
      addSuccessEventLog(eventLog, auctionId, bid.getBidderName(), bid.getPrice(), remoteAuctionResult.getLatency());
    }
    eventLog.saveEvent();
    return remoteAuctionResult.getBids();
  }
}
