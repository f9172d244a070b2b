/*
 * Passes each debug or error message, with its tag and any throwable, straight through to
 * android.util.Log without filtering or formatting.
 */
package com.facebook.biddingkit.logging;

import android.util.Log;

/**
 * The library's logging, over {@link Log}.
 */
public class BkLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
