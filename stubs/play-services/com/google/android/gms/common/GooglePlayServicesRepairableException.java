/*
 * Stand-in for Google Play services' exception thrown when Play services need an update or a fix;
 * the stand-in client never throws it.
 */
package com.google.android.gms.common;

/**
 * No status code or constructor arguments, unlike Play services.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
