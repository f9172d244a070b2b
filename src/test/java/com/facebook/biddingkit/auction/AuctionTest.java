/*
 * Drives Auction end to end against BidServer. It covers client auctions that rank bids into a
 * copy of the waterfall and log each bidder's outcome, and the auction and display notices along
 * with the win and loss calls. It also covers a bidder cut off by the timeout, and the rule that
 * an auction starts once and needs a non-empty base URL for a remote run. Finally, it covers
 * remote auctions that succeed, or fall back to the plain waterfall when the server is gone.
 */
package com.facebook.biddingkit.auction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.biddingkit.StandInServerBase;
import com.facebook.biddingkit.waterfall.Waterfall;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.Example.Entry;
import app.Example.ListWaterfall;

public class AuctionTest extends StandInServerBase {

    @Test
    public void clientAuctionPutsTheBidsIntoACopyAndSavesEachOutcome() throws Exception {
        // Prices of 2.5 and 1.5 become 250 and 150 cents, and the empty tapjoy query asks for no
        // bid.
        init(3000, "price=2.5", "price=1.5", "");
        Waterfall waterfall = new ListWaterfall(new Entry("network_a", 200));
        Auction auction = new Auction.Builder()
                .addBidder(facebookBuilder().build()).addBidder(applovin()).addBidder(tapjoy()).build();

        Waterfall result = run(listener -> auction.startAuction(waterfall, listener));

        // The expected order 250, 200, 150 ranks the bids around network_a by CPM.
        assertEquals(Arrays.asList("FACEBOOK_BIDDER 250.0", "network_a 200.0", "APPLOVIN_BIDDER 150.0"),
                entries(result));
        // The waterfall passed in is left unchanged, which shows the bids went into a copy.
        assertEquals(Collections.singletonList("network_a 200.0"), entries(waterfall));
        JSONObject eventLog = awaitEventLog();
        assertTrue(eventLog.getString("auction_id").length() > 0);
        JSONObject bidderData = eventLog.getJSONObject("bidder_data");
        JSONObject facebook = bidderData.getJSONObject("FACEBOOK_BIDDER");
        assertEquals("success", facebook.getString("result"));
        // cpm_cents and latency_ms must be JSON numbers, not strings.
        assertTrue(facebook.get("cpm_cents") instanceof Number && facebook.get("latency_ms") instanceof Number);
        assertEquals(250.0, facebook.getDouble("cpm_cents"), 0);
        // A bidder that answered without a bid is logged as no_bid rather than left out.
        assertEquals("no_bid", bidderData.getJSONObject("TAPJOY_BIDDER").getString("result"));
    }

    @Test
    public void notifiersGetTheAuctionResultAndTheShownEntry() throws Exception {
        // The tapjoy bid of 3, or 300 cents, now tops 250, 200 and 150.
        init(3000, "price=2.5", "price=1.5", "price=3");
        Auction auction = new Auction.Builder().setTestSegment("seg")
                .addBidder(facebookBuilder().build()).addBidder(applovin()).addBidder(tapjoy()).build();
        Waterfall result = run(listener -> auction.startAuction(new ListWaterfall(new Entry("network_a", 200)), listener));

        String auctionNotice = awaitRequest("GET /notify");
        // The auction id is taken from the first notice, so the later display notice and win call
        // can be matched against the same id.
        Matcher auctionId = Pattern.compile("auction=([^&]+)").matcher(auctionNotice);
        assertTrue(auctionId.find());
        assertTrue(auctionNotice, auctionNotice.contains(
                "&segment=seg&phase=auction&winner=TAPJOY_BIDDER&price=3.0&loss=102"));

        // The first entry of the result is the top one, the 300-cent tapjoy bid.
        auction.notifyDisplayWinner(result.entries().iterator().next());
        awaitRequest("GET /notify?auction=" + auctionId.group(1)
                + "&segment=seg&phase=display&winner=TAPJOY_BIDDER&price=3.0&loss=102");
        // The winner's win call carries the price and the auction id. The losing applovin bidder
        // gets a loss call with the winning price of 3.0.
        awaitRequest("GET /win/tapjoy?price=3.0&auction=" + auctionId.group(1) + " ");
        awaitRequest("GET /loss/applovin?price=3.0&loss=102 ");
    }

