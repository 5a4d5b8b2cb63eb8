/*
 * Stand-in for Google Play services' ConnectionResult (the device's service cannot run here): why a
 * GoogleApiClient failed to connect.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SERVICE_DISABLED = 3;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
