/*
 * Checks what Utils reports about the device under Robolectric's simulated Android runtime, and
 * how it picks the two highest-priced bidder entries from a waterfall.
 */
package com.facebook.biddingkit.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.facebook.biddingkit.waterfall.WaterfallEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.Example.Entry;
import app.Example.ListWaterfall;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void deviceInfo() {
        Context context = RuntimeEnvironment.getApplication();

        // The test expects an empty advertising ID and limit-ad-tracking off in this runtime.
        assertEquals("", Utils.getIdfa(context));
        assertFalse(Utils.getLimitAdTrackingEnabled(context));
        assertFalse(Utils.isLandscape(context));
        assertEquals(context.getPackageName(), Utils.getBundle(context));
        assertEquals("org.robolectric.default", Utils.getApplicationName(context));
        assertEquals("", Utils.getCarrier(context));
        // Robolectric's active network is a connected 2G mobile one.
        assertEquals(4, Utils.getConnectionType(context));
    }

    @Test
    public void firstAndSecondBiddersSkipPlainEntriesAndKeepTheEarlierOfATie() {
        Entry applovin = new Entry("APPLOVIN_BIDDER", 100);
        Entry facebook = new Entry("FACEBOOK_BIDDER", 300);
        Entry tapjoy = new Entry("TAPJOY_BIDDER", 300);
        Entry plain = new Entry("network_a", 500);

        // The plain entry at 500 is skipped although it outranks both bidders, so facebook at 300
        // leads and applovin at 100 comes second.
        assertArrayEquals(new WaterfallEntry[] {facebook, applovin},
                Utils.getFirstAndSecondBidderEntries(new ListWaterfall(applovin, plain, facebook)));
        // Facebook and tapjoy tie at 300, and facebook stays first because it comes earlier in the
        // list.
        assertArrayEquals(new WaterfallEntry[] {facebook, tapjoy},
                Utils.getFirstAndSecondBidderEntries(new ListWaterfall(facebook, tapjoy, applovin)));
        // A null waterfall yields a two-slot array of nulls instead of throwing.
        assertArrayEquals(new WaterfallEntry[2], Utils.getFirstAndSecondBidderEntries(null));
    }
}
