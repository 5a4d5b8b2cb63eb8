/*
 * Gives a photo an old look by graying it and then tinting it, drawing through GrayFilter's shared
 * matrix step.
 */
package com.dalbemex.viss.pictin.filters;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

public class OldFilter {

    /**
     * The warm brown tone of an old photo over the gray one: red kept, green and blue lowered.
     */
    public static Bitmap changeToOld(Bitmap src) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrix tone = new ColorMatrix();
        tone.setScale(1f, 0.85f, 0.65f, 1f);
        // postConcat applies the tone after the graying. A gray pixel of 128 therefore ends at
        // about 128, 109 and 83 for red, green and blue.
        colorMatrix.postConcat(tone);
        return GrayFilter.applyColorMatrix(src, colorMatrix);
    }
}
