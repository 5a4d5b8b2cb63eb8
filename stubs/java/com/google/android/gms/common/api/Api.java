/*
 * Stand-in for Google Play services' Api: the type of LocationServices.API, added to a
 * GoogleApiClient.
 */
package com.google.android.gms.common.api;

public final class Api {
}
