/*
 * Drives the app's panels under Robolectric and checks the lines the server logs for each kind of
 * control: buttons, toggles, joysticks, touchpad, scroll strip, rotation, volume keys, keyboard
 * and program launcher, plus the not-connected and action-not-defined alerts. Each test starts
 * with open(), which logs in or only launches, clicks the named panel row, starts the
 * PanelActivity itself and sets mark to the log's current size. touch and tap build raw touch
 * events, while editor and add create a new controller by passing each activity's result on by
 * hand, from the editor through the chooser to the panel. sent(n) waits for n new log lines,
 * returns the kept ones and moves mark past them, so each test asserts the lines in the order they
 * were produced. After each test, off() resets the server's cut value and closes the TCP
 * connection.
 */
package com.teldeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldeza.Activities.MainActivity;
import com.teldeza.Activities.PanelActivity;
import com.teldeza.Controllers.Controller;
import com.teldeza.Networking.Network;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fixed screen qualifiers give every view a definite size, which keyJoystickSendsDirectionKeys
 * reads through getWidth to find the stick's centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ControlJobsTest {
    /**
     * Set by open(). row() searches its list, and notConnectedAlertLeadsToLogin hands the panel's
     * result back to it.
     */
    MainActivity main;
    /**
     * The chooser that editor() opens. add() needs it to pass the editor's result on to the panel.
     */
    Activity choose;
    /**
     * Index into the server log. sent() returns only the lines after it and advances it, and
     * open() resets it so lines from connecting are never counted.
     */
    int mark;

    @After
    public void off() throws Exception {
        // launchesChosenProgram sets cut to 0 before it expects the not-connected alert. Setting
        // it back to -1 here keeps that from reaching the next test.
        AppHost.server().cut = -1;
        Network.disconnectTCP();
    }

    private PanelActivity open(boolean connect, String name) throws Exception {
        // With connect true the app logs in with AppHost.PASSWORD. Otherwise it only launches and
        // opens the panel list from the navigation drawer, so the panel stays unconnected.
        if (connect) {
            main = AppHost.connect(AppHost.PASSWORD);
        } else {
            main = (MainActivity) AppHost.launch();
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_panels, 0);
        }
        // row() returns null until the list has a laid-out child with this name, so this polls for
        // up to 5000 ms.
        AppHost.waitFor(() -> row(name) != null, 5000);
        row(name).performClick();
        Intent intent;
        // Drains intents started before the panel's, for example by connecting, until it reaches
        // the one for PanelActivity.
        do
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(PanelActivity.class.getName()));
        PanelActivity panel = AppHost.start(intent);
        // Clearing the queue means later getNextStartedActivity calls, such as the key chooser's
        // in the button test, see only activities started after this point.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Lines logged while connecting and opening fall before mark, so sent() skips them.
        mark = AppHost.server().log.size();
        return panel;
    }

    private View row(String name) {
        RecyclerView list = main.findViewById(R.id.recycle_view);
        // Only the RecyclerView's attached children are checked. The method returns null if the
        // list view is absent or no row's panel_name matches.
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.panel_name)).getText().toString()))
                return list.getChildAt(i);
        return null;
    }

    private static View control(Activity panel, String text) {
        RelativeLayout layout = panel.findViewById(R.id.button_layout);
        // Every child of button_layout is cast to Controller. The match is on the state's text,
        // not the view's id.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (((Controller) layout.getChildAt(i)).getState().getText().equals(text))
                return layout.getChildAt(i);
        return null;
    }

    /** Opens the editor of a new controller of the given row of the chooser, through the add button. */
    private Activity editor(PanelActivity panel, int position) throws Exception {
        // The row positions these tests pass are 0 for a button, 2 for a key joystick, 3 for a
        // mouse joystick, 4 for a touchpad and 5 for a rotation control, as the test descriptions
        // show.
        panel.findViewById(R.id.add_controller).performClick();
        choose = AppHost.next();
        ListView types = choose.findViewById(R.id.ControllersListView);
        // performItemClick is given the row's child view, so that row must already be laid out in
        // the ListView.
        types.performItemClick(types.getChildAt(position), position, 0);
        return AppHost.next();
    }

    /** The controller that the editor shows. */
    private static View preview(Activity setting) {
        return ((ViewGroup) setting.findViewById(R.id.controller_layout)).getChildAt(0);
    }

    /** Adds a controller of the given row of the chooser through the add button, saves it, and leaves edit mode. */
    private View add(PanelActivity panel, int position) throws Exception {
        Activity setting = editor(panel, position);
        // Saving sets the editor's result. Robolectric does not hand that result on by itself, so
        // the next two steps relay it by hand.
        AppHost.menu(setting, R.id.save);
        // The chooser receives the editor's result as if it had started the editor with that
        // intent. The chooser then sets its own result.
        shadowOf(choose).receiveResult(setting.getIntent(), Activity.RESULT_OK, shadowOf(setting).getResultIntent());
        Intent result = shadowOf(choose).getResultIntent();
        // The chooser's result reaches the panel in the same way, which creates the controller on
        // the panel.
        shadowOf(panel).receiveResult(choose.getIntent(), Activity.RESULT_OK, result);
        panel.onBackPressed();
        AppHost.idle();
        // The "id" extra holds the new controller's view id. If the extra is missing, id 0 is
        // looked up instead.
        return panel.findViewById(result.getIntExtra("id", 0));
    }

    private static void touch(View v, int action, float... xy) {
        // Each x,y pair in xy is one pointer, and a trailing odd value is ignored. For example,
        // (108, 116, 200, 116) gives pointer 0 at (108,116) and pointer 1 at (200,116).
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both now. Timing between events therefore comes only from
        // AppHost.later, not from the events themselves.
        long t = SystemClock.uptimeMillis();
        // After the coordinates come metaState 0, buttonState 0, precision 1 on both axes, then
        // device, edge flags, source and flags all 0. The event goes straight to the view's
        // dispatchTouchEvent.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Puts pointer index 1 into the index bits, so the second finger goes down: 5 | (1 << 8) =
     * 261. POINTER_UP below is 6 | 256 = 262. Both are used with two coordinate pairs.
     */
    private static final int POINTER_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int POINTER_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    private static void tap(View v) {
        // Down and up come with no delay between them, so the press is as short as possible. The
        // button test relies on this to get a keypress rather than a hold.
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_UP, 10, 10);
    }

    /** The lines that the stand-in server printed since the last call, once it printed n of them. */
    private List<String> sent(int n) {
        // Waits up to 5000 ms for n new lines. The 300 ms wait on a condition that never holds
        // then lets any extra late lines arrive, so the assertion catches them. sent(0) relies on
        // this.
        AppHost.waitFor(() -> AppHost.server.log.size() >= mark + n, 5000);
        AppHost.waitFor(() -> false, 300);
        List<String> lines = AppHost.serverLog(mark);
        // mark moves past every new line, including the ones the filter below drops, so those
        // dropped lines never come back.
        mark += lines.size();
        // Keeps lines whose code is 100 to 199, or exactly 24, followed by a space. For example,
        // "24 programs -> 25 [...]" is kept.
        lines.removeIf(line -> !line.matches("(1\\d\\d|24) .*"));
        return lines;
    }

    private static String alert() {
        AlertDialog d = AppHost.dialog();
        // Returns null unless a dialog is showing and holds alertText. This lets waitFor poll
        // alert() until the text appears.
        return d != null && d.isShowing() && d.findViewById(R.id.alertText) != null
                ? ((TextView) d.findViewById(R.id.alertText)).getText().toString() : null;
    }

    /**
     * J24: a tap sends the key, the combination or the mouse click; a long press holds the key down, then up, also
     * when the touch is cancelled, which sends no press; a new button, given a key in its editor, sends it there.
     */
    @Test
    public void buttonSendsKeyCombinationClickAndHold() throws Exception {
        PanelActivity panel = open(true, "Presentation");
        View next = control(panel, "\uD83D\uDC49\nNext");
        tap(next);
        tap(control(panel, "Arrow"));
        tap(control(panel, "Click"));
        assertEquals(List.of("102 keypress vk=39", "102 keypress vk=17,65", "108 mouseclick button=0"), sent(3));
        // Held for 250 ms, the Next button sends keydown and then keyup. The same hold on Arrow
        // still sends one keypress, as the next assertion shows.
        touch(next, MotionEvent.ACTION_DOWN, 10, 10);
        AppHost.later(250);
        touch(next, MotionEvent.ACTION_UP, 10, 10);
        touch(control(panel, "Arrow"), MotionEvent.ACTION_DOWN, 10, 10);
        AppHost.later(250);
        touch(control(panel, "Arrow"), MotionEvent.ACTION_UP, 10, 10);
        assertEquals(List.of("100 keydown vk=39", "101 keyup vk=39", "102 keypress vk=17,65"), sent(3));
        touch(next, MotionEvent.ACTION_DOWN, 10, 10);
        AppHost.later(250);
        // Cancelling after a long hold still lets the key up. Cancelling a short press right after
        // it sends nothing, even after the 250 ms wait.
        touch(next, MotionEvent.ACTION_CANCEL, 10, 10);
        touch(next, MotionEvent.ACTION_DOWN, 10, 10);
        touch(next, MotionEvent.ACTION_CANCEL, 10, 10);
        AppHost.later(250);
        assertEquals(List.of("100 keydown vk=39", "101 keyup vk=39"), sent(2));
        Activity setting = editor(panel, 0);
        ((ViewPager) setting.findViewById(R.id.viewpager)).setCurrentItem(3);
        AppHost.idle();
        setting.findViewById(R.id.choose_key_click).performClick();
        // The key chooser is not run. Its answer, a keys list holding 39, goes straight to the
        // editor as the result for the intent the click started.
        shadowOf(setting).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putIntegerArrayListExtra("keys", new ArrayList<>(List.of(39))));
        tap(preview(setting));
        assertEquals(List.of("102 keypress vk=39"), sent(1));
    }

    /** J25: a tap holds the toggle's keys down, the next tap lets them up. */
    @Test
    public void toggleHoldsKeysUntilNextTap() throws Exception {
        PanelActivity panel = open(true, "Presentation with laser");
        TextView laser = (TextView) control(panel, "Laser");
        tap(laser);
        assertEquals(List.of("100 keydown vk=17", "109 mousedown button=0"), sent(2));
        // 0xFF00FF00 is opaque green in ARGB, the text colour the toggle shows while on.
        assertEquals(0xFF00FF00, laser.getCurrentTextColor());
        tap(laser);
        assertEquals(List.of("101 keyup vk=17", "110 mouseup button=0"), sent(2));
    }

    /** J26: the key joystick sends its direction keys with ratio and power, and lets them up on release or cancel. */
    @Test
    public void keyJoystickSendsDirectionKeys() throws Exception {
        PanelActivity panel = open(true, "Music");
        View stick = add(panel, 2);
        // c serves as the centre on both axes, so the touch points below are relative to the
        // middle of the stick.
        float c = stick.getWidth() / 2f;
        touch(stick, MotionEvent.ACTION_DOWN, c + 300, c);
        touch(stick, MotionEvent.ACTION_MOVE, c, c + 150);
        // The one-pixel move from c+150 to c+151 sends nothing: the list holds exactly ten lines,
        // and the moves before it account for all of them.
        touch(stick, MotionEvent.ACTION_MOVE, c, c + 151);
        touch(stick, MotionEvent.ACTION_UP, c, c + 151);
        assertEquals(List.of("101 keyup vk=-1", "101 keyup vk=-1", "112 keyjoystick vk=39 vk2=38 ratio=0.0 power=1.0",
                "101 keyup vk=38", "101 keyup vk=39", "112 keyjoystick vk=40 vk2=37 ratio=0.0 power=0.6666667",
                "101 keyup vk=40", "101 keyup vk=38", "101 keyup vk=37", "101 keyup vk=39"), sent(10));
        // A fresh press that is cancelled gives the same keyjoystick line and the same four keyups
        // as a press released at this point.
        touch(stick, MotionEvent.ACTION_DOWN, c, c + 151);
        touch(stick, MotionEvent.ACTION_CANCEL, c, c + 151);
        assertEquals(List.of("101 keyup vk=-1", "101 keyup vk=-1", "112 keyjoystick vk=40 vk2=37 ratio=0.0 power=0.6666667",
                "101 keyup vk=40", "101 keyup vk=38", "101 keyup vk=37", "101 keyup vk=39"), sent(7));
    }

    /** J27: the mouse joystick sends the relative movement and stops it on release or cancel. */
    @Test
    public void mouseJoystickMovesAndStops() throws Exception {
        PanelActivity panel = open(true, "Music");
        View stick = add(panel, 3);
        // With no prior touch, the press and the move each send one mousejoystick line, and the
        // release sends the stop.
        touch(stick, MotionEvent.ACTION_DOWN, 600, 300);
        touch(stick, MotionEvent.ACTION_MOVE, 300, 200);
        touch(stick, MotionEvent.ACTION_UP, 300, 200);
        assertEquals(List.of("115 mousejoystick px=1.0 py=0.0 sens=50", "115 mousejoystick px=0.0 py=-0.5 sens=50",
                "116 mousejoystick stop"), sent(3));
        touch(stick, MotionEvent.ACTION_DOWN, 600, 300);
        touch(stick, MotionEvent.ACTION_CANCEL, 600, 300);
        assertEquals(List.of("115 mousejoystick px=1.0 py=0.0 sens=50", "116 mousejoystick stop"), sent(2));
    }

    /**
     * J28: the touchpad moves, scrolls with two fingers, taps, two-finger taps and drags after a double tap; a
     * cancelled drag lets the button up; a new touchpad moves the pointer in its editor.
     */
    @Test
    public void touchpadMovesScrollsClicksAndDrags() throws Exception {
        PanelActivity panel = open(true, "Mouse");
        View pad = control(panel, "\uD83D\uDDB1");
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        // The 8 by 16 pixel move is logged as dx=10 dy=20, and the later 8-pixel drag as dx=10. In
        // both, the logged values are 1.25 times the pixel distance.
        touch(pad, MotionEvent.ACTION_MOVE, 108, 116);
        touch(pad, POINTER_DOWN, 108, 116, 200, 116);
        // An 8-pixel move with two fingers down is logged as a scroll of 100 and no mousemove.
        touch(pad, MotionEvent.ACTION_MOVE, 108, 124, 200, 124);
        touch(pad, POINTER_UP, 108, 124, 200, 124);
        touch(pad, MotionEvent.ACTION_UP, 108, 124);
        tap(pad);
        // The 300 ms pause makes the tap a left click rather than the first half of a double tap.
        // The two-finger tap that follows is logged as button 2.
        AppHost.later(300);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, POINTER_DOWN, 100, 100, 200, 100);
        touch(pad, POINTER_UP, 100, 100, 200, 100);
        touch(pad, MotionEvent.ACTION_UP, 100, 100);
        // A tap followed at once by a press and move is a drag: mousedown, the move, then mouseup
        // on release.
        tap(pad);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 18, 10);
        touch(pad, MotionEvent.ACTION_UP, 18, 10);
        AppHost.later(300);
        assertEquals(List.of("105 mousemove dx=10 dy=20", "107 scroll offset=100", "108 mouseclick button=0", "108 mouseclick button=2",
                "109 mousedown button=0", "105 mousemove dx=10 dy=0", "110 mouseup button=0"), sent(7));
        // The same drag ended by ACTION_CANCEL still logs mouseup.
        tap(pad);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 18, 10);
        touch(pad, MotionEvent.ACTION_CANCEL, 18, 10);
        AppHost.later(300);
        // The new touchpad's preview in its editor already moves the pointer, before it is saved.
        View preview = preview(editor(panel, 4));
        touch(preview, MotionEvent.ACTION_DOWN, 100, 100);
        touch(preview, MotionEvent.ACTION_MOVE, 108, 116);
        assertEquals(List.of("109 mousedown button=0", "105 mousemove dx=10 dy=0", "110 mouseup button=0",
                "105 mousemove dx=10 dy=20"), sent(4));
    }

    /** J29: a tap starts the rotation control; the tilt sends its side's key at its frequency, then lets it up; on again, the same tilt presses again. */
    @Test
    public void rotationSendsTiltKeyAtFrequency() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered before the panel opens, so the rotation control added
        // below finds it.
        shadowOf(sensors).addSensor(accelerometer);
        PanelActivity panel = open(true, "Music");
        View tilt = add(panel, 5);
        Consumer<float[]> tiltTo = g -> shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{g[0], g[1], 0}).build());
        // The first tap turns the control on. The readings then swing from one side to the other
        // and back, and the two taps after them turn it off, which lets both side keys up, and on
        // again.
        tap(tilt);
        for (float[] g : new float[][]{{6.93f, 6.93f}, {6.9f, 6.95f}, {8.49f, -4.9f}, {9.8f, 0}, {6.93f, 6.93f}})
            tiltTo.accept(g);
        tap(tilt);
        tap(tilt);
        // After being turned on again, the same tilt as the first reading gives the same frequency
        // line.
        tiltTo.accept(new float[]{6.93f, 6.93f});
        assertEquals(List.of("114 frequency vk=39 freq=0.8", "101 keyup vk=39", "114 frequency vk=37 freq=0.6",
                "101 keyup vk=37", "114 frequency vk=39 freq=0.8", "101 keyup vk=37", "101 keyup vk=39",
                "114 frequency vk=39 freq=0.8"), sent(8));
    }

    /** J30: the volume keys send the panel's keys. */
    @Test
    public void volumeKeysSendPanelKeys() throws Exception {
        PanelActivity panel = open(true, "Presentation");
        // dispatchKeyEvent returns true, so the volume keys are used by the panel. When not
        // connected, it returns false.
        assertTrue(panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(List.of("102 keypress vk=39", "102 keypress vk=37"), sent(2));
    }

    /** J31: the phone keyboard writes text on the computer; delete sends backspace. */
    @Test
    public void keyboardTypesTextAndBackspace() throws Exception {
        PanelActivity panel = open(true, "Music");
        assertTrue(AppHost.menu(panel, R.id.action_show_keyboard));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
        // Only the down event of H is logged as text. The up event adds nothing.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_H));
        // This constructor builds a multi-character event. The whole string, non-ASCII included,
        // is logged as a single text line.
        panel.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "é ok", 0, 0));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(List.of("113 text \"h\"", "113 text \"é ok\"", "102 keypress vk=8"), sent(3));
    }

    /** J32: the program list comes from the computer and a tap launches the chosen program; a connection dropping meanwhile shows "not connected". */
    @Test
    public void launchesChosenProgram() throws Exception {
        PanelActivity panel = open(true, "Music");
        AppHost.menu(panel, R.id.action_settings_open_game);
        ListView programs = AppHost.dialog().findViewById(R.id.gameListView);
        // Polls until the dialog's list holds all four program names from the server.
        AppHost.waitFor(() -> programs.getCount() == 4, 5000);
        programs.performItemClick(programs.getChildAt(1), 1, 0);
        assertEquals(List.of("24 programs -> 25 [Notepad, Calculator, Paint, Media Player]", "111 launch name=Calculator"), sent(2));
        assertFalse(AppHost.dialog().isShowing());
        // With cut at 0, the second request ends in the not-connected alert within 5000 ms.
        AppHost.server.cut = 0;
        AppHost.menu(panel, R.id.action_settings_open_game);
        assertTrue(AppHost.waitFor(() -> panel.getString(R.string.not_connected).equals(alert()), 5000));
    }

    /** Not connected: a control, the keyboard and the program list show the alert, whose "take me there" leads to login; volume keys stay volume keys. */
    @Test
    public void notConnectedAlertLeadsToLogin() throws Exception {
        PanelActivity panel = open(false, "Presentation");
        // Returning false leaves the volume key to the system, because the panel is not connected.
        assertFalse(panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        String notConnected = panel.getString(R.string.not_connected);
        AppHost.menu(panel, R.id.action_show_keyboard);
        assertEquals(notConnected, alert());
        AppHost.dialog().dismiss();
        AppHost.menu(panel, R.id.action_settings_open_game);
        assertEquals(notConnected, alert());
        AppHost.dialog().dismiss();
        // A press alone on a control is enough to show the alert.
        touch(control(panel, "Arrow"), MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(notConnected, alert());
        AppHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(panel.isFinishing());
        // The finished panel's result is passed to main by hand, as add() does for the editor.
        // This is what switches main to the login screen.
        shadowOf(main).receiveResult(panel.getIntent(), shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());
        AppHost.idle();
        assertEquals(main.getString(R.string.login_toolBar_title), main.getTitle().toString());
        assertNotNull(main.findViewById(R.id.listView));
    }

    /** A control with no key shows "action not defined" and sends nothing. */
    @Test
    public void controlWithoutKeyShowsActionNotDefined() throws Exception {
        PanelActivity panel = open(true, "Music");
        View button = add(panel, 0);
        tap(button);
        assertEquals(panel.getString(R.string.action_not_defined), alert());
        // sent(0) still waits its 300 ms, so any line sent late after the tap would fail this
        // assertion.
        assertEquals(List.of(), sent(0));
    }

    /** Leaving the panel lets up the keys of a toggle that is on and of a rotation control, and stops the sensor. */
    @Test
    public void leavingPanelReleasesToggleAndRotation() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        PanelActivity panel = open(true, "Presentation with laser");
        View tilt = add(panel, 5);
        tap(control(panel, "Laser"));
        tap(tilt);
        // mark is moved past the lines from the two taps, so only what the pause sends is counted.
        mark = AppHost.server.log.size();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(panel);
        assertEquals(List.of("101 keyup vk=17", "110 mouseup button=0", "101 keyup vk=37", "101 keyup vk=39"), sent(4));
        // The rotation control is itself the sensor listener, and pausing the panel unregisters
        // it.
        assertFalse(shadowOf(sensors).hasListener((SensorEventListener) tilt));
    }

    /** The scroll strip scrolls the other way, its tap is a middle click, and its two-finger tap with no keys sends nothing. */
    @Test
    public void scrollStripScrollsBackAndMiddleClicks() throws Exception {
        PanelActivity panel = open(true, "Mouse");
        View strip = control(panel, "\u2195");
        touch(strip, MotionEvent.ACTION_DOWN, 50, 100);
        // An 8-pixel move down is logged as a scroll of -100, the opposite sign of the touchpad's
        // 100 for the same move.
        touch(strip, MotionEvent.ACTION_MOVE, 50, 108);
        touch(strip, MotionEvent.ACTION_UP, 50, 108);
        tap(strip);
        AppHost.later(300);
        touch(strip, MotionEvent.ACTION_DOWN, 50, 100);
        // The second finger goes down and the gesture ends with no POINTER_UP. With no keys set
        // for a two-finger tap, nothing is logged.
        touch(strip, POINTER_DOWN, 50, 100, 100, 100);
        touch(strip, MotionEvent.ACTION_UP, 50, 100);
        AppHost.later(300);
        assertEquals(List.of("107 scroll offset=-100", "108 mouseclick button=1"), sent(2));
    }

    /** An empty program list shows the empty view. */
    @Test
    public void emptyProgramListShowsEmptyView() throws Exception {
        // The server's list is saved and replaced with an empty one. The finally block puts the
        // saved list back, so later tests still get their programs.
        List<String> programs = AppHost.server().programs;
        AppHost.server.programs = List.of();
        try {
            PanelActivity panel = open(true, "Music");
            AppHost.menu(panel, R.id.action_settings_open_game);
            View empty = AppHost.dialog().findViewById(R.id.empty);
            assertTrue(AppHost.waitFor(() -> empty.getVisibility() == View.VISIBLE, 5000));
            assertEquals(0, ((ListView) AppHost.dialog().findViewById(R.id.gameListView)).getCount());
            // Even an empty list is logged as a line with code 24, which the filter in sent()
            // keeps.
            assertEquals(List.of("24 programs -> 25 []"), sent(1));
        } finally {
            AppHost.server.programs = programs;
        }
    }
}
