/*
 * Collects the bids of one auction in parallel. getBids submits each auction-capable bidder's
 * blocking requestBid to a shared executor and then waits on the futures in bidder order against
 * one common deadline. It records each bidder's outcome (success with price and latency, no bid,
 * exception, or timeout) in a single EventLog, which is saved once at the end. The add*EventLog
 * helpers fill that log.
 */
package com.facebook.biddingkit.auction;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.bidders.InternalAuctionBidderWithNotifier;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.logging.EventLog;
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helper class for Auction to request the bids of all its bidders at once and log the outcomes
 */
class AuctionRunner {
  private static final String TAG = "AuctionRunner";
  private static final String SUCCESS = "success";
  private static final String TIMEOUT = "timeout";
  private static final String EXCEPTION = "exception";
  private static final String NO_BID = "no_bid";

  /**
   * Waits at most the configured timeout for all bids together. A bidder that times out, throws
   * or has no bid adds none; the others' bids come back in bidder order.
   */
  static List<Bid> getBids(
          final String auctionId,
          List<Bidder> bidders,
          AuctionConfig auctionConfig) {
    final long startTime = System.currentTimeMillis();
    List<InternalAuctionBidderWithNotifier> auctionBidders = new ArrayList<>();
    // Bidders that aren't InternalAuctionBidderWithNotifier are dropped. From here on, indices
    // refer to auctionBidders, and futures and latencies share those indices.
    for (Bidder bidder : bidders) {
      if (bidder instanceof InternalAuctionBidderWithNotifier) {
        auctionBidders.add((InternalAuctionBidderWithNotifier) bidder);
      }
    }
    // Each task writes its own slot before its future completes, so reading it after future.get
    // sees the value. A timed-out bidder's slot is never read.
    final long[] latencies = new long[auctionBidders.size()];
    List<Future<Bid>> futures = new ArrayList<>();
    for (int i = 0; i < auctionBidders.size(); i++) {
      final int index = i;
      final InternalAuctionBidderWithNotifier bidder = auctionBidders.get(i);
      futures.add(MultiAsyncTaskExecutor.SCHEDULED_EXECUTOR.submit(new Callable<Bid>() {
        @Override
        public Bid call() {
          Bid bid = bidder.requestBid(auctionId);
          latencies[index] = System.currentTimeMillis() - startTime;
          return bid;
        }
      }));
    }

    List<Bid> bids = new LinkedList<>();
    EventLog eventLog = new EventLog();
    // The deadline is shared, so each wait gets only what is left. With a 3000 ms timeout, if the
    // first bid takes 2500 ms, the next wait is about 500 ms. Once the deadline has passed,
    // Math.max makes the wait 0, so only futures already done still count.
    long deadline = startTime + auctionConfig.getTimeoutMs();
    for (int i = 0; i < futures.size(); i++) {
      String bidderName = auctionBidders.get(i).getBidderName();
      Future<Bid> future = futures.get(i);
      try {
        Bid bid = future.get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        // A bidder that answered without a bid is logged as no_bid with its latency but no price,
        // and adds nothing to the result.
        if (bid == null) {
          eventLog.addAuctionId(auctionId);
          eventLog.addResultData(bidderName, NO_BID);
          eventLog.addLatencyMs(bidderName, latencies[i]);
        } else {
          bids.add(bid);
          addSuccessEventLog(eventLog, auctionId, bidderName, bid.getPrice(), latencies[i]);
        }
      } catch (ExecutionException | InterruptedException e) {
        BkLog.e(TAG, bidderName + " failed in auction " + auctionId, e);
        addExceptionEventLog(eventLog, auctionId, bidderName, e);
      } catch (TimeoutException e) {
        // cancel(true) interrupts the worker if it is still running, so a late bid is dropped.
        future.cancel(true);
        addTimeoutEventLog(eventLog, auctionId, bidderName);
        BkLog.d(TAG, bidderName + " timed out in auction " + auctionId);
      }
    }
    // Saves the log once, after every bidder has been accounted for.
    eventLog.saveEvent();
    return bids;
  }

  protected static void addSuccessEventLog(EventLog eventLog, String auctionId, String bidderName,
                                           double cpmCents, long latencyMs) {
    eventLog.addAuctionId(auctionId);
    eventLog.addResultData(bidderName, SUCCESS);
    eventLog.addCpmCentsData(bidderName, cpmCents);
    eventLog.addLatencyMs(bidderName, latencyMs);
  }

  protected static void addTimeoutEventLog(EventLog eventLog, String auctionId, String bidderName) {
    eventLog.addAuctionId(auctionId);
    eventLog.addResultData(bidderName, TIMEOUT);
  }

  protected static void addExceptionEventLog(EventLog eventLog, String auctionId, String bidderName,
                                             Exception exception) {
    eventLog.addAuctionId(auctionId);
    eventLog.addResultData(bidderName, EXCEPTION);
    eventLog.addError(bidderName, exception.toString());
  }
}
