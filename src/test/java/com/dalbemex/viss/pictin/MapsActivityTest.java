/*
 * Starts MapsActivity with the intent SplashActivity would send: a serialized venue list and the
 * fix's lat and lng. The tests check the map fragment, which in this setup renders as a TextView
 * describing its marker and camera, along with the list rows, icon loading, the intro dialog,
 * recreation and the tap that opens the camera. Icons are downloaded in the background from the
 * venue search server started in setUp, so the test polls for them instead of asserting at once.
 */
package com.dalbemex.viss.pictin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.VenueSearchServer;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    private ActivityController<MapsActivity> controller;
    private MapsActivity maps;

    @Before
    public void setUp() throws Exception {
        VenueSearchServer.start();
        // The icon URL is made from the search URL property by swapping the search path for an
        // image path, so the icon comes from the same server.
        String icon = System.getProperty("pictin.search.url").replace("venues/search?", "img/categories/food/coffeeshop_44.png");
        // Venue is Serializable, so the ArrayList travels as one Serializable extra under
        // "venuelist".
        Intent intent = new Intent()
                .putExtra("venuelist", (Serializable) new ArrayList<>(Arrays.asList(
                        new Venue("Canal Coffee", "Prinsengracht 112", icon),
                        new Venue("Noodle Bar", "Zeedijk 40", icon))))
                .putExtra("lat", 52.3731)
                .putExtra("lng", 4.8926);
        controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        maps = controller.get();
        // Runs the work posted during setup, such as laying out the list rows, before any row is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getChildAt counts the rows on screen from the top, which matches the list position only
     * while the list is unscrolled, as here.
     */
    private String row(int position, int id) {
        ListView list = maps.findViewById(R.id.venueListView);
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void showsMarkerAndVenuesWithIcons() throws Exception {
        String map = ((TextView) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
        // The whole map text is passed as the failure message, so a mismatch shows what was drawn.
        assertTrue(map, map.contains("marker \"you are here\" at 52.3731,4.8926"));
        assertTrue(map, map.contains("camera at 52.3731,4.8926, zoom 16.0"));
        assertEquals("Canal Coffee", row(0, R.id.venueNameTextView));
        assertEquals("Zeedijk 40", row(1, R.id.venueAddressTextView));

        ImageView icon = ((ListView) maps.findViewById(R.id.venueListView)).getChildAt(0).findViewById(R.id.venueIconView);
        // Polls up to 100 times; each round advances the main looper by 250 ms and sleeps 50 ms of
        // real time so the background download can finish, giving it about five real seconds at
        // most.
        for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        // Expects the icon decoded from the served image, which is 44 wide.
        assertEquals(44, icon.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void introShowsUntilDismissedTicked() {
        // The intro is shown on start.
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        intro.dismiss();
        // Pausing and resuming runs onResume again, where the intro is expected to come back
        // because its checkbox was not ticked.
        controller.pause().resume();
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog is built each time rather than the old one being reshown.
        assertTrue(again != intro && again.isShowing());

        ((CheckBox) again.findViewById(R.id.introCheckBox)).setChecked(true);
        again.dismiss();
        // Lets the dismissal callbacks run, so the ticked choice is in place before the next
        // resume.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        // No new dialog appears, so getLatestDialog still returns the one dismissed above.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void listSurvivesRecreateAndTapOpensCamera() {
        // recreate destroys and rebuilds the activity as a configuration change would, and the
        // list must come back from the same intent or saved state.
        maps = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Noodle Bar", row(1, R.id.venueNameTextView));

        ListView list = maps.findViewById(R.id.venueListView);
        // Position 1 is the second row; the tap must start the camera with that row's venue name.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent camera = shadowOf(maps).getNextStartedActivity();
        assertNotNull(camera);
        assertEquals(StockCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("Noodle Bar", camera.getStringExtra("PLACENAME"));
    }
}
