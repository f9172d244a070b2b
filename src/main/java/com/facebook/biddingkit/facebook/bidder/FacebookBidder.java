/*
 * Requests a bid by posting a JSON payload to a bid URL and turning the HTTP response into a
 * FacebookBid, then reports auction and display winners through per-auction notifiers. The Builder
 * holds all request data and is kept by reference as the bidder's state, so every request reads
 * and rewrites its auction id. The synchronous requestBid path registers a notifier under the
 * auction id, and the notify methods later look it up by that same id. The asynchronous path runs
 * on a shared executor with a random auction id, attaches the notifier directly to the bid, and
 * reports through a callback.
 */
package com.facebook.biddingkit.facebook.bidder;

import android.support.annotation.Nullable;

import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.bidders.InternalAuctionBidderWithNotifier;
import com.facebook.biddingkit.bidders.Notifier;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.gen.FBAdBidAuctionType;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.HttpStatusCode;
import com.facebook.biddingkit.http.util.RequestSender;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor;
import com.facebook.biddingkit.utils.RandomString;
import com.facebook.biddingkit.utils.Utils;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implementation class that holds on to retrieving a bid from Facebook.
 */
public class FacebookBidder implements InternalAuctionBidderWithNotifier, BidderWithNotifier {

  private static final String TAG = "FacebookBidder";

  /**
   * The builder object itself, not a copy, so setAuctionId calls here change the data used by
   * every later payload and notifier.
   */
  protected final Builder mBidderData;
  protected final FacebookConfig mConfiguration;
  /**
   * Wrapped in synchronizedMap so each single put or get is synchronized. The containsKey-then-get
   * pair in requestBid is two separate calls, not one atomic step.
   */
  private Map<String, FacebookNotifier> mFacebookNotifiers;

  public static String NAME = "FACEBOOK_BIDDER";

  private FacebookBidder(Builder builder) {
    mBidderData = builder;
    mFacebookNotifiers = Collections.synchronizedMap(new HashMap<String, FacebookNotifier>());
    mConfiguration = new FacebookConfig(BiddingKit.getConfiguration());
  }

  @Override
  public String getBidderName() {
    return NAME;
  }

  @Override
  public Bid requestBid(String auctionId) {
    // The auction id is set first because both the notifier below and the payload are built from
    // this builder.
    this.mBidderData.setAuctionId(auctionId);
    // The notifier is registered before the blocking request, so a later notify call with this id
    // finds it even if the bid is null.
    mFacebookNotifiers.put(auctionId, new FacebookNotifier(mBidderData, mConfiguration));

    // Blocks the calling thread for the HTTP post, which is bounded by the builder's 1000 ms
    // timeout.
    FacebookBid bid = getFacebookBid();

    if (mFacebookNotifiers.containsKey(auctionId)) {
      mFacebookNotifiers.get(auctionId).setFacebookBid(bid);
    } else {
      BkLog.d(TAG, "Failed to find bidder in notifiers list");
    }

    return bid;
  }

  private FacebookBid getFacebookBid() {
    long requestTime = System.currentTimeMillis();
    // Uses the builder's override URL when it is non-null, otherwise the URL from the global
    // configuration.
    HttpResponse httpResponse = RequestSender.post(mBidderData.mBidUrlOverride != null ?
                                                       mBidderData.mBidUrlOverride :
                                                       mConfiguration.getBidUrl(),
                                                   mBidderData.getTimeoutMS(),
                                                   getPayload(requestTime).toString());
    // The same requestTime feeds both the payload and the bid builder, so both carry one
    // timestamp.
    return FacebookBidBuilder.get(httpResponse, requestTime);
  }

  /**
   * Returns the payload required for the bid request.
   *
   * @param auctionId The AuctionId used for the bid request
   * @return The payload as a JSONObject
   */
  @Override
  public JSONObject getPayload(String auctionId) {
    // Sets the id on the shared builder, so it also stays in effect for any later request made
    // without a new id.
    mBidderData.setAuctionId(auctionId);
    long requestTime = System.currentTimeMillis();

    return getPayload(requestTime);
  }

  private JSONObject getPayload(long requestTime) {
    return FacebookBidderPayloadBuilder.getPayload(mBidderData, requestTime);
  }

  /**
   * Builds a notifier from the auction id and global configuration alone, with no builder data and
   * no bid attached.
   */
  public static Notifier getDefaultInternalNotifier(String auctionId) {
    return new FacebookNotifier(auctionId, new FacebookConfig(BiddingKit.getConfiguration()));
  }

  @Override
  public void notifyBidderWinner(String testSegment, @Nullable Waterfall waterfall,
                                 String auctionId) {
    if (waterfall == null) {
      BkLog.e(TAG, "Received null waterfall to notify in bidder winner");
      return;
    }
    // Only auctions started through requestBid have an entry here; bids from
    // retrieveBidWithNotificationCompleted are not stored in this map.
    FacebookNotifier currentNotifier = mFacebookNotifiers.get(auctionId);
    if (currentNotifier != null) {
      currentNotifier.notifyBidderWinner(testSegment, waterfall);
    } else {
      BkLog.e(TAG, "Facebook Bidder did not get to initialize notifier", new Throwable());
    }
  }

