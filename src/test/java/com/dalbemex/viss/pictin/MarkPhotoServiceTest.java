/*
 * Runs MarkPhotoService on a camera photo in a temporary file, then decodes the file the service
 * wrote back over it. The tests check the size, the dark strips holding the white place text, the
 * colour adjustment and the broadcasts that follow. Every stamp uses a sample size of 2, so the
 * 800x600 photo comes back at 400x300, and the row numbers below refer to that size.
 */
package com.dalbemex.viss.pictin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import stubs.StockCamera;

@RunWith(RobolectricTestRunner.class)
public class MarkPhotoServiceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The application context, whose sent broadcasts the shadow records.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File photo;

    /** Stamps an 800x600 photo of sky over grass and returns the overwritten file. */
    private Bitmap stamp(String place, int contrast, int brightness) throws Exception {
        // A new file for each call; the field keeps the last one for the media scan check.
        photo = temp.newFile();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            StockCamera.takePhoto(out);
        }
        // create followed by one startCommand stands in for a single startService call. The file
        // is decoded right after, so the stamp must be written before startCommand returns.
        Robolectric.buildService(MarkPhotoService.class, new Intent().putExtra("PHOTOPATH", photo.getPath())
                .putExtra("PLACENAME", place).putExtra("INSAMPLESIZE", 2)
                .putExtra("CONTRAST", contrast).putExtra("BRIGHTNESS", brightness)).create().startCommand(0, 1);
        return BitmapFactory.decodeFile(photo.getPath());
    }

    /** The rightmost x of a white text pixel between the rows top and bottom, or -1. */
    private static int textEnd(Bitmap bitmap, int top, int bottom) {
        int end = -1;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200) {
                    end = Math.max(end, x);
                }
            }
        }
        return end;
    }

    @Test
    public void shortPlaceGetsOneStripThenPhotoOk() throws Exception {
        Bitmap stamped = stamp("Noodle Bar", 1, 0);
        // The service writes the decoded size, half of 800x600 on each side.
        assertEquals(400, stamped.getWidth());
        assertEquals(300, stamped.getHeight());
        // A low green value at y 281 shows a dark strip over the grass in the bottom rows.
        assertTrue(Color.green(stamped.getPixel(200, 281)) < 100);
        // The text in the bottom 21 rows reaches past x 350 of 400.
        assertTrue(textEnd(stamped, 279, 300) > 350);
        // A short name leaves everything above row 279 free of text.
        assertEquals(-1, textEnd(stamped, 0, 279));
        // The sky near the top keeps its blue of about 220; the tolerance of 8 absorbs JPEG
        // rounding.
        assertEquals(220, Color.blue(stamped.getPixel(200, 10)), 8);
        // The broadcasts are posted to the main looper, so none has been sent yet.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // 300 ms of looper time is enough for both to go out: first "PHOTO_OK", then the media
        // scan for the file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("PHOTO_OK", broadcasts.get(0).getAction());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(1).getAction());
        assertEquals(Uri.fromFile(photo), broadcasts.get(1).getData());
    }

    @Test
    public void longPlacesTakeMoreStrips() throws Exception {
        Bitmap stamped = stamp("Harbour Museum of the Old Docks", 1, 0);
        // A longer name also darkens the top rows, so the sky's blue at y 10 drops below 150.
        assertTrue(Color.blue(stamped.getPixel(200, 10)) < 150);
        // That top strip carries text in rows 0 to 20.
        assertTrue(textEnd(stamped, 0, 21) > 0);

        stamped = stamp("Harbour Museum (Maritime Collection of the Old Docks)", 1, 0);
        // With a still longer name, the rows just above the bottom strip hold a line ending left
        // of the middle, while the line in the bottom strip runs past it.
        assertTrue(textEnd(stamped, 264, 279) < 200);
        assertTrue(textEnd(stamped, 281, 300) > 200);
    }

    @Test
    public void contrastAndBrightnessChangeThePhoto() throws Exception {
        // Sky red of about 120 at contrast 1 and brightness 0.
        assertEquals(120, Color.red(stamp("Noodle Bar", 1, 0).getPixel(200, 100)), 8);
        // Contrast 2 doubles it: 2 * 120 = 240.
        assertEquals(240, Color.red(stamp("Noodle Bar", 2, 0).getPixel(200, 100)), 8);
        // Brightness 50 adds to it: 120 + 50 = 170.
        assertEquals(170, Color.red(stamp("Noodle Bar", 1, 50).getPixel(200, 100)), 8);
    }
}
