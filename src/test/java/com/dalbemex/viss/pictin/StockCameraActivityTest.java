/*
 * Checks StockCameraActivity's hand-off. The camera is asked to write into a content URI from the
 * app's FileProvider while the empty file already exists; the camera's answer then opens
 * ImageAdjustActivity with the filled file and the place. A cancel deletes the file. setUp empties
 * Pictures/pictin before each test so the file counts are exact.
 */
package com.dalbemex.viss.pictin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import stubs.StockCamera;

@RunWith(RobolectricTestRunner.class)
public class StockCameraActivityTest {
    private File folder;
    private StockCameraActivity camera;

    @Before
    public void setUp() {
        StockCamera.useDeviceStorage();
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pictin");
        // Created first so listFiles below returns an array rather than null.
        folder.mkdirs();
        for (File old : folder.listFiles()) {
            old.delete();
        }
        camera = Robolectric.buildActivity(StockCameraActivity.class,
                new Intent().putExtra("PLACENAME", "Canal Coffee")).setup().get();
    }

    @Test
    public void photoTakenOpensAdjustScreen() throws Exception {
        // Peeking leaves the capture request queued.
        ShadowActivity.IntentForResult capture = shadowOf(camera).peekNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A content URI rather than a file path is handed to the camera app.
        assertEquals("content", output.getScheme());
        assertEquals("com.dalbemex.viss.pictin.provider", output.getAuthority());
        // The empty file exists before the camera writes to it.
        assertEquals(1, folder.listFiles().length);

        StockCamera.answer(camera);
        Intent adjust = shadowOf(camera).getNextStartedActivity();
        assertEquals(ImageAdjustActivity.class.getName(), adjust.getComponent().getClassName());
        File photo = new File(adjust.getStringExtra("PHOTOPATH"));
        // The only file in the folder is the one handed on.
        assertEquals(folder.listFiles()[0], photo);
        // The file is no longer empty once the camera has answered.
        assertTrue(photo.length() > 0);
        assertEquals("Canal Coffee", adjust.getStringExtra("PLACENAME"));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cancelledPhotoLeavesNoFile() {
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        // Delivers the result a camera sends when the user backs out.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());
        // The empty file is deleted, so a cancelled shot leaves nothing behind.
        assertEquals(0, folder.listFiles().length);
    }
}
