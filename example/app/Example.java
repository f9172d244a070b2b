/*
 * Runs one auction end to end as a JUnit test under Robolectric. It starts a BidServer, points the
 * library's configuration at it, builds a two-entry waterfall and an auction of three bidders, and
 * waits for the listener. It then prints the resulting waterfall, reports the top entry as
 * displayed, and prints the requests the server recorded. ListWaterfall and Entry are the app-side
 * Waterfall and WaterfallEntry that the auction reads and inserts bids into. BiddingKit.init runs
 * before the bidders and the auction are built.
 */
package app;

import android.app.Application;

import com.facebook.biddingkit.applovin.AppLovinBidder;
import com.facebook.biddingkit.auction.Auction;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.AppLovinAdFormat;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.facebook.biddingkit.gen.TapjoyAdFormat;
import com.facebook.biddingkit.tapjoy.TapjoyBidder;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import bidserver.BidServer;

/**
 * The app's part of an auction, run on Robolectric against the stand-in server:
 * mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        BidServer server = new BidServer(0);
        String url = server.getUrl();
        Application app = RuntimeEnvironment.getApplication();
        // Every URL is built from the server's URL. timeout_ms 3000 is the auction's overall wait
        // for bids, and the notify URL carries the macros that FacebookNotifier fills in.
        BiddingKit.init(app, "{\"auction\": {\"timeout_ms\": 3000},"
                + " \"facebook\": {\"bid_url\": \"" + url + "/bid/facebook?price=2.5\", \"notify_url\": \""
                + url + "/notify?auction=${AUCTION_ID}&phase=${PHASE}&winner=${WINNER}&price=${AUCTION_PRICE}\"},"
                + " \"applovin\": {\"bid_url\": \"" + url + "/bid/applovin?price=1.5\"},"
                + " \"tapjoy\": {\"bid_url\": \"" + url + "/bid/tapjoy?price=0.8\"}}");

        // CPMs are in cents, so network_a is worth 2 dollars; ListWaterfall orders them with
        // network_a first.
        Waterfall waterfall = new ListWaterfall(new Entry("network_a", 200), new Entry("network_b", 100));
        Auction auction = new Auction.Builder()
                .addBidder(new FacebookBidder.Builder("fb-app", "fb-placement",
                        FacebookAdBidFormat.INTERSTITIAL, "fb-token").build())
                .addBidder(new AppLovinBidder.Builder("al-app", "al-platform",
                        AppLovinAdFormat.INTERSTITIAL, "al-token").build())
                .addBidder(new TapjoyBidder.Builder("tj-key", "tj-placement",
                        TapjoyAdFormat.REWARDED_VIDEO, "tj-token").build())
                .build();
        // Capacity 1 is enough for the one waterfall the listener hands over.
        BlockingQueue<Waterfall> result = new ArrayBlockingQueue<>(1);
        auction.startAuction(waterfall, result::add);

        // Waits at most 10 seconds, well past the 3000 ms auction timeout.
        Waterfall withBids = result.poll(10, TimeUnit.SECONDS);
        System.out.println("Waterfall after the auction:");
        for (WaterfallEntry entry : withBids.entries()) {
            System.out.println("  " + entry.getEntryName() + " " + entry.getCPMCents());
        }
        // The first entry has the highest CPM, because ListWaterfall keeps its entries in
        // descending order.
        auction.notifyDisplayWinner(withBids.entries().iterator().next());
        // Gives the notification requests time to reach the server before its recorded requests
        // are printed.
        Thread.sleep(2000);
        System.out.println("The stand-in received:");
        for (String request : server.getRequests()) {
            System.out.println("  " + request);
        }
        server.stop();
    }

    /** The app's waterfall: its entries, highest CPM first. */
    public static class ListWaterfall implements Waterfall {
        private final List<WaterfallEntry> mEntries = new ArrayList<>();

        public ListWaterfall(WaterfallEntry... entries) {
            for (WaterfallEntry entry : entries) {
                insert(entry);
            }
        }

        @Override
        public Waterfall createWaterfallCopy() {
            // Re-inserting the already sorted entries keeps their order, since ties go after
            // existing entries; the new list holds the same entry objects.
            return new ListWaterfall(mEntries.toArray(new WaterfallEntry[0]));
        }

        @Override
        public void insert(Bid bid) {
            // Bid prices are already in cents: a bid priced 2.5 dollars in its response reads as
            // 250 and lands ahead of network_a at 200.
            insert(new Entry(bid.getBidderName(), bid.getPrice()));
        }

        private void insert(WaterfallEntry entry) {
            int index = 0;
            // Skips every entry whose CPM is greater than or equal to the new one, so equal CPMs
            // keep insertion order. For example, inserting 100 into [200, 100] puts it at index 2.
            while (index < mEntries.size() && mEntries.get(index).getCPMCents() >= entry.getCPMCents()) {
                index++;
            }
            mEntries.add(index, entry);
        }

        @Override
        public Iterable<WaterfallEntry> entries() {
            // Returns the live list, so later inserts show up in it.
            return mEntries;
        }
    }

    public static class Entry implements WaterfallEntry {
        private final String mName;
        private final double mCpmCents;

        public Entry(String name, double cpmCents) {
            mName = name;
            mCpmCents = cpmCents;
        }

        @Override
        public String getEntryName() {
            return mName;
        }

        @Override
        public double getCPMCents() {
            return mCpmCents;
        }
    }
}
