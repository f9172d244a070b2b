/*
 * Turns an AppLovinBidder.Builder into the JSON body of a bid request. The body holds the auction
 * id, a one-element impression array, publisher id, device and regulation flags, auction type,
 * timeout, platform id and bid token. The impression carries one or two size objects keyed by the
 * ad format's labels. Their width and height are chosen for the current screen orientation.
 */
package com.facebook.biddingkit.applovin;

import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.AppLovinAdFormat;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApplovinBidderPayloadBuilder {
  private final static String TAG = "ApplovinBidderPayloadBuilder";

  protected static JSONObject getPayload(AppLovinBidder.Builder bidderData) {
    JSONObject payload = new JSONObject();
    try {
      // Booleans are sent as numbers: lmt true becomes 1, false becomes 0, and coppa likewise.
      payload.put("id", bidderData.getAuctionId())
              .put("imp", getImpFieldFromFormat(bidderData))
              .put("app",
                      new JSONObject().put("publisher",
                              new JSONObject().put("id", bidderData.getAppId())))
              .put("device", new JSONObject().put("lmt", bidderData.getLmt() ? 1 : 0))
              .put("regs", new JSONObject().put("coppa", bidderData.getCoppa() ? 1 : 0))
              .put("at", bidderData.getAuctionType().getValue())
              .put("tmax", bidderData.getTimeoutMS())
              .put("ext", new JSONObject().put("platformid", bidderData.getPlatformId()))
              .put("user", new JSONObject().put("buyeruid", bidderData.getBidToken()));
    } catch (JSONException e) {
      // On failure the partly filled object is still logged and returned, holding whatever fields
      // were put before the exception.
      BkLog.e(TAG, "Creating Applovin Bidder Payload failed", e);
    }
    BkLog.d(TAG, "Bid request for Applovin: " + payload.toString());
    return payload;
  }


  private static JSONArray getImpFieldFromFormat(final AppLovinBidder.Builder bidderData) throws JSONException {
    AppLovinAdFormat adBidFormat = bidderData.getAdFormat();

    JSONObject impressionObject = new JSONObject()
            .put("id", bidderData.getImpressionId())
            .put("instl", adBidFormat.getInstl())
            .put(adBidFormat.getFormatLabel(), getFormatField(adBidFormat, adBidFormat.getFormatLabel()));

    // A second size object is added only when the format's second label is non-empty.
    if (!adBidFormat.getSecondFormatLabel().isEmpty()) {
      impressionObject.put(
              adBidFormat.getSecondFormatLabel(),
              getFormatField(adBidFormat, adBidFormat.getSecondFormatLabel()));
    }
    return new JSONArray().put(impressionObject);
  }

    private static JSONObject getFormatField(AppLovinAdFormat adFormat, String adString) throws JSONException {
        JSONObject formatField = new JSONObject()
                .put("h", adFormat.getHeight(Utils.isLandscape(BiddingKit.getAppContext())))
                .put("w", adFormat.getWidth(Utils.isLandscape(BiddingKit.getAppContext())));
        // The ext key is the label plus "type", so a label "video" would give "videotype"; ext is
        // left out when the format's rewarded value is empty.
        if (!adFormat.getRewarded().isEmpty()) {
            formatField.put("ext", new JSONObject().put(adString + "type", adFormat.getRewarded()));
        }
        return formatField;
    }
}
