package com.facebook.biddingkit.auction;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.bidders.InternalAuctionBidderWithNotifier;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.remote.RemoteBid;
import com.facebook.biddingkit.remote.RemoteBidder;
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor;
import com.facebook.biddingkit.utils.RandomString;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.LinkedList;
import java.util.List;

/**
 * Orchestrates the running of an auction.
 * Starts an auction with the corresponding bidders and waterfall for a given {@link Auction}
 */
public class Auction {
  private static final String TAG = "Auction";
  private final String mAuctionId;
  private boolean auctionCalled = false;
  private List<Bidder> mBidderList;
  private String mTestSegment;
  private final AuctionConfig mConfiguration;
  @Nullable
  private RemoteBidder mRemoteBidder;

  private Auction (List<Bidder> bidderList) {
    this(bidderList, "");
  }

  /**
   * Each instance draws a new random auction ID, which links its bids to later notifications.
   */
  private Auction(List<Bidder> bidderList, String testSegment) {
    this.mBidderList = bidderList;
    this.mAuctionId = RandomString.get();
    this.mTestSegment = testSegment;
    this.mConfiguration = new AuctionConfig(BiddingKit.getConfiguration());
  }

  /** The {@code startAuction} method is responsible for running Auction.<br> If a publisher
   *  wants to run an auction, Auction has to be initialized and {@code startAuction} needs to be
   *  called on an Auction instance with the waterfall. The bids are inserted into a copy of the
   *  waterfall, which is passed to the listener.
   *
   * @param waterfall  Waterfall that either persists the current waterfall or is where there will
   *                   be a waterfall retrieved
   * @param listener   the callback with new waterfall
   */
  public void startAuction(final Waterfall waterfall, final AuctionListener listener) {
    // This flag is shared with startRemoteAuction, so an instance runs at most one auction of
    // either kind.
    if(auctionCalled) {
      IllegalStateException exception = new IllegalStateException("You should not call " +
              "startAuction more than once on a given instance. Create a new instance " +
              "of Auction and run startAuction.");
      BkLog.e(TAG, "Failed to get AdvertisingIdClient: ", exception);
      throw exception;
    }
    BkLog.d(TAG, "Auction started. Auction ID: " + mAuctionId);
    MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        long startTime = System.currentTimeMillis();
        // Bids go into a copy, so the caller's waterfall stays unchanged; the copy, the auction's
        // result, is what the notifiers below receive.
        Waterfall waterfallCopy = waterfall.createWaterfallCopy();
        // This runs inside the executor task, so startAuction returns before any bid is requested.
        List<Bid> bidList = AuctionRunner.getBids(mAuctionId, mBidderList, mConfiguration);
        for (Bid bid : bidList) {
          waterfallCopy.insert(bid);
        }

        BkLog.d(TAG, "Auction finished after " + (System.currentTimeMillis() - startTime) + "ms");

        // Winner notifications run in a separate task, so they may run before, during or after the
        // listener call and never delay it.
        MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(new Runnable() {
          public void run() {
            boolean hasFacebookBidder = false;
            for (Bidder bidder: mBidderList) {
              if (bidder instanceof InternalAuctionBidderWithNotifier) {
                ((InternalAuctionBidderWithNotifier)bidder).notifyBidderWinner(mTestSegment, waterfallCopy, mAuctionId);
              }
              if (bidder instanceof FacebookBidder) {
                hasFacebookBidder = true;
              }
            }
            if (!hasFacebookBidder) {
              // With no FacebookBidder in the list, a default notifier still receives the auction
              // result.
              FacebookBidder.getDefaultInternalNotifier(mAuctionId).notifyBidderWinner(mTestSegment, waterfallCopy);
            }
          }
        });

        // Called on an executor thread, not on the caller's thread.
        listener.onAuctionCompleted(waterfallCopy);
      }
    });
    // Set on the calling thread once the task is queued, not when the auction finishes.
    auctionCalled = true;
  }

  public void startRemoteAuction(
          final String baseUrl,
          final Waterfall waterfall,
          final AuctionListener listener) {
    if (TextUtils.isEmpty(baseUrl)) {
      IllegalArgumentException exception = new IllegalArgumentException("For running auction" +
              " remotely, you have to supply the base URL of your bidding server that runs the " +
              "auction");
      BkLog.e(TAG, "Failed to start remote auction: ", exception);
      throw exception;
    }
    if (auctionCalled) {
      IllegalStateException exception = new IllegalStateException("You should not call " +
              "startAuction or startRemoteAuction more than once on a given instance. Create a new instance " +
              "of Auction and run startRemoteAuction.");
      BkLog.e(TAG, "Multiple attempts to starting auction: ", exception);
      throw exception;
    } else {
      // Set before the remote bidder is built, so a failure during setup still leaves the instance
      // used.
      auctionCalled = true;
    }
    BkLog.d(TAG, "Remote auction started. Auction ID: " + mAuctionId);
    final RemoteBidder bidder = (RemoteBidder) new RemoteBidder.Builder()
            .setAuctionUrlBase(baseUrl)
            .setBidders(mBidderList)
            .build();

    // Stored so that notifyDisplayWinner reports to the server. It stays null after startAuction,
    // and before any start.
    mRemoteBidder = bidder;

    MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(
            new Runnable() {
              @Override
              public void run() {
                long startTime = System.currentTimeMillis();
                List<RemoteBid> bidList =
                        RemoteAuctionRunner.getRemoteBids(mAuctionId, bidder, mConfiguration);
                Waterfall waterfallCopy = waterfall.createWaterfallCopy();
                // Warn when bids ranked by priorityInList are mixed into a non-empty waterfall
                if (!bidList.isEmpty() &&
                        bidList.get(0).getCurrency().equals("priorityInList") &&
                        waterfall.entries().iterator().hasNext()) {
                  BkLog.e(TAG, "Got non-empty waterfall and bids with priorityInList " +
                          "instead of a monetary value. Inserting them into the waterfall might cause issues.");
                }
                for (Bid bid : bidList) {
                  waterfallCopy.insert(bid);
                }
                BkLog.d(TAG, "Auction finished after "
                        + (System.currentTimeMillis() - startTime) + "ms");

                listener.onAuctionCompleted(waterfallCopy);
              }
            });
  }

  /** Sends a notification to all {@link Bidder} that an ad has been shown.<br>
   *   {@code notifyDisplayWinner} needs to be called whenever an ad auctioned with Auction has
   *   been displayed. If the auction ran remotely, the remote bidder is notified instead.<br>
   *   Note that this method should be called on the same instance you call {@link
   *   Auction#startAuction(Waterfall, AuctionListener)}.
   * @param displayWinnerEntry - The winner waterfall entry.
   */
  public void notifyDisplayWinner(final WaterfallEntry displayWinnerEntry) {
    // Runs on the executor. Before any auction has started, this takes the client path with this
    // instance's auction ID.
    MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        if (mRemoteBidder == null) {
          notifyDisplayWinnerFromClient(displayWinnerEntry);
        } else {
          notifyDisplayWinnerFromServer(displayWinnerEntry);
        }
      }
    });
  }

  private void notifyDisplayWinnerFromClient(final WaterfallEntry displayWinnerEntry) {
    boolean hasFacebookBidder = false;
    for (Bidder bidder: mBidderList) {
      if (bidder instanceof InternalAuctionBidderWithNotifier) {
        ((InternalAuctionBidderWithNotifier)bidder).notifyDisplayWinner(mTestSegment, displayWinnerEntry, mAuctionId);
      }
      if (bidder instanceof FacebookBidder) {
        hasFacebookBidder = true;
      }
    }
    if (!hasFacebookBidder) {
      FacebookBidder.getDefaultInternalNotifier(mAuctionId).notifyDisplayWinner(mTestSegment, displayWinnerEntry);
    }
  }

  private void notifyDisplayWinnerFromServer(final WaterfallEntry displayWinnerEntry) {
    mRemoteBidder.notifyDisplayWinner(mTestSegment, displayWinnerEntry, mAuctionId);
  }

  public static class Builder {
    private List<Bidder> mBidderList;
    private String mTestSegment;

    public Builder() {
      mBidderList = new LinkedList<>();
      mTestSegment = "";
    }

    public Builder addBidder(@Nullable Bidder bidder) {
      if (bidder != null) {
        mBidderList.add(bidder);
      }

      return this;
    }

    public Builder setTestSegment(String testSegment) {
      this.mTestSegment = testSegment;
      return this;
    }

    /**
     * All Auctions built from one builder share the same bidder list object.
     */
    public Auction build() {
      return new Auction(mBidderList, mTestSegment);
    }
  }
}
