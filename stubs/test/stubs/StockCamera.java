/*
 * Stand-in for the stock camera app: answers the capture intent that an activity started for a
 * result, writing a JPEG of a plain scene (sky over grass) to its EXTRA_OUTPUT uri and returning
 * RESULT_OK.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class StockCamera {

    /**
     * Gives the public folders and FileProvider's external root one storage, as a device does
     * (Robolectric keeps them apart), and one that stays between runs, since FileProvider caches it.
     */
    public static void useDeviceStorage() {
        Path storage = Paths.get("target", "sdcard").toAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
    }

    public static void answer(Activity client) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(client).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = client.getContentResolver().openOutputStream(output)) {
            takePhoto(out);
        }
        // Always RESULT_OK with no data intent: a real camera app answers RESULT_CANCELED when the
        // user backs out, which never happens here.
        shadowOf(client).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    /** An 800x600 JPEG: sky (120, 170, 220) over grass (90, 140, 60) from row 380 down. */
    public static void takePhoto(OutputStream out) {
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(120, 170, 220));
        Paint grass = new Paint();
        grass.setColor(Color.rgb(90, 140, 60));
        canvas.drawRect(0, 380, 800, 600, grass);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
}
