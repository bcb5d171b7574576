package com.teldeza;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
            // The screen is shown for a few seconds, long enough for the first scan for computers.
            AppHost.waitFor(() -> false, 4000);
            String name = "target/start-" + n++ + "-" + a.getClass().getSimpleName();
            AppHost.screenshot(a, name.substring(7));
            System.out.println("screen shown: " + a.getClass().getSimpleName() + ", saved as " + name + ".png");
        }
    }
}
