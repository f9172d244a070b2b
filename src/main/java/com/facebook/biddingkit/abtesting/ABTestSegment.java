package com.facebook.biddingkit.abtesting;

/**
 * One segment of an {@link ABTest}.
 */
public interface ABTestSegment {

    /**
     * Returns the label that identifies this segment.
     */
    String getSegment();
}
