/*
 * Checks that ABAuction runs only the bidders added for the segment the ABTest reports, in both
 * client and remote auctions. It also checks that a segment with no bidders runs nothing yet still
 * counts as started.
 */
package com.facebook.biddingkit.abtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.biddingkit.StandInServerBase;
import com.facebook.biddingkit.waterfall.Waterfall;

import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.Example.Entry;
import app.Example.ListWaterfall;

public class ABAuctionTest extends StandInServerBase {
    private String mCurrent = "a";
    private final ABTestSegment mSegmentA = () -> "a";
    private final ABTestSegment mSegmentB = () -> "b";
    /**
     * The segment reads mCurrent each time its name is asked for, so each test sets mCurrent
     * before it builds and starts an auction.
     */
    private final ABTest mAbTest = () -> () -> mCurrent;

    private ABAuction build() {
        return new ABAuction.Builder(mAbTest)
                .addBidder(mSegmentA, facebookBuilder().build())
                .addBidder(mSegmentB, applovin())
                .build();
    }

    @Test
    public void theAuctionOfTheCurrentSegmentRuns() throws Exception {
        // The facebook bid URL answers price=2.5 and the applovin one answers 1.5; the expected
        // entry shows 1.5 as 150.0 cents.
        init(3000, "price=2.5", "price=1.5", "");
        mCurrent = "b";
        ABAuction abAuction = build();

        Waterfall result = run(listener -> abAuction.startABAuction(new ListWaterfall(), listener));

        assertEquals(Collections.singletonList("APPLOVIN_BIDDER 150.0"), entries(result));
        // Without a Facebook bidder the default notifier gets the result.
        String notice = awaitRequest("GET /notify");
        // The auction-phase notice gives the price as 1.5, while the waterfall entry holds 150
        // cents.
        assertTrue(notice, notice.contains("&segment=b&phase=auction&winner=APPLOVIN_BIDDER&price=1.5"));
        abAuction.notifyDisplayWinner(new Entry("APPLOVIN_BIDDER", 150));
        // The trailing space matches the end of the request path, so nothing may follow price=1.5.
        awaitRequest("GET /win/applovin?price=1.5 ");

        mCurrent = "a";
        ABAuction remote = build();
        // Expects the remote auction to return the bid named in the base URL's query, 300 cents.
        assertEquals(Collections.singletonList("FACEBOOK_BIDDER 300.0"), entries(run(listener ->
                remote.startRemoteABAuction(mUrl + "/app?FACEBOOK_BIDDER=300", new ListWaterfall(), listener))));
        remote.notifyDisplayWinner(new Entry("FACEBOOK_BIDDER", 300));
        // Shows that the notice goes to the notify path under the base URL's /app path.
        awaitRequest("GET /app/notify?");
    }

    @Test
    public void anUnknownSegmentRunsNothing() throws Exception {
        init(3000, "price=2.5", "price=1.5", "");
        mCurrent = "c";
        ABAuction abAuction = build();

        BlockingQueue<Waterfall> result = new ArrayBlockingQueue<>(1);
        // Uses its own queue with a 1 s wait instead of run, which would wait 10 s for a listener
        // that never fires.
        abAuction.startABAuction(new ListWaterfall(), result::add);

        assertNull(result.poll(1, TimeUnit.SECONDS));
        // Not a single request, bid or notice, reaches the server.
        assertEquals(Collections.emptyList(), mServer.getRequests());
        // Even though no segment matched, a second start is refused.
        assertThrows(IllegalStateException.class, () -> abAuction.startABAuction(new ListWaterfall(), waterfall -> { }));
    }
}
