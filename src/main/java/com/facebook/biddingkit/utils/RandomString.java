package com.facebook.biddingkit.utils;

import java.util.UUID;

/**
 * Random unique strings, such as auction IDs.
 */
public class RandomString {

    public static String get() {
        // A random version 4 UUID, 36 characters long with hyphens.
        return UUID.randomUUID().toString();
    }
}
