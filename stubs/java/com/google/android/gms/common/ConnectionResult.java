/*
 * Stand-in for Google Play services' ConnectionResult (Play services is a program on the device,
 * not served by any registry): only the status code the app compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
