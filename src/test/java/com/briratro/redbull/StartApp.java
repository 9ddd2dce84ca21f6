/*
 * Walks through the app's screens from the launcher under Robolectric, with the servers and
 * vehicle box from VehicleBoxRule running. It saves each screen as a PNG and prints what it
 * reached. At most ten activities are followed, each built from the Intent the previous one
 * started, and the walk stops when an activity starts nothing.
 */
package com.briratro.redbull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.briratro.redbull.ui.LaunchActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start command (see README: mvn -B test -Dtest=StartApp), not a test: surefire leaves
 * it out of the normal run. It starts the server stand-in on a free loopback port, points the
 * app's server setting at it, then starts LaunchActivity as the launcher does (the manifest's
 * RedbullApplication runs first) and follows each activity that the app starts, printing each
 * screen it reaches and saving a PNG of it under target/screens/. The S3 stand-in starts with the
 * server stand-in, as the JVM's HTTPS proxy (see LogbookServerRule), and the vehicle box stand-in
 * of Truck 501 is in range of the phone, whose Bluetooth is on (see VehicleBoxRule).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Brings up the servers, Bluetooth and the vehicle box before the walk and takes them down
     * afterwards.
     */
    @Rule
    public VehicleBoxRule server = new VehicleBoxRule();

    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in: " + server.server().getBaseUrl());
        System.out.println("S3 stand-in: HTTPS proxy 127.0.0.1:" + server.s3().getPort());
        System.out.println("Vehicle box stand-in in range: " + server.box().getDevice().getName());
        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Class<? extends Activity> next = LaunchActivity.class;
        // The limit of ten stops the walk if activities keep starting each other.
        for (int step = 1; next != null && step <= 10; step++) {
            Activity activity = Robolectric.buildActivity(next, intent).setup().get();
            // Runs posted main-thread work, so the screen is in its settled state and any start it
            // posted has been recorded.
            shadowOf(Looper.getMainLooper()).idle();
            // An activity that finished during setup is not drawn; only its name is printed.
            if (!activity.isFinishing()) {
                // File names begin with the step number, for example 1-LaunchActivity.png, so they
                // sort in the order the screens were seen. Files left from an earlier run with the
                // same name are overwritten.
                File png = new File(screens, step + "-" + next.getSimpleName() + ".png");
                save(activity.getWindow().getDecorView(), png);
                System.out.println("Screen " + step + ": " + next.getName() + " \"" + activity.getTitle()
                        + "\" -> " + png.getPath());
            } else {
                System.out.println("Screen " + step + ": " + next.getName() + " (finished at once)");
            }
            intent = shadowOf(activity).getNextStartedActivity();
            next = intent == null ? null : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        }
    }

    private static void save(View view, File png) throws Exception {
        // Bitmap.createBitmap rejects a width or height of 0, so a view that was never measured
        // still gives a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        // Drawing produces real pixels only because the class runs with native graphics.
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
