/*
 * Tests the bidders one at a time. It covers a standalone bid fetched through a callback, whose
 * notifier reports the shown entry, and the failure message when no bid comes. For each of the
 * three bidders, it checks the OpenRTB request body that gets posted and the price and payload
 * read back. It also checks the null results for no bid and for a missing bid URL.
 */
package com.facebook.biddingkit.bidders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.biddingkit.StandInServerBase;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.facebook.bidder.FacebookBid;
import com.facebook.biddingkit.gen.Bid;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.Example.Entry;

public class BiddersTest extends StandInServerBase {

    /** Asks for a standalone bid; answers the bid, or the failure message. */
    private static Object retrieveBid() throws InterruptedException {
        // Typed Object so the bid and the failure message can share one single-slot queue. poll
        // gives null after 10 s if neither callback runs.
        BlockingQueue<Object> outcome = new ArrayBlockingQueue<>(1);
        facebookBuilder().buildWithNotifier().retrieveBidWithNotificationCompleted(new BidResponseCallback() {
            @Override
            public void handleBidResponse(FacebookBid bid) {
                outcome.add(bid);
            }

            @Override
            public void handleBidResponseFailure(String message) {
                outcome.add(message);
            }
        });
        return outcome.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void standaloneBidCarriesItsNotifier() throws Exception {
        init(3000, "price=2.5", "", "");

        FacebookBid bid = (FacebookBid) retrieveBid();

        assertEquals(250.0, bid.getPrice(), 0);
        assertEquals("facebook ad for fb-placement", bid.getPayload());
        // A standalone request marks its source in the posted body.
        assertTrue(awaitRequest("POST /bid/facebook").contains("\"source\":\"standalone\""));
        // The notifier reports network_a at 300 cents as the shown entry, and the notice gives
        // that as price=3.0.
        bid.getNotifier().notifyDisplayWinner("seg", new Entry("network_a", 300));
        String notice = awaitRequest("GET /notify");
        assertTrue(notice, notice.contains("&segment=seg&phase=display&winner=network_a&price=3.0&loss=102"));
    }

    @Test
    public void noBidIsAFailure() throws Exception {
        init(3000, "", "", "");

        // An empty facebook query gets no bid, which reaches handleBidResponseFailure with this
        // exact message.
        assertEquals("Failed to get a bid", retrieveBid());
    }

    @Test
    public void eachBidderPostsItsPayloadAndReadsItsBid() throws Exception {
        init(3000, "price=2.5", "price=1.5", "price=0.8");
        // Each row pairs the payload expected back with a fragment that the posted body must
        // contain for that bidder's ad format.
        String[][] expected = {
                {"facebook ad for fb-placement", "\"tagid\":\"fb-placement\",\"instl\":0,\"banner\":{\"h\":50,\"w\":320}"},
                {"applovin ad for al-app", "\"video\":{\"h\":480,\"w\":320,\"ext\":{\"videotype\":\"rewarded\"}}"},
                {"tapjoy ad for tj-placement", "\"video\":{\"ext\":{\"rewarded\":0,\"isSkippable\":1}}"}};
        InternalAuctionBidderWithNotifier[] bidders = {(InternalAuctionBidderWithNotifier) facebookBuilder().build(),
                (InternalAuctionBidderWithNotifier) applovin(), (InternalAuctionBidderWithNotifier) tapjoy()};
        // price=0.8 gives 80 cents. The 1e-9 tolerance below allows for the cents not being
        // exactly 80.0 in floating point.
        double[] cents = {250, 150, 80};

        // Relies on requestBid returning only once its bid is back, so the i-th recorded request
        // belongs to the i-th bidder.
        for (int i = 0; i < bidders.length; i++) {
            Bid bid = bidders[i].requestBid("auction-" + i);
            assertEquals(cents[i], bid.getPrice(), 1e-9);
            assertEquals(expected[i][0], bid.getPayload());
            String request = mServer.getRequests().get(i);
            // The auction id passed to requestBid becomes the request's id, ahead of the imp
            // array.
            assertTrue(request, request.contains("{\"id\":\"auction-" + i + "\",\"imp\":[{"));
            assertTrue(request, request.contains(expected[i][1]));
        }

        // With every query empty, requestBid gives null for no bid.
        init(3000, "", "", "");
        assertNull(((InternalAuctionBidderWithNotifier) tapjoy()).requestBid("no-bid"));
        // A configuration with no applovin section leaves that bidder without a bid URL, and its
        // requestBid then gives null as well.
        BiddingKit.init(RuntimeEnvironment.getApplication(), "{}");
        assertNull(((InternalAuctionBidderWithNotifier) applovin()).requestBid("no-url"));
    }
}
