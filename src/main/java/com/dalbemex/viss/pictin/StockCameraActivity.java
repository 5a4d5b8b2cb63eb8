/*
 * Runs one capture round. onCreate picks a file named by the time in Pictures/pictin, creates it
 * empty, and gives the camera a FileProvider content URI it may write to. onActivityResult then
 * either passes the path and place name on or deletes the file. Both branches finish the activity,
 * so every photo goes through a fresh instance, and the place name lives in a static field across
 * those instances.
 */
package com.dalbemex.viss.pictin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Has the stock camera app take a photo into a new file in Pictures/pictin, then opens
 * ImageAdjustActivity with it. It shows nothing of its own.
 */
public class StockCameraActivity extends Activity {
    private static final String TAG = "STOCK_CAMERA_ACTIVITY";

    /**
     * Checked in onActivityResult so that only the camera's answer passes the photo on.
     */
    private static final int IMAGE_CAPTURE_REQUEST = 1;

    /**
     * Static, so a start without "PLACENAME" (Back from ImageAdjustActivity) keeps the last place.
     */
    private static String placeName;
    /**
     * Set in onCreate and read back in onActivityResult, where it names the file to pass on or
     * delete.
     */
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("PLACENAME")) {
            placeName = getIntent().getStringExtra("PLACENAME");
        }
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "pictin");
        // The pattern runs from year down to second, so the names sort in the order the photos
        // were taken.
        photoFile = new File(folder, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
        try {
            photoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile));
        // Without this grant the camera app could not write into the app's file through the URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, IMAGE_CAPTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture goes on; a cancel or any other result falls to the delete
        // below.
        if (requestCode == IMAGE_CAPTURE_REQUEST && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, ImageAdjustActivity.class);
            intent.putExtra("PHOTOPATH", photoFile.getPath());
            intent.putExtra("PLACENAME", placeName);
            startActivity(intent);
        } else {
            // The camera left the file empty.
            photoFile.delete();
        }
        // Called on both paths so this screen never stays under the next one.
        finish();
    }
}
