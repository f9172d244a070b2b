/*
 * Holds one auction's bid. When told the display winner, it builds the win or loss URL from that
 * bid and sends a GET. TapjoyBidder creates it per auction ID before the bid request and sets the
 * bid afterward; without a bid nothing is sent.
 */
package com.facebook.biddingkit.tapjoy;

import android.text.TextUtils;

import com.facebook.biddingkit.bidders.LossCode;
import com.facebook.biddingkit.bidders.Notifier;
import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.RequestSender;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

/**
 * Tapjoy specific implementation of {@link Notifier}.
 * Builds and fires the win or loss URL for one auction's bid.
 */
class TapjoyNotifier implements Notifier {
    private static final String TAG = "TapjoyNotifier";
    private static final String AUCTION_LOSS_CODE = "${AUCTION_LOSS}";
    private static final String AUCTION_PRICE = "${AUCTION_PRICE}";
    private static final String AUCTION_ID = "${AUCTION_ID}";
    /**
     * Notification GETs time out after 2000 ms, twice the bid request's timeout.
     */
    private final int DEFAULT_TIMEOUT_MS = 2000;

    private TapjoyBid mBid;
    private String mAuctionID;

    public TapjoyNotifier(String auctionID) {
        mAuctionID = auctionID;
    }

    protected void setBid(TapjoyBid bid) {
        mBid = bid;
    }

    @Override
    public void notifyBidderWinner(String testSegment, final Waterfall waterfall) {
        return;
    }

    /**
     * processUrl returns an empty string when there is no bid, so no request is made in that case.
     */
    @Override
    public void notifyDisplayWinner(String testSegment, final WaterfallEntry winnerEntry) {
        String notifyUrl = processUrl(winnerEntry);
        if (TextUtils.isEmpty(notifyUrl)) {
            return;
        }

        HttpResponse response = RequestSender.get(notifyUrl, getTimeout());
        BkLog.d(TAG, "Tapjoy notified with http status " + (response == null ? "null" : String.valueOf(response.getStatus())));
    }

    /**
     * An entry named TAPJOY_BIDDER selects nurl. Any other name, or a null entry, selects lurl and
     * fills the loss macro with OUTBID. Price and auction ID macros are then filled in both cases,
     * and replace leaves a URL without a given macro unchanged.
     */
    protected String processUrl(final WaterfallEntry winnerEntry) {
        String notifyUrl;

        if (mBid == null) {
            return "";
        }

        if (winnerEntry != null && TapjoyBidder.NAME.equals(winnerEntry.getEntryName())) {
            notifyUrl = mBid.getNurl();
        } else {
            notifyUrl = mBid.getLurl();
            notifyUrl = notifyUrl.replace(AUCTION_LOSS_CODE, LossCode.OUTBID.getStringValue());
        }

        // The price is in dollars: 250 CPM cents becomes "2.5"; a null winnerEntry gives "0.0".
        notifyUrl = notifyUrl.replace(AUCTION_PRICE, Double.toString(winnerEntry == null ? 0 : winnerEntry.getCPMCents() / 100.0));
        notifyUrl = notifyUrl.replace(AUCTION_ID, mAuctionID);

        return notifyUrl;
    }

    private int getTimeout() {
        return DEFAULT_TIMEOUT_MS;
    }
}
