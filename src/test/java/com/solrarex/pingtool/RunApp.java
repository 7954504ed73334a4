/*
 * Drives the app through the shared AppHarness rule, which supplies the started activity, the
 * application and the console text. The single method pings, lets time pass, then dumps the
 * console, each posted notification and a rendering of the window, asserting nothing.
 */
package com.solrarex.pingtool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android would, types -Dhost into the domain field, presses PING, runs
 * -Dseconds, then prints the console and the posted notification and writes the screen to -Dpng.
 * Not a test: run it with `mvn test -Dtest=RunApp -Dhost=127.0.0.1`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void run() throws IOException {
        app.ping(System.getProperty("host", "127.0.0.1"));
        // The seconds property counts whole seconds and defaults to 5, so -Dseconds=3 hands 3000
        // milliseconds to run.
        app.run(Long.getLong("seconds", 5) * 1000);
        System.out.println("----- console -----\n" + app.console());
        NotificationManager manager = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow exposes Robolectric's record of posted notifications; with none posted this
        // loop prints nothing.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("----- notification -----");
            System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            // A notification without inbox-style lines returns null here, so an empty array keeps
            // the loop from failing.
            CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            for (CharSequence line : lines == null ? new CharSequence[0] : lines) {
                System.out.println("  " + line);
            }
            for (Notification.Action action : notification.actions) {
                System.out.println("  [" + action.title + "]");
            }
        }
        View screen = app.activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode makes draw
        // fill it with real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("----- screen written to " + png + " -----");
    }
}
