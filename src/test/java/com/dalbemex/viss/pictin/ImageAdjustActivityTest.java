/*
 * Drives ImageAdjustActivity under Robolectric with a camera photo written into a temporary file.
 * The tests check three things: the preview redraws when a slider is released; OK starts
 * MarkPhotoService with the photo, place and slider values and shows a waiting dialog that a
 * "PHOTO_OK" broadcast closes; and Back returns to the camera screen. setUp builds a fresh
 * activity through create, start and resume for every test, so no slider or dialog state carries
 * over.
 */
package com.dalbemex.viss.pictin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StockCamera;

@RunWith(RobolectricTestRunner.class)
public class ImageAdjustActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File photo;
    private ActivityController<ImageAdjustActivity> controller;
    private ImageAdjustActivity adjust;

    @Before
    public void setUp() throws Exception {
        // TemporaryFolder deletes this file after each test.
        photo = temp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            StockCamera.takePhoto(out);
        }
        // setup() runs the activity up to resumed, so the preview is already drawn when a test
        // starts.
        controller = Robolectric.buildActivity(ImageAdjustActivity.class, new Intent()
                .putExtra("PHOTOPATH", photo.getPath()).putExtra("PLACENAME", "Canal Coffee")).setup();
        adjust = controller.get();
    }

    /**
     * Reads the bitmap the preview currently shows; a redraw replaces it, so call this again after
     * each change.
     */
    private Bitmap preview() {
        return ((BitmapDrawable) ((ImageView) adjust.findViewById(R.id.imagePreview)).getDrawable()).getBitmap();
    }

    @Test
    public void previewFollowsReleasedSliders() {
        // The preview is expected at 200x150.
        assertEquals(200, preview().getWidth());
        assertEquals(150, preview().getHeight());
        // A pixel from the upper middle, kept to compare against after the contrast change.
        int sky = preview().getPixel(100, 50);

        SeekBar contrast = adjust.findViewById(R.id.contrastSeekBar);
        contrast.setProgress(2);
        // A real finger lift fires this callback, and the preview only follows released sliders,
        // so setProgress alone would leave the pixel as it was.
        shadowOf(contrast).getOnSeekBarChangeListener().onStopTrackingTouch(contrast);
        assertNotEquals(sky, preview().getPixel(100, 50));
        contrast.setProgress(0);
    }

    @Test
    public void okStampsAndBroadcastClosesScreen() {
        SeekBar brightness = adjust.findViewById(R.id.brightnessSeekBar);
        // The contrast slider stays untouched, and the checks below expect it as 1 and this
        // brightness progress of 100 as -55.
        brightness.setProgress(100);
        adjust.findViewById(R.id.adjustOkButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("work in progress", ((TextView) dialog.findViewById(R.id.dialogTextView)).getText().toString());
        // This is the intent the activity passed to startService; the shadow records it instead of
        // running the service.
        Intent stamp = shadowOf(adjust).getNextStartedService();
        assertEquals(MarkPhotoService.class.getName(), stamp.getComponent().getClassName());
        assertEquals(photo.getPath(), stamp.getStringExtra("PHOTOPATH"));
        assertEquals("Canal Coffee", stamp.getStringExtra("PLACENAME"));
        // With a sample size of 2, the service decodes the photo at half width and half height.
        assertEquals(2, stamp.getIntExtra("INSAMPLESIZE", 0));
        assertEquals(1, stamp.getIntExtra("CONTRAST", 0));
        assertEquals(-55, stamp.getIntExtra("BRIGHTNESS", 0));

        // The broadcast arrives through the main looper, so the looper is idled before the test
        // checks that the dialog closed and the activity finished.
        adjust.sendBroadcast(new Intent("PHOTO_OK"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(adjust.isFinishing());
    }

    @Test
    public void backReturnsToCamera() {
        // Gives the window focus, as on a device, before Back is pressed.
        controller.windowFocusChanged(true);
        adjust.onBackPressed();
        assertTrue(adjust.isFinishing());
        // The camera screen is started without a place, so it keeps its last place in its static
        // field.
        assertEquals(StockCameraActivity.class.getName(), shadowOf(adjust).getNextStartedActivity().getComponent().getClassName());
    }
}
