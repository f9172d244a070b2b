/*
 * Stand-in for Google Play services' exception thrown when Play services are missing on the host.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        // Keeps the code only in the message, unlike Play services.
        super("Google Play services are not available, error " + errorCode);
    }
}
