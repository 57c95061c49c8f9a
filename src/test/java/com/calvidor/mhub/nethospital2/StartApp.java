/*
 * Follows the app from its launcher through each activity it starts, one step at a time: the
 * current intent is built into an activity, settle runs the main looper until the next start or a
 * quiet timeout, and then the activity's screen and any dialog it owns are captured. The loop ends
 * once settle returns null. The shot counter numbers the saved images in the order they were
 * captured.
 */
package com.calvidor.mhub.nethospital2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import hospitalcloud.Cloud;
import hospitalcloud.PlatformServer;

/**
 * The README's start command: starts the platform replacement, launches the manifest's launcher
 * activity as a new user, follows each activity the app starts until it settles, and prints each
 * screen's visible texts and saves it as target/screens/NN-Name.png. Not one of the tests (its
 * name keeps it out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /** The app has settled when nothing new starts for this long. */
    private static final long QUIET_MS = 4000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final File screens = new File("target/screens");
    /**
     * Incremented before each use, so the first image is numbered 01.
     */
    private int shot = 0;

    @Test
    public void start() throws Exception {
        // Started inside the test and stopped in the finally block, even when an activity fails to
        // build.
        PlatformServer server = Cloud.start();
        NethospitalConsts.WEB_ADDRESS = server.base();
        System.out.println("platform replacement at " + server.base());
        screens.mkdirs();
        try {
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            while (next != null) {
                // asSubclass throws ClassCastException if the started component is not an
                // Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                // Captured only after settling, so the image shows the screen as it stood when the
                // next start arrived or the timeout ran out.
                next = settle();
                show(activity);
            }
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until an activity is started (returned) or nothing happens for a while. */
    private Intent settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        // quietSince is never reset, so 4000 ms caps the whole wait for each activity, about 80
        // polls of 50 ms, rather than measuring quiet time since the last change.
        while (System.currentTimeMillis() - quietSince < QUIET_MS) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            // Starts without a component, such as an installer view intent, are taken off the
            // queue and skipped.
            if (started != null && started.getComponent() != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        save(activity.getWindow().getDecorView(), name, View.MeasureSpec.EXACTLY);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog owned by this activity is saved, so a dialog left by an earlier
        // screen is not captured again.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            // AT_MOST lets the dialog shrink to its content, while the window is measured EXACTLY
            // to the full display (360 x 640 dp at xhdpi, 720 x 1280 px).
            save(dialog.getWindow().getDecorView(), name + "-dialog", View.MeasureSpec.AT_MOST);
        }
    }

    private void save(View view, String name, int mode) throws Exception {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode),
                View.MeasureSpec.makeMeasureSpec(height, mode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, the third capture of LoadActivity is saved as 03-LoadActivity.png.
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<String>();
        texts(view, texts);
        System.out.println(name + " (" + file + "): " + String.join(" | ", texts));
    }

    private static void texts(View view, List<String> texts) {
        // Hidden views and everything under them are left out of the printed texts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                texts.add(text.getText().toString());
            } else if (view instanceof EditText && text.getHint() != null) {
                texts.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
