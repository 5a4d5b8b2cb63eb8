/*
 * Wraps the Android bitmap calls the photos need: decoding a file at reduced size, redrawing a
 * bitmap through a colour matrix that scales and shifts each channel, and writing a JPEG. It holds
 * no state, so the methods can be called in any order and from any thread that owns the bitmaps.
 */
package com.dalbemex.viss.pictin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes, adjusts and saves the photos.
 */
public class BitmapTools {

    private static final String TAG = "BITMAP_TOOLS";

    /**
     * Each side is divided by inSampleSize; with 2, an 800x600 file decodes to 400x300.
     * BitmapFactory returns null when the file cannot be decoded.
     */
    public Bitmap getBitmap(String path, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Each colour channel becomes contrast * value + brightness, in a new bitmap; the source stays
     * as it is.
     */
    public Bitmap changeBitmapContrastBrightness(Bitmap bitmap, int contrast, int brightness) {
        // The fifth column adds brightness after scaling. For a channel of 120 with contrast 2 and
        // brightness 50, the result is 2 * 120 + 50 = 290, and the filter clamps it to 255.
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                contrast, 0, 0, 0, brightness,
                0, contrast, 0, 0, brightness,
                0, 0, contrast, 0, brightness,
                0, 0, 0, 1, 0});
        // The target takes the source's size and config, so the result can be used in place of the
        // source.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    public void saveBitmap(Bitmap bitmap, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        // JPEG quality 90 of 100, written over whatever the file at path held before.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }
}
