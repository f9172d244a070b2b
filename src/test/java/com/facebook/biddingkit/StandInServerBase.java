/*
 * Base class for the Robolectric tests. Each test gets a new BidServer, created with port 0, and
 * every helper points at that server's URL. Helpers write the library's JSON configuration, build
 * the three bidders, and run an auction until its listener fires. They also poll the server's
 * recorded requests and the event log database, because the library reports its results on other
 * threads.
 */
package com.facebook.biddingkit;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.facebook.biddingkit.applovin.AppLovinBidder;
import com.facebook.biddingkit.auction.AuctionListener;
import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.AppLovinAdFormat;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.facebook.biddingkit.gen.TapjoyAdFormat;
import com.facebook.biddingkit.tapjoy.TapjoyBidder;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import bidserver.BidServer;

/**
 * Runs each test on Robolectric with the library pointed at a fresh stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInServerBase {
    protected BidServer mServer;
    protected String mUrl;

    /**
     * A new server is made for each test, so each test's checks on getRequests look at a server
     * made for that test.
     */
    @Before
    public void startServer() throws Exception {
        mServer = new BidServer(0);
        mUrl = mServer.getUrl();
    }

    @After
    public void stopServer() {
        // JUnit runs @After even when the test fails, so the server is stopped either way.
        mServer.stop();
    }

    /** Inits the library; each network's bid URL gets its query ("" asks for no bid). */
    protected void init(long timeoutMs, String facebookQuery, String applovinQuery, String tapjoyQuery) {
        // Each bid URL is the server URL, then /bid/<network>?, then the query; for example, a
        // tapjoyQuery of "price=3" gives .../bid/tapjoy?price=3. The notify URL carries ${...}
        // placeholders, which the tests expect to find filled in. Some tests call init again to
        // change the configuration partway through.
        BiddingKit.init(RuntimeEnvironment.getApplication(), "{\"auction\": {\"timeout_ms\": " + timeoutMs + "},"
                + " \"facebook\": {\"bid_url\": \"" + mUrl + "/bid/facebook?" + facebookQuery + "\", \"notify_url\": \""
                + mUrl + "/notify?auction=${AUCTION_ID}&segment=${TEST_SEGMENT}&phase=${PHASE}&winner=${WINNER}"
                + "&price=${AUCTION_PRICE}&loss=${AUCTION_LOSS}\"},"
                + " \"applovin\": {\"bid_url\": \"" + mUrl + "/bid/applovin?" + applovinQuery + "\"},"
                + " \"tapjoy\": {\"bid_url\": \"" + mUrl + "/bid/tapjoy?" + tapjoyQuery + "\"}}");
    }

    protected static FacebookBidder.Builder facebookBuilder() {
        // Left unbuilt so a test can call build() for an auction or buildWithNotifier() for a
        // standalone bid.
        return new FacebookBidder.Builder("fb-app", "fb-placement", FacebookAdBidFormat.BANNER_320_50, "fb-token");
    }

    protected static Bidder applovin() {
        return new AppLovinBidder.Builder("al-app", "al-platform", AppLovinAdFormat.REWARDED_VIDEO, "al-token").build();
    }

    protected static Bidder tapjoy() {
        return new TapjoyBidder.Builder("tj-key", "tj-placement", TapjoyAdFormat.INTERSTITIAL, "tj-token").build();
    }

    /** Starts an auction and waits for its waterfall; null when none comes. */
    protected static Waterfall run(Consumer<AuctionListener> start) throws InterruptedException {
        // The queue holds one item and the listener is result::add, so a second listener call
        // would throw from add on the thread that makes that call.
        BlockingQueue<Waterfall> result = new ArrayBlockingQueue<>(1);
        start.accept(result::add);
        // Waits at most 10 s; a null result means the listener never ran.
        return result.poll(10, TimeUnit.SECONDS);
    }

    /** The entries as "NAME CPM". */
    protected static List<String> entries(Waterfall waterfall) {
        List<String> entries = new ArrayList<>();
        for (WaterfallEntry entry : waterfall.entries()) {
            // getCPMCents is a double, so 250 prints as "FACEBOOK_BIDDER 250.0".
            entries.add(entry.getEntryName() + " " + entry.getCPMCents());
        }
        return entries;
    }

    /** Waits for the stand-in to receive a request whose line starts with the prefix. */
    protected String awaitRequest(String prefix) throws InterruptedException {
        // Checks up to 100 times. The sleep sits in the update clause, so it runs after every pass
        // that finds nothing, about 5 s in all.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            for (String request : mServer.getRequests()) {
                if (request.startsWith(prefix)) {
                    return request;
                }
            }
        }
        // The message lists every recorded request, to show what arrived instead.
        throw new AssertionError("No " + prefix + " in " + mServer.getRequests());
    }

    /** Waits for the newest event log row in SQLite. */
    protected static JSONObject awaitEventLog() throws Exception {
        // Repeats the database name from EventLogDatabaseAdapter, whose constant is
        // package-private to the logging package.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("biddingkit_event_log.db");
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            // The database is opened read-only on each pass and closed by try-with-resources, so
            // polling does not keep the file open between passes.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = db.rawQuery("SELECT json_data FROM event_log", null)) {
                // moveToLast takes the query's final row. False means no row is saved yet, so the
                // loop tries again.
                if (cursor.moveToLast()) {
                    return new JSONObject(cursor.getString(0));
                }
            } catch (SQLiteException notYet) {
                // The database or its table is not created yet.
            }
        }
        throw new AssertionError("No event log saved");
    }
}
