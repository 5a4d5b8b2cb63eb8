/*
 * Lets the user tune the brightness and contrast of a photo on a downsampled preview. It then
 * passes the photo path, place name and both values to MarkPhotoService and waits for that
 * service's "PHOTO_OK" broadcast before closing. onCreate reads the path and place name from the
 * launching intent, and onResume loads the preview and attaches the listeners. onStart registers
 * the receiver and onStop unregisters it. Brightness and contrast start at 1 and 0, the values the
 * service treats as no adjustment.
 */
package com.dalbemex.viss.pictin;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

public class ImageAdjustActivity extends Activity {
    private static final String TAG = "IMAGE_ADJUST_ACTIVITY";

    private static String photoPath;
    private static String placeName;
    /**
     * These static fields keep their values across instances of this activity for as long as the
     * process lives.
     */
    private static int contrast = 1;
    private static int brightness = 0;
    private ImageButton adjustOkButton;
    private SeekBar brightnessSeekBar;
    private SeekBar contrastSeekBar;
    private ImageView imagePreview;

    private Bitmap previewBitmap;
    private Dialog dialog;
    private BitmapTools bitmapTools;
    /**
     * This receiver is static, so onStop unregisters whichever receiver the most recent onStart
     * registered.
     */
    private static BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
        setContentView(R.layout.image_adjust);

        imagePreview = findViewById(R.id.imagePreview);
        brightnessSeekBar = findViewById(R.id.brightnessSeekBar);
        contrastSeekBar = findViewById(R.id.contrastSeekBar);
        adjustOkButton = findViewById(R.id.adjustOkButton);

        bitmapTools = new BitmapTools();

        Intent intent = getIntent();
        photoPath = intent.getStringExtra("PHOTOPATH");
        placeName = intent.getStringExtra("PLACENAME");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start and unregistered in onStop.
        setupBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        this.unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        // The preview is loaded with a sample size argument of 4, while startMarkService sends
        // INSAMPLESIZE 2 for the saved photo.
        previewBitmap = bitmapTools.getBitmap(photoPath, 4);
        imagePreview.setImageBitmap(previewBitmap);

        // Listeners are attached again on each resume, and each set call replaces the previous
        // listener, so they do not stack.
        setListeners();
        super.onResume();
    }

    private void setupBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("PHOTO_OK");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The dialog was created by showPaintingDialog when OK was clicked.
                // MarkPhotoService sends the broadcast after saving the photo.
                dialog.dismiss();
                finish();
            }
        };
        this.registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onBackPressed() {
        // While the progress dialog holds window focus, back does nothing. Otherwise this activity
        // finishes and the camera screen is started again.
        if (hasWindowFocus()) {
            super.onBackPressed();
            startActivity(new Intent(this, StockCameraActivity.class));
        }
    }

    private void showPaintingDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_layout);
        TextView dialogTextHeader = dialog.findViewById(R.id.dialogTextView);
        dialogTextHeader.setText("work in progress");
        dialog.show();
    }

    private void setListeners() {
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to a signed offset: progress 0 gives -255, 100 gives -55 and 255
                // gives 255.
                brightness = progress * 2 - 255;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The preview is recomputed only when the thumb is released. It always starts from
                // previewBitmap and uses both current values.
                imagePreview.setImageBitmap(bitmapTools
                        .changeBitmapContrastBrightness(previewBitmap, contrast, brightness));
            }
        });

        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This uses integer division: progress 0 and 1 give 1 and progress 5 gives 3, so
                // contrast rises by one every two steps.
                contrast = progress / 2 + 1;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                imagePreview.setImageBitmap(bitmapTools
                        .changeBitmapContrastBrightness(previewBitmap, contrast, brightness));
            }
        });

        adjustOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled first so a second tap cannot start another service run
                // while the dialog is showing.
                adjustOkButton.setClickable(false);
                showPaintingDialog();
                startMarkService();
            }
        });
    }

    private void startMarkService() {
        // The values sent are the static fields as last set by the seek bars, or 1 and 0 if the
        // bars were never moved.
        Intent intent = new Intent(this, MarkPhotoService.class);
        intent.putExtra("PHOTOPATH", photoPath);
        intent.putExtra("PLACENAME", placeName);
        intent.putExtra("INSAMPLESIZE", 2);
        intent.putExtra("CONTRAST", contrast);
        intent.putExtra("BRIGHTNESS", brightness);
        startService(intent);
    }

    private void showImage(String path) {
        File imageFile = new File(path);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri photoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imageFile);
        intent.setDataAndType(photoUri, "image/jpeg");
        startActivity(intent);
        this.finish();
    }
}
