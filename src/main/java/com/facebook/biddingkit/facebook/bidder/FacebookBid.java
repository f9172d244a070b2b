package com.facebook.biddingkit.facebook.bidder;

import android.support.annotation.Nullable;

import com.facebook.biddingkit.bidders.Notifier;
import com.facebook.biddingkit.bidders.OpenRtbBid;
import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.HttpStatusCode;

/**
 * A bid of Facebook, with the status of its response. A bid had outside an auction carries the
 * notifier through which the app reports its outcome.
 */
public class FacebookBid extends OpenRtbBid {
  private final HttpStatusCode mStatusCode;
  @Nullable private Notifier mNotifier;

  FacebookBid(HttpResponse response) {
    // The response must not be null here; FacebookBidBuilder checks it before calling.
    super(response.getBodyAsString());
    // The status is kept alongside whatever bid the body held.
    mStatusCode = HttpStatusCode.fromStatus(response.getStatus());
  }

  @Override
  public String getBidderName() {
    return FacebookBidder.NAME;
  }

  public HttpStatusCode getStatusCode() {
    return mStatusCode;
  }

  void setNotifier(Notifier notifier) {
    mNotifier = notifier;
  }

  @Nullable
  public Notifier getNotifier() {
    return mNotifier;
  }
}
