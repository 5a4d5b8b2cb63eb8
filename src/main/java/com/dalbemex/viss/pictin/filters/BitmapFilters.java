/*
 * Turns an integer style code into a filtered bitmap, handing gray and old styles to their filter
 * classes.
 */
package com.dalbemex.viss.pictin.filters;

import android.graphics.Bitmap;
import android.util.Log;

public class BitmapFilters {
    private static final String TAG = "BITMAP_FILTERS";
    public static final int DEFAULT_STYLE = 0;
    public static final int GRAY_STYLE = 1;
    public static final int OLD_STYLE = 2;

    public static Bitmap changeStyle(Bitmap src, int style, Object... args) {
        // Starting from src means any unmatched code, like DEFAULT_STYLE, returns the same input
        // bitmap object.
        Bitmap dest = src;
        if (style == GRAY_STYLE) {
            Log.e(TAG, "gray style");
            dest = GrayFilter.changeToGray(src);
        } else if (style == OLD_STYLE) {
            Log.e(TAG, "old style");
            dest = OldFilter.changeToOld(src);
        } else if (style == DEFAULT_STYLE) {
            Log.e(TAG, "default style");
        }
        return dest;
    }
}
