/*
 * Runs SplashActivity against a simulated location manager and the venue search server. setUp
 * grants location and storage and allows overlays, so by default a fresh, accurate fix leads to
 * exactly one MapsActivity start, carrying lat, lng and the venue list. Other tests take one of
 * those conditions away: stale or inaccurate fixes, search failures, disabled providers with
 * retry, denied permissions and blocked overlays. The search runs off the main thread, so the
 * tests poll with waitFor instead of asserting right after setup.
 */
package com.dalbemex.viss.pictin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.VenueSearchServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the system LocationManager; simulateLocation feeds a fix to listeners and
     * makes it the last known location.
     */
    private final ShadowLocationManager locationManager =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    @Before
    public void setUp() throws Exception {
        VenueSearchServer.start();
        // Both are granted so the normal path never stops at a request; permissionsAreAskedFor
        // takes them away one at a time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without this, the activity opens the overlay settings instead of looking for a location,
        // as the last test shows.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * accuracy is in metres and age in milliseconds; an age of 25000 gives a fix whose time is 25
     * s before now.
     */
    private void giveFix(double lat, double lng, float accuracy, long age) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() - age);
        // Elapsed realtime is set to now, so the only age a fix carries comes from the wall-clock
        // time set above.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(fix);
    }

    /**
     * Runs up to 200 rounds of idling the main looper and sleeping 20 ms, about four real seconds.
     * It returns quietly on timeout, so the caller asserts afterwards, and waitFor(() -> false)
     * simply waits the full time to show that nothing happens.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String status(SplashActivity splash) {
        return ((TextView) splash.findViewById(R.id.status_text_view)).getText().toString();
    }

    private Intent waitForMaps() throws InterruptedException {
        // A lambda cannot assign a local variable, so the one-element array carries the started
        // intent out of it.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes what it returns, so each call sees the next start, and
        // the result is null if none came in time.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void fixBesideVenuesStartsMapWithThem() throws Exception {
        // The fix is given before the activity is created, so it is already the last known
        // location when the activity starts.
        giveFix(52.3731, 4.8926, 10, 0);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        Intent maps = waitForMaps();
        assertEquals(MapsActivity.class.getName(), maps.getComponent().getClassName());
        assertEquals(52.3731, maps.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(4.8926, maps.getDoubleExtra("lng", 0), 1e-9);
        List<Venue> venues = (List<Venue>) maps.getSerializableExtra("venuelist");
        // The server returns four venues for this spot.
        assertEquals(4, venues.size());
        assertEquals("Old Book Market", venues.get(0).getName());
        assertEquals("Oudemanhuispoort 4", venues.get(0).getAddress());
        assertEquals(System.getProperty("pictin.search.url").replace("venues/search?", "img/categories/shops/bookstore_44.png"),
                venues.get(0).getIconUrl());
        assertEquals("Harbour Museum (Maritime Collection)", venues.get(3).getName());
        assertTrue(splash.isFinishing());
        // The comma between latitude and longitude is URL-encoded as %2C in the ll parameter.
        assertTrue(new UrlGenerator().getURL("52.3731", "4.8926").contains("ll=52.3731%2C4.8926"));
    }

    @Test
    public void venueWithoutAddressShowsNone() throws Exception {
        // At this spot the server returns a venue without an address, which must become an empty
        // string rather than null.
        giveFix(51.9200, 4.4860, 10, 0);
        Robolectric.setupActivity(SplashActivity.class);
        List<Venue> venues = (List<Venue>) waitForMaps().getSerializableExtra("venuelist");
        assertEquals("Dominee Jan Scharpstraat 298", venues.get(0).getAddress());
        assertEquals("Erasmus Bridge", venues.get(1).getName());
        assertEquals("", venues.get(1).getAddress());
    }

    @Test
    public void updatesDuringASearchStartTheMapOnce() throws Exception {
        // The activity starts before any fix; the second fix arrives three clock seconds after the
        // first, while the search for the first is still running.
        Robolectric.setupActivity(SplashActivity.class);
        giveFix(52.3731, 4.8926, 10, 0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        giveFix(52.3740, 4.8840, 10, 0);
        Intent maps = waitForMaps();
        // The map is started with the first fix's position.
        assertEquals(52.3731, maps.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(4, ((List<Venue>) maps.getSerializableExtra("venuelist")).size());
        // peekNextStartedActivity leaves the queue alone, so this only waits to see whether a
        // second start arrives.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // No second start came, so the second update did not start a new search that opened the
        // map again.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void onlyRecentFixesAndAccurateUpdatesAreUsed() throws Exception {
        // A last known fix 25 s old must not be used.
        giveFix(52.3731, 4.8926, 10, 25000);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitFor(() -> false);
        // A fresh fix accurate only to 1000 m must not be used either; the cut-offs lie somewhere
        // between these values and those of the fix used below.
        giveFix(52.3731, 4.8926, 1000, 0);
        waitFor(() -> false);
        // With no usable fix, the status stays at "Connecting.." and nothing starts.
        assertEquals("Connecting..", status(splash));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Three seconds pass before the next update, as between the updates in the test above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A fix accurate to 50 m is taken, and its latitude reaches the map.
        giveFix(52.3740, 4.8840, 50, 0);
        assertEquals(52.3740, waitForMaps().getDoubleExtra("lat", 0), 1e-9);
    }

    @Test
    public void searchErrorsAreShown() throws Exception {
        // For a fix at 0,0 the search is expected to end in the status text below.
        giveFix(0, 0, 10, 0);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitFor(() -> status(splash).equals("Places not available"));
        assertEquals("Places not available", status(splash));

        // With the server stopped, the search cannot connect, and the failure is expected as a
        // toast instead of a status text.
        VenueSearchServer.stop();
        try {
            giveFix(52.3731, 4.8926, 10, 0);
            Robolectric.setupActivity(SplashActivity.class);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("places temporary unavailable", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarted even when an assertion fails, so the server is back for the other tests.
            VenueSearchServer.start();
        }
    }

    @Test
    public void connectionFailureOffersRetry() throws Exception {
        // With both providers off, no fix can come, and the status turns into a retry prompt.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        waitFor(() -> false);
        assertEquals("Connection failed.\nClick here to retry", status(splash));
        // A full stop and restart must keep the prompt rather than reset it.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connection failed.\nClick here to retry", status(splash));

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        giveFix(52.3731, 4.8926, 10, 0);
        // Tapping the status retries, and with GPS back on and a fix given, the search now reaches
        // the map.
        splash.findViewById(R.id.status_text_view).performClick();
        assertEquals(MapsActivity.class.getName(), waitForMaps().getComponent().getClassName());
    }

    @Test
    public void permissionsAreAskedFor() throws Exception {
        // Storage is asked for first; a denial finishes the activity.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(splash.isFinishing());

        // With storage granted, the activity creates the Pictures/pictin folder that the camera
        // screen saves into, and then asks for location.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash = Robolectric.setupActivity(SplashActivity.class);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pictin").isDirectory());
        waitFor(() -> false);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void overlaysNotAllowedOpenTheirSettings() {
        // When overlays are not allowed, the activity opens the overlay settings page for its own
        // package and waits for a result under PERM_REQUEST_CODE_DRAW_OVERLAYS.
        ShadowSettings.setCanDrawOverlays(false);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:com.dalbemex.viss.pictin", request.intent.getDataString());
        assertEquals(SplashActivity.PERM_REQUEST_CODE_DRAW_OVERLAYS, request.requestCode);
    }
}
