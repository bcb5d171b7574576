package com.teldeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.teldeza.Activities.MainActivity;

import com.teldeza.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the app's host: starts the app from its manifest's launcher, starts the activities that
 * the app asks for, runs the main looper, and draws screens to PNG files. Also holds the stand-in server.
 */
public class AppHost {
    public static final String PASSWORD = "1234";
    public static StandInServer server;
    /** The activities started since the last fresh install, the newest last. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts the stand-in computer server on this machine once for the whole run. */
    public static StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer();
            server.password = PASSWORD;
            server.start();
        }
        return server;
    }

    /**
     * A fresh install: scans that an earlier test queued are over, the app's static database handle points
     * at this run's files, and the device has its id.
     */
    public static Application freshDevice() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        Field db = DBManager.class.getDeclaredField("single_instance");
        db.setAccessible(true);
        db.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        started.clear();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return app;
    }

    /** Launches the launcher activity of the manifest, as a tap on the app's icon does. */
    public static Activity launch() throws Exception {
        Application app = freshDevice();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Starts the next activity that the app asked for, or returns null when it asked for none. A singleTop
     * activity that is on top gets the intent through onNewIntent.
     */
    public static Activity next() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null)
            return null;
        // The system hands each start its own copy, as a parcel; the app may change the one it gets.
        intent = new Intent(intent);
        ActivityController<?> top = null;
        for (ActivityController<?> c : started)
            if (!c.get().isFinishing())
                top = c;
        if (top != null && top.get().getComponentName().equals(intent.getComponent())
                && app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            top.pause().newIntent(intent).resume();
            idle();
            return top.get();
        }
        return start(intent);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's threads and the server answer. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return true;
            SystemClock.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Taps an item of the activity's toolbar menu, as a user does; returns whether the item was shown. */
    public static boolean menu(Activity activity, int id) {
        idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        boolean shown = item.isVisible();
        activity.onOptionsItemSelected(item);
        idle();
        return shown;
    }

    /** Runs the main looper while its clock moves on by that much. */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A copy of the lines that the stand-in server printed from that one on, taken while its thread waits. */
    public static List<String> serverLog(int from) {
        synchronized (server.log) {
            return new ArrayList<>(server.log.subList(from, server.log.size()));
        }
    }

    /** The dialog on top, as the user sees it. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * As a user connects: the app is launched, the stand-in server shows up in the login list, a tap
     * on it asks for the password, and Login connects. Returns the main activity, connected, on its panels list.
     */
    public static MainActivity connect(String password) throws Exception {
        server();
        MainActivity main = (MainActivity) launch();
        ListView list = main.findViewById(R.id.listView);
        waitFor(() -> list.getCount() > 0, 15000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog popup = dialog();
        ((EditText) popup.findViewById(R.id.server_password)).setText(password);
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.getTitle().equals(main.getString(R.string.my_panels_toolBar_title)), 30000);
        return main;
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Drawn by hand, the window keeps the drawing time of its last frame: it is set to the clock's now.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