  @Override
  public void notifyDisplayWinner(String testSegment, @Nullable WaterfallEntry winningWaterfallEntry,
                                  String auctionId) {
    if (winningWaterfallEntry == null) {
      BkLog.e(TAG, "Received null winner entry to notify in display winner");
      return;
    }
    FacebookNotifier currentNotifier = mFacebookNotifiers.get(auctionId);
    if (currentNotifier != null) {
      currentNotifier.notifyDisplayWinner(testSegment, winningWaterfallEntry);
    } else {
      BkLog.e(TAG, "Facebook Bidder did not get to initialize notifier", new Throwable());
    }
  }

  @Override
  public void retrieveBidWithNotificationCompleted(final BidResponseCallback bidResponseCallback) {
    MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        // Each async call overwrites the shared auction id with a fresh random one.
        mBidderData.setAuctionId(RandomString.get());
        FacebookBid bid = getFacebookBid();

        // A notifier is attached only to a non-null bid; a null bid goes straight to the failure
        // callback.
        if (bid != null) {
          FacebookNotifier facebookNotifier = new FacebookNotifier(mBidderData, mConfiguration);
          facebookNotifier.setFacebookBid(bid);
          bid.setNotifier(facebookNotifier);
        }

        // The callback runs on the executor thread, not the caller's thread.
        handleBidCallback(bidResponseCallback, bid);
      }
    });
  }

  private static void handleBidCallback(BidResponseCallback bidResponseCallback,
                                        FacebookBid bid) {
    // Three outcomes: no bid, a bid whose status is not SUCCESS, or success. For example, status
    // 400 yields the message "Failed to get a bid with 400 http status code".
    if (bid == null) {
      bidResponseCallback.handleBidResponseFailure("Failed to get a bid");
    } else if (bid.getStatusCode() != HttpStatusCode.SUCCESS) {
      bidResponseCallback.handleBidResponseFailure("Failed to get a bid with " + bid.getStatusCode() + " http status code");
    } else {
      bidResponseCallback.handleBidResponse(bid);
    }
  }

  /** Bidding Kit Facebook Bidder Builder. */
  public static class Builder {
    protected static final String IMPRESSION_ID = "FB Ad Impression";

    private String mAppId;
    private String mPlacementId;
    @Nullable private FacebookAdBidFormat mAdFormat;
    private boolean mTestMode;
    /**
     * Defaults to first price unless setAuctionType changes it.
     */
    private FBAdBidAuctionType mAuctionType = FBAdBidAuctionType.FIRST_PRICE;
    private String mBidToken;
    private String mPlatformId;
    private String mAuctionId;
    private boolean mCoppa;
    private boolean mLimitedDataUse;
    private boolean mIsStandalone;

    @Nullable
    private String mBidUrlOverride;

    /**
     * Constructor for the Facebook Bidder builder
     *
     * @param appId The facebook app id for the request
     * @param placementId The facebook placement id for the request
     * @param adFormat The ad format for the auction
     * @param token The bid token for the request
     */
    public Builder(String appId, String placementId, @Nullable FacebookAdBidFormat adFormat,
                   String token) {
      mAppId = appId;
      mPlacementId = placementId;
      mAdFormat = adFormat;
      mBidToken = token;
      // The platform id defaults to the app id.
      mPlatformId = mAppId;
    }

    /**
     * Sets whether to use test mode for the ad request.
     *
     * @param testMode Whether to use test mode.
     */
    public Builder setTestMode(boolean testMode) {
      mTestMode = testMode;
      return this;
    }

    public Builder setAuctionType(FBAdBidAuctionType type) {
      this.mAuctionType = type;
      return this;
    }

    public Builder setCoppa(boolean isCoppa) {
      this.mCoppa = isCoppa;
      return this;
    }

    public Builder setLimitedDataUse(boolean isLimitedDataUse) {
      this.mLimitedDataUse = isLimitedDataUse;
      return this;
    }

    public Builder setPlatformId(String platformId) {
      this.mPlatformId = platformId;
      return this;
    }

    public Builder setAuctionId(String auctionId) {
      mAuctionId = auctionId;
      return this;
    }

    protected Builder setBidUrlOverride(@Nullable String bidUrlOverride) {
      mBidUrlOverride = bidUrlOverride;
      return this;
    }

    protected String getAppId() {
      return mAppId;
    }

    protected String getPlacementId() {
      return mPlacementId;
    }

    @Nullable
    protected FacebookAdBidFormat getAdFormat() {
      return mAdFormat;
    }

    /**
     * Reads the limit-ad-tracking setting from the app context on every call instead of storing
     * it.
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

    protected boolean getLimitedDataUse() {
      return mLimitedDataUse;
    }

    protected String getPlatformId() {
      return mPlatformId != null ? mPlatformId : mAppId;
    }

    protected FBAdBidAuctionType getAuctionType() {
      return this.mAuctionType;
    }

    protected String getBidToken() {
      return mBidToken;
    }

    protected String getImpressionId() {
      return IMPRESSION_ID;
    }

    protected int getTimeoutMS() {
      // Fixed timeout used for every bid request; it cannot be changed through this builder.
      return 1000;
    }

    protected String getAuctionId() {
      return mAuctionId;
    }

    protected String getBiddingKitSource() {
      // The flag is set by build or buildWithNotifier and goes into the payload as the source.
      return mIsStandalone ? "standalone" : "auction";
    }

    public Bidder build() {
      // The flag lives on the builder, so if both build methods are called on one builder, both
      // bidders report the value set by the last call.
      mIsStandalone = false;
      return new FacebookBidder(this);
    }

    public BidderWithNotifier buildWithNotifier() {
      mIsStandalone = true;
      return new FacebookBidder(this);
    }

  }

}
