/*
 * The start command's runner (stubs/start), not a test: it plays the device for pictin under
 * Robolectric. It grants the permissions the manifest asks for, gives the location fix from
 * start.lat and start.lng, launches the app from its launcher with the venue search stand-in
 * running, and follows its screens until they stop changing, printing what each shows and saving
 * a PNG of it under target/. With start.row it also taps that row of the list, has the camera
 * stand-in answer and presses OK on the adjust screen.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.viss.pictin.MarkPhotoService;
import com.dalbemex.viss.pictin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private int screens;

    @Test
    public void start() throws Exception {
        VenueSearchServer.start();
        // Granted up front with no prompt, where a device asks the user for these at run time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        StockCamera.useDeviceStorage();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("start.lat")));
        fix.setLongitude(Double.parseDouble(System.getProperty("start.lng")));
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent next = shadowOf(app).getNextStartedActivity();
        String row = System.getProperty("start.row", "");
        if (next == null) {
            return;
        }
        Activity map = open(next);
        if (row.isEmpty()) {
            return;
        }
        ListView list = map.findViewById(R.id.venueListView);
        int position = Integer.parseInt(row);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Activity camera = open(shadowOf(app).getNextStartedActivity());
        StockCamera.answer(camera);
        Activity adjust = open(shadowOf(app).getNextStartedActivity());
        adjust.findViewById(R.id.adjustOkButton).performClick();
        Intent stamp = shadowOf(app).getNextStartedService();
        show(adjust);
        // Robolectric only records a started service, so it is built here from the recorded intent
        // and run once, with start id 1, as a device would start it by itself.
        Robolectric.buildService(MarkPhotoService.class, stamp).create().startCommand(0, 1);
        settle(adjust);
        show(adjust);
        File photo = new File("target", "photo.jpg");
        Files.copy(new File(stamp.getStringExtra("PHOTOPATH")).toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("the stamped photo: " + photo);
    }

    /**
     * Robolectric only records a started activity, so each screen is built here from its intent,
     * with setup taking it through create, start and resume, as a device would launch it.
     */
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle(activity);
        show(activity);
        return activity;
    }

    /** Lets the app run, in real and in looper time, until its screen has not changed for a while. */
    private void settle(Activity activity) throws InterruptedException {
        String last = "";
        for (int round = 0, still = 0; round < 400 && still < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
            String now = describe(activity);
            still = now.equals(last) ? still + 1 : 0;
            last = now;
        }
    }

    private String describe(Activity activity) {
        StringBuilder text = new StringBuilder();
        describe(activity.getWindow().getDecorView(), text);
        Dialog dialog = dialogOf(activity);
        if (dialog != null) {
            text.append("-- dialog --\n");
            describe(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    /** The dialog that shows over this activity, if any. */
    private Dialog dialogOf(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context context = dialog == null || !dialog.isShowing() ? null : dialog.getContext();
        while (context instanceof ContextWrapper && context != activity) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity ? dialog : null;
    }

    private void describe(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CheckBox) {
            text.append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ImageView image = (ImageView) view;
            text.append("(image ").append(image.getDrawable().getIntrinsicWidth()).append('x')
                    .append(image.getDrawable().getIntrinsicHeight()).append(")\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private void show(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        Dialog dialog = dialogOf(activity);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // Robolectric composes no windows, so the dialog's own view is drawn centred over the
            // activity, as a device's window manager places it by default.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File("target", "screen-" + ++screens + "-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen " + screens + ": " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (closed)" : "") + " ==\n" + describe(activity) + "(saved " + file + ")\n");
    }
}
