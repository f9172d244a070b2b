package com.facebook.biddingkit.gen;

/**
 * The ad formats an app bids on with AppLovin.
 */
public enum AppLovinAdFormat {
    /**
     * instl 1 marks a full-screen format, and only those swap sides in landscape.
     */
    BANNER_320_50(0, "banner", "", 320, 50, ""),
    /**
     * Interstitial sends a video object and a second, banner object.
     */
    INTERSTITIAL(1, "video", "banner", 320, 480, ""),
    REWARDED_VIDEO(1, "video", "", 320, 480, "rewarded");

    private final int mInstl;
    private final String mFormatLabel;
    private final String mSecondFormatLabel;
    private final int mWidth;
    private final int mHeight;
    private final String mRewarded;

    AppLovinAdFormat(int instl, String formatLabel, String secondFormatLabel, int width, int height,
                     String rewarded) {
        mInstl = instl;
        mFormatLabel = formatLabel;
        mSecondFormatLabel = secondFormatLabel;
        mWidth = width;
        mHeight = height;
        mRewarded = rewarded;
    }

    public int getInstl() {
        return mInstl;
    }

    public String getFormatLabel() {
        return mFormatLabel;
    }

    /**
     * @return the label of the impression's second object, "" when it has one label
     */
    public String getSecondFormatLabel() {
        return mSecondFormatLabel;
    }

    /**
     * A full-screen format turns with the screen: width and height are swapped in landscape.
     */
    public int getWidth(boolean landscape) {
        // For example, INTERSTITIAL in landscape gives width 480 and height 320, while the banner
        // stays 320 by 50 either way.
        return landscape && mInstl == 1 ? mHeight : mWidth;
    }

    public int getHeight(boolean landscape) {
        return landscape && mInstl == 1 ? mWidth : mHeight;
    }

    /**
     * @return "rewarded" for a rewarded format, else ""
     */
    public String getRewarded() {
        return mRewarded;
    }
}
