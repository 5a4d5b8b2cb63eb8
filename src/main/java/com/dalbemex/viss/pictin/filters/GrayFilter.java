/*
 * Turns a photo gray by drawing it through a colour matrix onto a new bitmap. applyColorMatrix is
 * the shared drawing step, which OldFilter reuses with its own matrix.
 */
package com.dalbemex.viss.pictin.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class GrayFilter {

    /**
     * Every pixel gets equal red, green and blue from its luminance, in a new bitmap.
     */
    public static Bitmap changeToGray(Bitmap src) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        return applyColorMatrix(src, colorMatrix);
    }

    /**
     * The result has the source's size but is always ARGB_8888, whatever the source's config; the
     * source is only read.
     */
    static Bitmap applyColorMatrix(Bitmap src, ColorMatrix colorMatrix) {
        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        new Canvas(dest).drawBitmap(src, 0, 0, paint);
        return dest;
    }
}
