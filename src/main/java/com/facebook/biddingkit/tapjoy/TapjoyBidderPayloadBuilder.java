/*
 * Turns a TapjoyBidder.Builder into the JSON body of a bid request: auction ID, one impression,
 * app and device details, the COPPA flag, auction type and test flag. Boolean settings are sent as
 * 1 or 0. A static test switch, once enabled, blanks the app and device fields read from the
 * platform for all later payloads in the process.
 */
package com.facebook.biddingkit.tapjoy;

import android.os.Build;

import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.FBAdBidAuctionType;
import com.facebook.biddingkit.gen.TapjoyAdFormat;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TapjoyBidderPayloadBuilder {
    private static final String TAG = "TapjoyBidderPayloadBuilder";
    /**
     * This is separate from the Builder's test mode, which only sets the "test" field; this one
     * empties bundle, ifa, make, model and osv. Because it is static, it applies to every bidder.
     */
    private static boolean isTestMode = false;

    protected static JSONObject getPayload(TapjoyBidder.Builder bidderData) {
        JSONObject payload = new JSONObject();

        // If any put throws, the chain stops at that step and the partly filled object is still
        // returned after logging, so callers always get a non-null payload.
        try {
            payload
                .put("id", bidderData.getAuctionId())
                .put("imp", getImpFieldFromFormat(bidderData))
                .put("app", new JSONObject()
                    .put("bundle", getPackageName())
                    .put("ext", new JSONObject()
                        .put("sdk_key", bidderData.getAppId())
                        .put("placement_name", bidderData.getPlacementId())
                        .put("token", bidderData.getBidToken())
                    )
                )
                .put("device", new JSONObject()
                    .put("ifa", getIdfa())
                    .put("lmt", bidderData.getLmt() ? 1 : 0)
                    .put("make", getManufacturer())
                    .put("model", getModel())
                    .put("os", "Android")
                    .put("osv", getRelease())
                )
                .put("regs", new JSONObject()
                    .put("coppa", bidderData.getCoppa() ? 1 : 0)
                )
                .put("at", FBAdBidAuctionType.FIRST_PRICE.getValue())
                .put("test", bidderData.getTestMode() ? 1 : 0);
        } catch (JSONException ex) {
            BkLog.e(TAG, "Creating Tapjoy Bidder Payload failed", ex);
        }

        BkLog.d(TAG, "Bid request for Tapjoy: " + payload.toString());
        return payload;
    }

    /**
     * Builds a one-element impression array. The key holding the format details is the format's
     * own label, so each TapjoyAdFormat produces a differently named field.
     */
    private static JSONArray getImpFieldFromFormat(TapjoyBidder.Builder bidderData) throws JSONException {
        TapjoyAdFormat adBidFormat = bidderData.getAdFormat();

        return new JSONArray().put(new JSONObject().put("id", bidderData.getImpressionId())
            .put("displaymanager", "facebook")
            .put(adBidFormat.getFormatLabel(), getFormatField(adBidFormat))
        );
    }

    /**
     * The rewarded and skippable flags go under ext as JSON booleans, unlike the 1 or 0 integers
     * used elsewhere in the payload.
     */
    private static JSONObject getFormatField(TapjoyAdFormat adFormat) throws JSONException {
        return new JSONObject().put("ext", new JSONObject()
            .put("rewarded", adFormat.isRewarded())
            .put("isSkippable", adFormat.isSkippable())
        );
    }

    /**
     * An empty string comes either from test mode or from Utils when no advertising ID info is
     * available.
     */
    private static String getIdfa() {
        if (isTestMode) {
            return "";
        }
        return Utils.getIdfa(BiddingKit.getAppContext());
    }

    private static String getManufacturer() {
        if (isTestMode) {
            return "";
        }
        return Build.MANUFACTURER;
    }

    private static String getModel() {
        if (isTestMode) {
            return "";
        }
        return Build.MODEL;
    }

    private static String getRelease() {
        if (isTestMode) {
            return "";
        }
        return Build.VERSION.RELEASE;
    }

    private static String getPackageName() {
        if (isTestMode) {
            return "";
        }
        return BiddingKit.getAppContext().getPackageName();
    }

    /* package */
    static void enableTestMode() {
        // Nothing in this class resets the flag, so it stays on for the rest of the process.
        isTestMode = true;
    }
}
