/*
 * Each constant holds what FacebookBidderPayloadBuilder puts into an impression: the instl flag,
 * the label of the object carrying the size, then width and height in pixels.
 */
package com.facebook.biddingkit.gen;

/**
 * The ad formats an app bids on with Facebook.
 */
public enum FacebookAdBidFormat {
    /**
     * instl 0 marks the one format that isn't full-screen.
     */
    BANNER_320_50(0, "banner", 320, 50),
    INTERSTITIAL(1, "banner", 320, 480),
    REWARDED_VIDEO(1, "video", 320, 480);

    private final int mInstl;
    private final String mFormatLabel;
    private final int mWidth;
    private final int mHeight;

    FacebookAdBidFormat(int instl, String formatLabel, int width, int height) {
        mInstl = instl;
        mFormatLabel = formatLabel;
        mWidth = width;
        mHeight = height;
    }

    public int getInstl() {
        return mInstl;
    }

    public String getFormatLabel() {
        return mFormatLabel;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
