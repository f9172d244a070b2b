package com.facebook.biddingkit.bridge;

import android.content.Context;

/**
 * The start of the library: an app calls {@link #init(Context, String)} once, before any auction.
 */
public class BiddingKit {
    /**
     * These are static: one configuration serves the whole process, and a later init replaces it.
     */
    private static Context sAppContext;
    private static String sConfiguration;

    /**
     * @param context any context of the app; its application context is kept
     * @param configuration the configuration JSON (see the README)
     */
    public static void init(Context context, String configuration) {
        // Keeps the application context so that no activity is held for the process's lifetime.
        sAppContext = context.getApplicationContext();
        sConfiguration = configuration;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static String getConfiguration() {
        // Null before init.
        return sConfiguration;
    }
}
