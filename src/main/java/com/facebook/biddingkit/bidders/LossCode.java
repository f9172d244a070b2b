package com.facebook.biddingkit.bidders;

/**
 * OpenRTB loss reason codes, sent in ${AUCTION_LOSS}.
 */
public enum LossCode {
    WIN("0"),
    /**
     * 102 marks a loss to a higher bid; 0 marks a win.
     */
    OUTBID("102");

    private final String mValue;

    LossCode(String value) {
        mValue = value;
    }

    public String getStringValue() {
        return mValue;
    }
}
