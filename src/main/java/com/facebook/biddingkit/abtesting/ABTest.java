package com.facebook.biddingkit.abtesting;

/**
 * The app's A/B test: tells which segment the user is in now.
 */
public interface ABTest {

    /**
     * Returns the segment in force at the time of the call.
     */
    ABTestSegment getCurrent();
}
