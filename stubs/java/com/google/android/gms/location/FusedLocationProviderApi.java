/*
 * Stand-in for Google Play services' fused location provider (the device's service cannot run
 * here). It hands on to android.location.LocationManager: the newest last known fix of the enabled
 * providers, and updates from each of them on the main thread until the request expires.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here, whereas the real FusedLocationProviderApi is an interface whose request and remove
 * methods return a PendingResult rather than nothing.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> forwards = new HashMap<>();

    public Location getLastLocation(GoogleApiClient client) {
        Location newest = null;
        for (String provider : client.getEnabledProviders()) {
            Location location = client.getLocationManager().getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        forwards.put(listener, forward);
        for (String provider : client.getEnabledProviders()) {
            client.getLocationManager().requestLocationUpdates(provider, request.interval, 0, forward, Looper.getMainLooper());
        }
        if (request.expirationDuration != Long.MAX_VALUE) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (forwards.get(listener) == forward) {
                    removeLocationUpdates(client, listener);
                }
            }, request.expirationDuration);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        android.location.LocationListener forward = forwards.remove(listener);
        if (forward != null) {
            client.getLocationManager().removeUpdates(forward);
        }
    }
}
