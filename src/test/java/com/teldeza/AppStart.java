package com.teldeza;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): runs the stand-in computer server, launches the launcher activity of the
 * manifest in Robolectric as a user's first start does, starts what it opens, and saves a PNG of each
 * screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        System.out.println("stand-in computer server on UDP " + AppHost.server().udpPort + ", TCP " + AppHost.server.tcpPort);
        int n = 1;
        for (Activity a = AppHost.launch(); a != null; a = AppHost.next()) {
            // The screen is shown for a few seconds, long enough for the first scan for computers, and
            // drawn as frames go by before its picture, so that its animations run to their end.
            show(4000);
            for (int frame = 0; frame < 2; frame++) {
                AppHost.screenshot(a, "start");
                show(1000);
            }
            String name = "start-" + n++ + "-" + a.getClass().getSimpleName();
            AppHost.screenshot(a, name);
            System.out.println("screen shown: " + a.getClass().getSimpleName() + ", saved as target/" + name + ".png");
        }
        new java.io.File("target/start.png").delete();
    }

    /** Lets the time pass for the app: its threads run and its clock moves on. */
    private static void show(long millis) {
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
