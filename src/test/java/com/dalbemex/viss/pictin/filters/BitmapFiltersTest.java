/*
 * Checks BitmapFilters.changeStyle on a two-pixel bitmap: gray and old styles give new bitmaps
 * with the expected colours, while the default style and unknown codes give back the source
 * itself.
 */
package com.dalbemex.viss.pictin.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapFiltersTest {

    @Test
    public void stylesChangeColours() {
        Bitmap src = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, Color.rgb(250, 220, 40));
        src.setPixel(1, 0, Color.rgb(20, 60, 30));

        Bitmap gray = BitmapFilters.changeStyle(src, BitmapFilters.GRAY_STYLE);
        int light = gray.getPixel(0, 0);
        assertEquals(Color.red(light), Color.green(light), 1);
        assertEquals(Color.green(light), Color.blue(light), 1);
        // The light pixel's gray is more than 100 above the dark one's.
        assertTrue(Color.red(light) > Color.red(gray.getPixel(1, 0)) + 100);
        // The source is left unchanged.
        assertEquals(Color.rgb(250, 220, 40), src.getPixel(0, 0));

        src.setPixel(0, 0, Color.rgb(128, 128, 128));
        int old = BitmapFilters.changeStyle(src, BitmapFilters.OLD_STYLE).getPixel(0, 0);
        // A 128 gray tinted comes out at about 128, 109 and 83, so red is above green and green
        // above blue.
        assertTrue(Color.red(old) > Color.green(old) && Color.green(old) > Color.blue(old));

        // Both the default style and the unknown code 42 return the source instance itself, not a
        // copy.
        assertSame(src, BitmapFilters.changeStyle(src, BitmapFilters.DEFAULT_STYLE));
        assertSame(src, BitmapFilters.changeStyle(src, 42));
    }
}
