/*
 * Turns a FacebookBidder.Builder's settings into the JSON of an OpenRTB bid request. The request
 * holds one impression, the publisher ID, lmt, coppa, auction type, tmax, test flag, ext data, and
 * the bid token as user.buyeruid. Booleans go out as 1 or 0, and the at field takes the auction
 * type's number (1 first price, 2 second price). requestTime is stored as ext.request_time.
 */
package com.facebook.biddingkit.facebook.bidder;

import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the OpenRTB bid request of a Facebook bid, with the keys of the other networks' payloads.
 */
class FacebookBidderPayloadBuilder {
  private static final String TAG = "FacebookBidderPayloadBuilder";

  static JSONObject getPayload(FacebookBidder.Builder bidderData, long requestTime) {
    JSONObject payload = new JSONObject();
    // The puts are chained, so if one throws, the keys put before it stay and the later ones are
    // missing. The partly built payload is still logged and returned.
    try {
      payload.put("id", bidderData.getAuctionId())
          .put("imp", getImpField(bidderData))
          .put("app",
              new JSONObject().put("publisher", new JSONObject().put("id", bidderData.getAppId())))
          .put("device", new JSONObject().put("lmt", bidderData.getLmt() ? 1 : 0))
          .put("regs", new JSONObject().put("coppa", bidderData.getCoppa() ? 1 : 0))
          .put("at", bidderData.getAuctionType().getValue())
          .put("tmax", bidderData.getTimeoutMS())
          .put("test", bidderData.getTestMode() ? 1 : 0)
          .put("ext", new JSONObject()
              .put("platformid", bidderData.getPlatformId())
              .put("limited_data_use", bidderData.getLimitedDataUse() ? 1 : 0)
              .put("source", bidderData.getBiddingKitSource())
              .put("request_time", requestTime))
          .put("user", new JSONObject().put("buyeruid", bidderData.getBidToken()));
    } catch (JSONException e) {
      BkLog.e(TAG, "Creating Facebook Bidder Payload failed", e);
    }
    BkLog.d(TAG, "Bid request for Facebook: " + payload.toString());
    return payload;
  }

  /**
   * The format's object sits under its label; a null format adds none.
   */
  private static JSONArray getImpField(FacebookBidder.Builder bidderData) throws JSONException {
    JSONObject impressionObject = new JSONObject()
        .put("id", bidderData.getImpressionId())
        .put("tagid", bidderData.getPlacementId());
    FacebookAdBidFormat adFormat = bidderData.getAdFormat();
    // Without a format, the impression holds only id and tagid.
    if (adFormat != null) {
      // For example, INTERSTITIAL adds "instl": 1 and "banner": {"h": 480, "w": 320}.
      impressionObject.put("instl", adFormat.getInstl())
          .put(adFormat.getFormatLabel(),
              new JSONObject().put("h", adFormat.getHeight()).put("w", adFormat.getWidth()));
    }
    return new JSONArray().put(impressionObject);
  }
}
