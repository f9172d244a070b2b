/*
 * Sends the kept bid's win or loss URL once the displayed ad is known. setBid must be given a bid
 * first; while none is set, notifyDisplayWinner returns at once. The request is a blocking GET
 * with a 2000 ms timeout, and its response is only logged.
 */
package com.facebook.biddingkit.applovin;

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
 * AppLovin specific implementation of {@link Notifier}: fires the bid's win or loss URL.
 */
class ApplovinNotifier implements Notifier {
  private static final String TAG = "ApplovinNotifier";
  private static final String AUCTION_LOSS_CODE = "${AUCTION_LOSS}";
  private static final String AUCTION_PRICE = "${AUCTION_PRICE}";
  private static final int DEFAULT_TIMEOUT_MS = 2000;

  @Nullable private ApplovinBid mBid;

  void setBid(@Nullable ApplovinBid bid) {
    mBid = bid;
  }

  /**
   * Nothing is sent after the auction itself; only the display outcome is reported.
   */
  @Override
  public void notifyBidderWinner(String testSegment, Waterfall waterfall) {
  }

  @Override
  public void notifyDisplayWinner(String testSegment, WaterfallEntry winnerEntry) {
    if (mBid == null) {
      return;
    }
    // Uses the nurl unchanged when the bidder's own entry was shown. Otherwise it uses the lurl
    // with the loss code 102 (OUTBID); either URL then gets the winner's price.
    String notifyUrl = AppLovinBidder.NAME.equals(winnerEntry.getEntryName())
        ? mBid.getNurl()
        : mBid.getLurl().replace(AUCTION_LOSS_CODE, LossCode.OUTBID.getStringValue());
    // Missing URLs read as "", so a bid without the needed URL sends nothing.
    if (TextUtils.isEmpty(notifyUrl)) {
      return;
    }
    // The price is in dollars: 250 CPM cents becomes "2.5".
    notifyUrl = notifyUrl.replace(AUCTION_PRICE, Double.toString(winnerEntry.getCPMCents() / 100.0));
    HttpResponse response = RequestSender.get(notifyUrl, DEFAULT_TIMEOUT_MS);
    BkLog.d(TAG, "AppLovin notified with http status "
        + (response == null ? "null" : String.valueOf(response.getStatus())));
  }
}
