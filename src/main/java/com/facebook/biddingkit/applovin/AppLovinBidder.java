/*
 * Requests a bid for one ad slot from a bidding endpoint and routes later display notifications
 * back to the bid they belong to. Each requestBid call registers a new ApplovinNotifier under its
 * auction ID. It then posts a JSON payload built from the Builder's settings, parses the response
 * into an ApplovinBid and hands that bid to the notifier. notifyDisplayWinner later finds the
 * notifier by the same auction ID. The Builder also serves as the bidder's shared request data,
 * and its auction ID is overwritten on each payload.
 */
package com.facebook.biddingkit.applovin;

import android.support.annotation.Nullable;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.bidders.InternalAuctionBidderWithNotifier;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.AppLovinAdFormat;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.gen.FBAdBidAuctionType;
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

public class AppLovinBidder
    implements InternalAuctionBidderWithNotifier {
  /**
   * Returned by getBidderName for every instance.
   */
  public static String NAME = "APPLOVIN_BIDDER";
  private static final String TAG = "AppLovinBidder";

  private final ApplovinConfig mConfiguration;
  protected final Builder mBidderData;

  /**
   * Maps an auction ID to the notifier holding that auction's bid; the map is synchronized so puts
   * and lookups from concurrent calls do not corrupt it.
   */
  private Map<String, ApplovinNotifier> mNotifiers;

  private AppLovinBidder (Builder builder) {
    this.mBidderData = builder;
    mNotifiers = Collections.synchronizedMap(new HashMap<String, ApplovinNotifier>());
    // Settings such as the bid URL come from the BiddingKit configuration as it is when the bidder
    // is built.
    mConfiguration = new ApplovinConfig(BiddingKit.getConfiguration());
  }

  @Override
  public String getBidderName() {
    return NAME;
  }

  @Override
  public Bid requestBid(String auctionID) {
    // Registered before the request so the notifier exists whatever the response holds; a repeated
    // auction ID replaces the earlier notifier.
    mNotifiers.put(auctionID, new ApplovinNotifier());
    long startTime = System.currentTimeMillis();

    // Blocking POST whose timeout is the Builder's fixed 1000 ms, the same number the payload
    // sends as tmax.
    HttpResponse httpResponse =
        RequestSender.post(
                mConfiguration.getBidUrl(),
                mBidderData.getTimeoutMS(),
                getPayload(auctionID).toString());

    ApplovinBid bid = ApplovinBidBuilder.get(httpResponse, startTime);
    if (mNotifiers.containsKey(auctionID)) {
      mNotifiers.get(auctionID).setBid(bid);
    } else {
      BkLog.d(TAG, "Failed to find bidder in notifiers list");
    }

    return bid;
  }

  @Override
  public synchronized JSONObject getPayload(String auctionID) {
    // The payload reads the auction ID from the builder, so it must be set first. The builder is
    // shared by every request made through this bidder, hence synchronized.
    mBidderData.setAuctionId(auctionID);
    return ApplovinBidderPayloadBuilder.getPayload(mBidderData);
  }

  @Override
  public void notifyBidderWinner(String testSegment, @Nullable Waterfall waterfall, String auctionID) {

  }

  public static class Builder {
    /**
     * Sent as the impression id in every payload built from this Builder.
     */
    protected static final String IMPRESSION_ID =
        "AppLovin Ad Impression";

    private String mAppId;
    private String mPlatformId;
    private String mBidToken;
    private AppLovinAdFormat mAdFormat;
    private boolean mCoppa;
    private String mAuctionId;

    /**
     * Fixed to first price; the payload's at field carries its value.
     */
    private final FBAdBidAuctionType mAuctionType = FBAdBidAuctionType.FIRST_PRICE;

    public Builder(String appId, String platformId, AppLovinAdFormat adFormat, String bidToken) {
      mAppId = appId;
      mPlatformId = platformId;
      mAdFormat = adFormat;
      mBidToken = bidToken;
    }

    public Bidder build() {
      return new AppLovinBidder(this);
    }

    public Builder setCoppa(boolean coppa) {
      mCoppa = coppa;
      return this;
    }

    public Builder setAuctionId(String auctionId) {
      this.mAuctionId = auctionId;
      return this;
    }

    protected String getAppId() {
      return mAppId;
    }

    protected AppLovinAdFormat getAdFormat() {
      return mAdFormat;
    }

    /**
     * Read from the device on each call rather than stored, so every payload reflects the current
     * limit-ad-tracking setting.
     */
    protected boolean getLmt() {
      return Utils.getLimitAdTrackingEnabled(BiddingKit.getAppContext());
    }

    protected boolean getCoppa() {
      return mCoppa;
    }

    protected String getPlatformId() {
      return mPlatformId;
    }

    protected FBAdBidAuctionType getAuctionType() {
      return mAuctionType;
    }

    protected String getBidToken() {
      return mBidToken;
    }

    protected String getImpressionId() {
      return IMPRESSION_ID;
    }

    protected int getTimeoutMS() {
      return 1000;
    }
    protected String getAuctionId() {
      return mAuctionId;
    }
  }

  @Override
  public void notifyDisplayWinner(String testSegment, @Nullable WaterfallEntry winnerEntry, String auctionID) {

    // A null entry returns before any notifier lookup, so nothing is forwarded.
    if (winnerEntry == null) {
      BkLog.e(TAG, "Received null winner entry to notify in display winner");
      return;
    }

    // Null when no bid was requested under this auction ID on this instance.
    ApplovinNotifier currentNotifier = mNotifiers.get(auctionID);

    if (currentNotifier != null) {
      currentNotifier.notifyDisplayWinner(testSegment, winnerEntry);
    } else {
      BkLog.e(TAG, "Applovin Bidder did not get to initialize notifier", new Throwable());
    }
  }
}
