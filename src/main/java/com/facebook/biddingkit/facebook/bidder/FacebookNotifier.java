/*
 * Reports auction and display outcomes for one auction to the configured notify URL. It fills the
 * ${...} macros with the auction ID, test segment, phase ("auction" or "display"), winner name,
 * price in dollars, and a loss code. The auction ID is fixed at construction. An optional
 * FacebookBid, given through setFacebookBid, takes part in choosing the auction winner. Each
 * notification is a blocking GET with a 2000 ms timeout whose response is only logged, and nothing
 * is sent when the notify URL is empty.
 */
package com.facebook.biddingkit.facebook.bidder;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.biddingkit.bidders.LossCode;
import com.facebook.biddingkit.bidders.Notifier;
import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.RequestSender;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

/**
 * Facebook specific implementation of {@link Notifier}: sends the configured notify URL, its
 * macros filled, once for the auction's result and once for the ad shown.
 */
class FacebookNotifier implements Notifier {
  private static final String TAG = "FacebookNotifier";
  private static final String AUCTION_ID = "${AUCTION_ID}";
  private static final String TEST_SEGMENT = "${TEST_SEGMENT}";
  private static final String PHASE = "${PHASE}";
  private static final String WINNER = "${WINNER}";
  private static final String AUCTION_PRICE = "${AUCTION_PRICE}";
  private static final String AUCTION_LOSS_CODE = "${AUCTION_LOSS}";
  private static final int DEFAULT_TIMEOUT_MS = 2000;

  /**
   * Read from the builder when the notifier is built; later changes to the builder don't reach it.
   */
  private final String mAuctionId;
  private final FacebookConfig mConfiguration;
  /**
   * When null, only waterfall entries compete in notifyBidderWinner.
   */
  @Nullable private FacebookBid mFacebookBid;

  /**
   * Keeps the builder's auction ID as it is now.
   */
  FacebookNotifier(FacebookBidder.Builder bidderData, FacebookConfig configuration) {
    this(bidderData.getAuctionId(), configuration);
  }

  FacebookNotifier(String auctionId, FacebookConfig configuration) {
    mAuctionId = auctionId;
    mConfiguration = configuration;
  }

  void setFacebookBid(@Nullable FacebookBid bid) {
    mFacebookBid = bid;
  }

  /**
   * The winner is the highest of the waterfall's entries and of this notifier's own bid.
   */
  @Override
  public void notifyBidderWinner(String testSegment, Waterfall waterfall) {
    // With no bid and an empty waterfall, the winner stays "" at 0 cents.
    String winnerName = "";
    double winnerCents = 0;
    if (mFacebookBid != null) {
      winnerName = FacebookBidder.NAME;
      winnerCents = mFacebookBid.getPrice();
    }
    for (WaterfallEntry entry : waterfall.entries()) {
      // When there is no own bid, the first entry always takes the lead. After that, only a
      // strictly higher CPM replaces the leader, so ties keep the earlier one. For example, an own
      // bid of 250 against entries 200 and 100 yields FacebookBidder.NAME at 250.
      if (winnerName.isEmpty() || entry.getCPMCents() > winnerCents) {
        winnerName = entry.getEntryName();
        winnerCents = entry.getCPMCents();
      }
    }
    sendNotification("auction", testSegment, winnerName, winnerCents);
  }

  @Override
  public void notifyDisplayWinner(String testSegment, WaterfallEntry winnerEntry) {
    sendNotification("display", testSegment, winnerEntry.getEntryName(), winnerEntry.getCPMCents());
  }

  private void sendNotification(String phase, String testSegment, String winnerName,
                                double winnerCents) {
    String notifyUrl = mConfiguration.getNotifyUrl();
    if (TextUtils.isEmpty(notifyUrl)) {
      return;
    }
    // The loss code is 0 when FacebookBidder.NAME won and 102 otherwise.
    LossCode lossCode = FacebookBidder.NAME.equals(winnerName) ? LossCode.WIN : LossCode.OUTBID;
    // replace swaps every literal occurrence, and a macro missing from the URL is simply left
    // alone. The price goes from cents to dollars: 250 becomes "2.5".
    notifyUrl = notifyUrl.replace(AUCTION_ID, mAuctionId)
        .replace(TEST_SEGMENT, testSegment)
        .replace(PHASE, phase)
        .replace(WINNER, winnerName)
        .replace(AUCTION_PRICE, Double.toString(winnerCents / 100.0))
        .replace(AUCTION_LOSS_CODE, lossCode.getStringValue());
    // Blocks the calling thread for up to 2000 ms; a null response is logged as "null".
    HttpResponse response = RequestSender.get(notifyUrl, DEFAULT_TIMEOUT_MS);
    BkLog.d(TAG, "Facebook notified of the " + phase + " with http status "
        + (response == null ? "null" : String.valueOf(response.getStatus())));
  }
}
