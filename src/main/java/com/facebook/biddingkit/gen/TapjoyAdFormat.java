package com.facebook.biddingkit.gen;

/**
 * The ad formats an app bids on with Tapjoy; the flags are 1 or 0, as the payload sends them.
 */
public enum TapjoyAdFormat {
    /**
     * Interstitial is skippable and not rewarded; rewarded video is the reverse.
     */
    INTERSTITIAL("video", 0, 1),
    REWARDED_VIDEO("video", 1, 0);

    private final String mFormatLabel;
    private final int mRewarded;
    private final int mSkippable;

    TapjoyAdFormat(String formatLabel, int rewarded, int skippable) {
        mFormatLabel = formatLabel;
        mRewarded = rewarded;
        mSkippable = skippable;
    }

    public String getFormatLabel() {
        return mFormatLabel;
    }

    /**
     * Returns an int of 1 or 0, not a boolean.
     */
    public int isRewarded() {
        return mRewarded;
    }

    public int isSkippable() {
        return mSkippable;
    }
}