    @Test
    public void bidderPastTheTimeoutGivesNoBid() throws Exception {
        // applovin answers after 2000 ms, well past the 700 ms timeout, so only the facebook bid
        // gets in.
        init(700, "price=2.5", "price=1.5&delay=2000", "");
        Auction auction = new Auction.Builder().addBidder(facebookBuilder().build()).addBidder(applovin()).build();

        Waterfall result = run(listener -> auction.startAuction(new ListWaterfall(), listener));

        assertEquals(Collections.singletonList("FACEBOOK_BIDDER 250.0"), entries(result));
        // The late bidder's outcome is logged as timeout.
        assertEquals("timeout",
                awaitEventLog().getJSONObject("bidder_data").getJSONObject("APPLOVIN_BIDDER").getString("result"));
    }

    @Test
    public void anAuctionStartsOnceAndARemoteOneNeedsABaseUrl() throws Exception {
        init(3000, "", "", "");
        Auction auction = new Auction.Builder().addBidder(tapjoy()).build();
        // run waits for the first auction to finish before the restart attempts below.
        run(listener -> auction.startAuction(new ListWaterfall(), listener));

        assertThrows(IllegalStateException.class, () -> auction.startAuction(new ListWaterfall(), waterfall -> { }));
        // A started auction refuses a remote start as well as a second client start.
        assertThrows(IllegalStateException.class,
                () -> auction.startRemoteAuction(mUrl, new ListWaterfall(), waterfall -> { }));
        // A fresh auction rejects an empty base URL.
        assertThrows(IllegalArgumentException.class,
                () -> new Auction.Builder().build().startRemoteAuction("", new ListWaterfall(), waterfall -> { }));
    }

    @Test
    public void remoteAuctionTakesTheServerBidsAndReportsTheShownEntry() throws Exception {
        init(3000, "", "", "");
        Auction auction = new Auction.Builder().addBidder(facebookBuilder().build()).addBidder(tapjoy()).build();
        Waterfall waterfall = new ListWaterfall(new Entry("network_a", 200));

        Waterfall result = run(listener ->
                auction.startRemoteAuction(mUrl + "/app?FACEBOOK_BIDDER=250", waterfall, listener));

        assertEquals(Arrays.asList("FACEBOOK_BIDDER 250.0", "network_a 200.0"), entries(result));
        // The trailing space shows that the query FACEBOOK_BIDDER=250 stays after the inserted
        // /auction path and that nothing follows it.
        String request = awaitRequest("POST /app/auction?FACEBOOK_BIDDER=250 ");
        // Both bidders' payloads go into the posted body, and each payload starts with its id
        // field.
        assertTrue(request, request.contains("{\"bidder\":\"FACEBOOK_BIDDER\",\"payload\":{\"id\":"));
        assertTrue(request, request.contains("{\"bidder\":\"TAPJOY_BIDDER\",\"payload\":{\"id\":"));
        auction.notifyDisplayWinner(result.entries().iterator().next());
        // The notice keeps the base query and appends its own parameters after it.
        String notice = awaitRequest("GET /app/notify?FACEBOOK_BIDDER=250&");
        // cpm_cents=250.0 comes from Double.toString of the winner's cents.
        assertTrue(notice, notice.contains("winner=FACEBOOK_BIDDER") && notice.contains("cpm_cents=250.0")
                && notice.contains("auction_id="));

        // With the server stopped, the POST fails and requestBids returns null, but the listener
        // still gets a waterfall. The reused waterfall holds only network_a, because the remote
        // run above did not change it.
        mServer.stop();
        Auction failing = new Auction.Builder().addBidder(tapjoy()).build();
        assertEquals(Collections.singletonList("network_a 200.0"),
                entries(run(listener -> failing.startRemoteAuction(mUrl + "/app", waterfall, listener))));
    }
}
