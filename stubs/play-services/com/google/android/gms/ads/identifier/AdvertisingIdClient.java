/*
 * Stand-in for Google Play services' advertising ID client, which no public registry serves. This
 * host has no Play services, so there is never an advertising ID: the lookup always throws
 * GooglePlayServicesNotAvailableException, as on a device without Play services.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException,
            GooglePlayServicesRepairableException {
        throw new GooglePlayServicesNotAvailableException(1);
    }

    /** The advertising ID and the user's limit-ad-tracking choice. */
    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }
}
