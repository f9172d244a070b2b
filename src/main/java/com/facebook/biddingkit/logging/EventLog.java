/*
 * Collects the logging data of one auction: an auction id, an exception text, and per-ad-unit
 * string values (result, error, CPM cents, latency) held in a nested map keyed by ad unit id.
 * Numeric values are stored as strings and parsed back into numbers only when getJsonData turns
 * the map into JSON. saveEvent hands this object to EventLogDatabaseAdapter on a background
 * AsyncTask. The database id is set separately through addDatabaseId.
 */
package com.facebook.biddingkit.logging;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLog {

    private static final String TAG = "EventLog";
    // Database table keys
    static final String ID = "ID";
    // Json keys
    static final String AUCTION_ID = "auction_id";
    static final String RESULT = "result";
    static final String ERROR = "error";
    static final String CPM_CENTS = "cpm_cents";
    static final String LATENCY_MS = "latency_ms";
    static final String BIDDER_DATA = "bidder_data";
    static final String EXCEPTION = "exception";

    private String mId;
    private String mAuctionId;
    /**
     * The outer key is the ad unit id, which the getters call the bidder. Each inner map ties the
     * RESULT, ERROR, CPM_CENTS and LATENCY_MS keys to string values, and the add methods create it
     * on first use.
     */
    private final Map<String, Map<String, String>> mBidderData = new HashMap<>();
    private String mException;

    public EventLog() {
    }

    public void addAuctionId(String auctionId) {
        mAuctionId = auctionId;
    }

    protected String getAuctionId() {
        // A null or empty id reads back as an empty string, so callers never get null here.
        return TextUtils.isEmpty(mAuctionId) ? "" : mAuctionId;
    }

    public void addException(String exception) {
        mException = exception;
    }

    protected String getException() {
        return TextUtils.isEmpty(mException) ? "" : mException;
    }

    protected void addDatabaseId(String id) {
        mId = id;
    }

    protected String getDatabaseId() {
        return mId;
    }

    public void addError(String adUnitId, String error) {
        // Null or empty input is dropped, so no empty inner map is created for it; a later call
        // for the same ad unit replaces the earlier error.
        if (TextUtils.isEmpty(error) || TextUtils.isEmpty(adUnitId)) {
            return;
        }

        Map<String, String> adUnitMap = mBidderData.get(adUnitId);
        if (adUnitMap == null) {
            adUnitMap = new HashMap<>();
            mBidderData.put(adUnitId, adUnitMap);
        }

        adUnitMap.put(ERROR, error);
    }

    protected String getError(String bidder) {
        // Throws NullPointerException when nothing was added for this bidder, because the outer
        // lookup returns null; returns null when the bidder has no error.
        return mBidderData.get(bidder).get(ERROR);
    }

    public void addLatencyMs(String adUnitId, long latencyMs) {
        // Stored as a decimal string, e.g. 250 becomes "250", so getLatencyMs and
        // getBidderJsonData can parse it back into a long.
        addLatencyMs(adUnitId, Long.toString(latencyMs));
    }

    public void addLatencyMs(String adUnitId, String latencyMs) {
        if (TextUtils.isEmpty(latencyMs) || TextUtils.isEmpty(adUnitId)) {
            return;
        }

        Map<String, String> adUnitMap = mBidderData.get(adUnitId);
        if (adUnitMap == null) {
            adUnitMap = new HashMap<>();
            mBidderData.put(adUnitId, adUnitMap);
        }

        adUnitMap.put(LATENCY_MS, latencyMs);
    }

    protected long getLatencyMs(String bidder) {
        // A missing bidder throws NullPointerException, and a bidder with no latency makes
        // parseLong throw NumberFormatException.
        return Long.parseLong(mBidderData.get(bidder).get(LATENCY_MS));
    }

    public void addResultData(String adUnitId, String resultData) {
        if (TextUtils.isEmpty(resultData) || TextUtils.isEmpty(adUnitId)) {
            return;
        }

        Map<String, String> adUnitMap = mBidderData.get(adUnitId);
        if (adUnitMap == null) {
            adUnitMap = new HashMap<>();
            mBidderData.put(adUnitId, adUnitMap);
        }

        adUnitMap.put(RESULT, resultData);
    }

    protected String getResultData(String bidder) {
        return mBidderData.get(bidder).get(RESULT);
    }

    public void addCpmCentsData(String adUnitId, double cpmCentsData) {
        // Double.toString keeps a decimal point, e.g. 150 becomes "150.0". The string overload
        // accepts any text, and non-numeric text makes getCpmCents and the JSON build throw
        // NumberFormatException.
        addCpmCentsData(adUnitId, Double.toString(cpmCentsData));
    }

    public void addCpmCentsData(String adUnitId, String cpmCentsData) {
        if (TextUtils.isEmpty(cpmCentsData) || TextUtils.isEmpty(adUnitId)) {
            return;
        }

        Map<String, String> adUnitMap = mBidderData.get(adUnitId);
        if (adUnitMap == null) {
            adUnitMap = new HashMap<>();
            mBidderData.put(adUnitId, adUnitMap);
        }

        adUnitMap.put(CPM_CENTS, cpmCentsData);
    }

    protected double getCpmCents(String bidder) {
        return Double.parseDouble(mBidderData.get(bidder).get(CPM_CENTS));
    }

    protected JSONObject getBidderJsonData(String bidder) throws JSONException {
        JSONObject jBidder = new JSONObject();
        if (!mBidderData.containsKey(bidder)) {
            return jBidder;
        }

        for (Map.Entry<String, String> entry : mBidderData.get(bidder).entrySet()) {
            if (CPM_CENTS.equals(entry.getKey())) {
                // CPM and latency go out as JSON numbers rather than strings, e.g. "150.0" becomes
                // 150.0; every other key stays a string.
                jBidder.put(entry.getKey(), Double.parseDouble(entry.getValue()));
            } else if (LATENCY_MS.equals(entry.getKey())) {
                jBidder.put(entry.getKey(), Long.parseLong(entry.getValue()));
            } else {
                jBidder.put(entry.getKey(), entry.getValue());
            }
        }

        return jBidder;
    }

    protected JSONObject getAllBidderJson() throws JSONException {
        JSONObject jBidderData = new JSONObject();

        // Each ad unit becomes one nested object, e.g.
        // {"unit1":{"latency_ms":250,"result":"win"}}.
        for (Map.Entry<String, Map<String, String>> entry : mBidderData.entrySet()) {
            String bidder = entry.getKey();
            jBidderData.put(bidder, getBidderJsonData(bidder));
        }

        return jBidderData;
    }

    protected JSONObject getJsonData() {
        JSONObject jData = new JSONObject();

        try {
            // Auction id and exception are left out when null or empty, unlike their getters,
            // which return an empty string.
            if (!TextUtils.isEmpty(mAuctionId)) {
                jData.put(AUCTION_ID, mAuctionId);
            }

            if (!TextUtils.isEmpty(mException)) {
                jData.put(EXCEPTION, mException);
            }

            // Bidder objects sit under bidder_data, apart from auction_id and exception.
            jData.put(BIDDER_DATA, getAllBidderJson());
        } catch (JSONException e) {
            // The partly filled object is still returned, so the event keeps whatever keys were
            // added before the failure.
            BkLog.e(TAG, "Failed to create json data", e);
        }

        return jData;
    }

    public void saveEvent() {
        // The insert runs off the calling thread. This same object is passed as the task
        // parameter, so any changes made to it before the task runs are what get stored.
        new AsyncTask<EventLog, Void, Void>() {
            @Override protected Void doInBackground(EventLog... params) {
                EventLogDatabaseAdapter.insertEntry(params[0]);
                return null;
            }
        }.execute(this);
    }
}
