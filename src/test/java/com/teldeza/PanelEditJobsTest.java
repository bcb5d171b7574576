/*
 * Drives the panel screen under Robolectric the way a user would: adding, moving and editing
 * controllers, copying, deleting and restoring them, panel settings, full-screen play, and opening
 * a version-1 database. Every screen change goes through next() and back(). next() starts the
 * activity the app just asked for and records its result target and request code. back() hands the
 * finished activity's result to its caller under that same code. So each next() must be matched by
 * one back() or leave(). Intents pass through a Parcel in both directions.
 */
package com.teldeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.teldeza.Activities.*;
import com.teldeza.Controllers.*;
import com.teldeza.Networking.Network;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.*;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PanelEditJobsTest {
    /**
     * Maps each activity started by next() to the reflected object holding its result target and
     * request code; back() removes the entry, so an activity never backed out keeps its entry
     * until reset() clears the map.
     */
    private static final Map<Activity, Object> requests = new HashMap<>();

    @After
    public void reset() {
        // Runs after every test; Helper's copy and deletion slots are reached through the class,
        // so clearing them keeps one test's copy or delete from making paste or undo available in
        // the next, which copyPaste and deleteUndo check are unavailable at start.
        Network.disconnectTCP();
        Helper.copied_state = null;
        Helper.deleted_state = null;
        requests.clear();
    }

    /** J18: each of the six kinds is added through the chooser and its settings, saved and drawn; a cancel adds nothing. */
    @Test
    public void addEachKind() throws Exception {
        PanelActivity panel = create("Mine");
        // Position 0 with save false backs out of both the settings screen and the chooser, so the
        // new panel must still hold no rows.
        add(panel, 0, false);
        assertEquals(0, states(panel).length);
        // Chooser positions 0 to 5 are added in order, and the stored types are expected in that
        // same order, which ties each position to one type.
        for (int kind = 0; kind < 6; kind++)
            add(panel, kind, true);
        List<String> types = new ArrayList<>();
        for (ControllerState s : states(panel)) {
            types.add(s.getTYPE());
            // A controller's view id is its database id, so every stored row must have a drawn
            // view.
            assertNotNull(panel.findViewById(s.getDbId()));
        }
        assertEquals(asList("simple_button", "toggle_button", "joystickKeys", "joystickMouse", "touchpad", "gyroscope"), types);
        assertEquals(6, ((ViewGroup) panel.findViewById(R.id.button_layout)).getChildCount());
    }

    /** J19: a controller dragged in edit mode keeps its new place. */
    @Test
    public void moveInEditMode() throws Exception {
        // The stock panel with four controllers, already in edit mode.
        PanelActivity panel = curve();
        View b = child(panel, 1);
        ControllerState before = load(b.getId());
        // Drags the second controller 40 px right and 60 px down; the back press ends edit mode
        // before the row is read again.
        touch(b, 40, 60);
        panel.onBackPressed();
        // A row stored at (100, 200) must come back at (140, 260).
        assertEquals(asList(before.getX() + 40, before.getY() + 60), asList(load(b.getId()).getX(), load(b.getId()).getY()));
    }

    /** J20: size, shape, colour, text, keys (four at most, Clear, unsaved kept out) and delay are saved and shown in place. */
    @Test
    public void editButtonSettings() throws Exception {
        PanelActivity panel = curve();
        View b = child(panel, 1);
        ControllerState before = load(b.getId());
        // A zero-offset touch selects the controller without moving it, which the place checks at
        // the end depend on.
        touch(b, 0, 0);
        ControllerSettingActivity cs = settings(panel);
        // Progress values are raw; the saved width and height checked at the end are what these
        // progress values must become.
        bar(cs, R.id.height_bar, 40);
        bar(cs, R.id.width_bar, 20);
        cs.findViewById(R.id.oval).performClick();
        cs.findViewById(R.id.chosenColor).performClick();
        int teal = ContextCompat.getColor(cs, R.color.TealColorPrimary);
        colour(teal);
        // Text settings sit on the pager's third page (index 2), key and delay settings on the
        // fourth; page() idles after switching so views on that page can be used.
        page(cs, 2);
        ((EditText) cs.findViewById(R.id.text_button_text)).setText("Go");
        bar(cs, R.id.text_size_bar, 30);
        page(cs, 3);
        bar(cs, R.id.delay_bar, 50);
        cs.findViewById(R.id.choose_key_click).performClick();
        Activity keys = next();
        // Each pair names a spinner and a position; four picks fill the key list.
        pick(keys, R.id.abc, 1, R.id.abc, 2, R.id.abc, 3, R.id.abc, 4);
        assertEquals("Esc + A + B + C", text(keys, R.id.controls));
        // Clear empties the list and puts the placeholder label back.
        assertTrue(AppHost.menu(keys, R.id.clear));
        assertEquals(keys.getString(R.string.your_keys), text(keys, R.id.controls));
        // Backing out of the picker without Save sends no keys back; the saved list at the end
        // holds only the two keys picked next.
        leave(cs, keys);
        cs.findViewById(R.id.choose_key_click).performClick();
        // keys() makes the picks, presses Save and returns the result to the settings screen,
        // which shows the combined label.
        keys(cs, R.id.edit, 9, R.id.edit, 5, R.id.abc, 3);
        assertEquals("Ctrl + C", text(cs, R.id.chosenControls));
        assertTrue(AppHost.menu(cs, R.id.save));
        // back() also delivers the settings result to the panel, which redraws the button.
        back(panel, cs);
        SimpleButton.State s = (SimpleButton.State) load(b.getId());
        // Delay progress 50 is expected as 500, the height as half of the settings activity's
        // height field, and the key list as the two codes 17 and 67.
        assertEquals(asList(216, cs.height / 2, teal, 30, 500, asList(17, 67)), asList(s.getWidth(), s.getHeight(), s.getBack_color(), s.getText_size(), s.getLongPressDelay(), s.getControls_dup()));
        SimpleButton shown = panel.findViewById(b.getId());
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) shown.getLayoutParams();
        // Both the stored row and the drawn margins must still hold the original place.
        assertEquals(asList(before.getX(), before.getY(), before.getX(), before.getY()), asList(s.getX(), s.getY(), place.leftMargin, place.topMargin));
        // Clicking the oval shape is expected to store shape 3.
        assertEquals(asList("Go", 3), asList(shown.getText().toString(), shown.getShape()));
    }

    /** J20, other kinds: joystick size, sensitivity, touchpad mode, one key per joystick direction or tilt side; places kept. */
    @Test
    public void editOtherKinds() throws Exception {
        PanelActivity panel = create("Kinds");
        // Kinds 2 to 5 go into an empty panel, so kind k is child k - 2. Each is dragged (10k,
        // 20k) and must be stored there, e.g. kind 4 at (40, 80), which holds only if new
        // controllers start at (0, 0).
        for (int kind = 2; kind < 6; kind++) {
            add(panel, kind, true);
            touch(child(panel, kind - 2), 10 * kind, 20 * kind);
            ControllerSettingActivity cs = settings(panel);
            if (kind == 3)
                bar(cs, R.id.size_bar, 20);
            page(cs, 3);
            if (kind == 3)
                bar(cs, R.id.sensitivity_bar, 80);
            // On the touchpad, moving to the fourth page starts another activity, which is closed
            // first; spinner position 1 must then be saved as key type 1.
            if (kind == 4) {
                leave(cs, next());
                pick(cs, R.id.spinner, 1);
            }
            if (kind == 2 || kind == 5) {
                // Joystick keys get an up key and the tilt control a left key; abc position 23
                // must be stored as code 87 for both.
                cs.findViewById(kind == 2 ? R.id.chosen_controls_up : R.id.chosen_controls_left).performClick();
                keys(cs, R.id.abc, 23);
            }
            assertTrue(AppHost.menu(cs, R.id.save));
            back(panel, cs);
        }
        ControllerState[] all = states(panel);
        for (int kind = 2; kind < 6; kind++)
            assertEquals(asList(10 * kind, 20 * kind), asList(all[kind - 2].getX(), all[kind - 2].getY()));
        assertEquals(asList(87), ((JoystickKeys.State) all[0]).getControls_up());
        // Sensitivity is read from the drawn view and width from the row; size progress 20 must
        // give the same width 216 as the button's width progress 20.
        assertEquals(asList(80, 216), asList(((JoystickMouse) panel.findViewById(all[1].getDbId())).getSensitivity(), all[1].getWidth()));
        assertEquals(1, ((Touchpad.State) all[2]).getKeyType());
        assertEquals(87, (int) ((RotationControl.State) all[3]).getControls_left());
    }

    /** J21: a copy is pasted as a new row at the top-left corner; before a copy, paste is hidden, "Nothing to paste". */
    @Test
    public void copyPaste() throws Exception {
        PanelActivity panel = curve();
        // Before any copy, the paste item returns false and shows a toast.
        assertFalse(AppHost.menu(panel, R.id.action_settings_paste_control));
        assertEquals("Nothing to paste", ShadowToast.getTextOfLatestToast());
        View b = child(panel, 1);
        ControllerState before = load(b.getId());
        touch(b, 0, 0);
        // Copy takes the selected controller; paste adds it as a fifth row (index 4) after the
        // panel's four.
        assertTrue(AppHost.menu(panel, R.id.action_settings_copy_control));
        assertTrue(AppHost.menu(panel, R.id.action_settings_paste_control));
        ControllerState[] all = states(panel);
        SimpleButton.State copy = (SimpleButton.State) all[4], orig = (SimpleButton.State) load(b.getId());
        // The copy sits at (0, 0) with the same text, keys and width, while the original keeps its
        // place.
        assertEquals(asList(0, 0, orig.getText(), orig.getControls_dup(), orig.getWidth(), before.getX()), asList(copy.getX(), copy.getY(), copy.getText(), copy.getControls_dup(), copy.getWidth(), orig.getX()));
        assertNotNull(panel.findViewById(copy.getDbId()));
    }

    /** J22: delete removes the controller, undo brings it back in place; messages with nothing chosen or deleted. */
    @Test
    public void deleteUndo() throws Exception {
        PanelActivity panel = curve();
        // Delete with nothing selected and undo with nothing deleted both return false, each with
        // its own toast.
        assertFalse(AppHost.menu(panel, R.id.delete_controller));
        assertEquals(panel.getString(R.string.choose_controller_first), ShadowToast.getTextOfLatestToast());
        assertFalse(AppHost.menu(panel, R.id.action_settings_undo));
        assertEquals("Nothing to undo", ShadowToast.getTextOfLatestToast());
        View b = child(panel, 1);
        ControllerState before = load(b.getId());
        touch(b, 0, 0);
        assertTrue(AppHost.menu(panel, R.id.delete_controller));
        // Deleting one of the four rows leaves three and removes its view.
        assertEquals(3, states(panel).length);
        assertNull(panel.findViewById(b.getId()));
        assertTrue(AppHost.menu(panel, R.id.action_settings_undo));
        // Undo adds the controller back as a new last row (index 3), so its id can differ while
        // type, place and text match.
        ControllerState back = states(panel)[3];
        assertEquals(asList(before.getTYPE(), before.getX(), before.getY(), before.getText()), asList(back.getTYPE(), back.getX(), back.getY(), back.getText()));
        assertNotNull(panel.findViewById(back.getDbId()));
        // Only one deletion is kept: a second undo returns false.
        assertFalse(AppHost.menu(panel, R.id.action_settings_undo));
    }

    /** J23: full-screen style (kept after later changes), screen on, colour, volume keys saved and applied; tutorial opens. */
    @Test
    public void panelSettings() throws Exception {
        PanelActivity panel = open(panels(null), "Curve Fever");
        // panelSettings() has already picked the full-screen style on a nested screen; the
        // fullscreen_mode_special check at the end shows the later changes did not reset it.
        PanelSettingActivity ps = panelSettings(panel);
        // Each pref() taps one row by key: a toggle, the colour dialog, then the volume-up key
        // picker.
        pref(ps, "keep_screen_on");
        pref(ps, "background");
        int teal = ContextCompat.getColor(ps, R.color.TealColorPrimary);
        colour(teal);
        pref(ps, "volume_up");
        // Position 5 of the f spinner is expected to save the two codes 175 and 116 for volume up.
        keys(ps, R.id.f, 5);
        pref(ps, "show_panel_tutorial");
        Activity tutorial = next();
        assertEquals("first_panel", tutorial.getIntent().getStringExtra("key"));
        leave(ps, tutorial);
        // Leaving settings hands its result to the panel, which must then apply the background
        // colour and the screen-on window flag checked below.
        leave(panel, ps);
        Helper.PanelSettings s = DBManager.getActiveInstance().getLayoutSettings("Curve Fever");
        assertEquals(asList(true, true, teal, asList(175, 116)), asList(s.fullscreen_mode_special, s.keepScreenOn, s.color, s.vol_up_keycodes));
        assertEquals(teal, ((ColorDrawable) panel.findViewById(R.id.root_layout).getBackground()).getColor());
        assertNotEquals(0, panel.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** J33: full screen, stretched then turned, draws the controllers in landscape; a tap sends the key. */
    @Test
    public void fullScreenBothStyles() throws Exception {
        // A condition that never holds makes this a plain 3.5 s wait before connecting.
        AppHost.waitFor(() -> false, 3500);
        PanelActivity panel = open(panels(AppHost.connect(AppHost.PASSWORD)), "Curve Fever");
        // Only server log lines written after this point are counted at the end.
        int n = AppHost.server.log.size();
        for (int style = 0; style < 2; style++) {
            // The first pass uses the default stretched style; the second first switches to the
            // full-screen style through panel settings.
            if (style == 1)
                leave(panel, panelSettings(panel));
            Activity full = full(panel);
            ViewGroup layout = full.findViewById(R.id.button_layout_full_size);
            View a = layout.getChildAt(0);
            int w = layout.getWidth(), h = layout.getHeight();
            assertEquals(4, layout.getChildCount());
            // For a 1000 by 500 layout the stretched style puts the first child at (0, 0) sized
            // 400 by 500, the turned style at (0, 300) sized 1000 by 200.
            assertEquals(style == 0 ? asList(0, 0, w * 2 / 5, h) : asList(0, h * 3 / 5, w, h * 2 / 5), asList(a.getLeft(), a.getTop(), a.getWidth(), a.getHeight()));
            // A tap on the first controller; each pass must send one key press.
            touch(a, 0, 0);
            leave(panel, full);
            // full() switched to landscape, so portrait is set back before the next pass opens
            // full screen again.
            RuntimeEnvironment.setQualifiers("+port");
        }
        // Exactly two matching key presses, one per style, must reach the server within 5 s.
        assertTrue(AppHost.waitFor(() -> AppHost.serverLog(n).stream().filter("102 keypress vk=65"::equals).count() == 2, 5000));
    }

    /** J33 unconnected: a tap alerts, and "Take me there" leads back to the computers list. */
    @Test
    public void fullScreenNotConnected() throws Exception {
        MainActivity main = panels(null);
        PanelActivity panel = open(main, "Curve Fever");
        Activity full = full(panel);
        // Without a connection a tap shows the not-connected alert.
        touch(((ViewGroup) full.findViewById(R.id.button_layout_full_size)).getChildAt(0), 0, 0);
        assertEquals(full.getString(R.string.not_connected), ((TextView) AppHost.dialog().findViewById(R.id.alertText)).getText().toString());
        // The positive button must make full screen and then the panel finish, since each back()
        // asserts finishing, until the main screen shows the login title.
        AppHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(panel, full);
        back(main, panel);
        assertEquals(main.getString(R.string.login_toolBar_title), main.getTitle().toString());
    }

    /** Mend 5: a version-1 database (controller rows without JSON) is upgraded at start; its panel opens with its controller. */
    @Test
    public void oldDatabaseOpens() throws Exception {
        // The file is written before the app is launched, so the app's first open finds version 1
        // and must upgrade it.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("PRODC_DB");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version-1 tables, whose controller rows carry only id, layout and type.
        old.execSQL("CREATE TABLE layouts(id INTEGER PRIMARY KEY, layout_name TEXT UNIQUE, controller_count INTEGER)");
        old.execSQL("CREATE TABLE controllers(id INTEGER PRIMARY KEY, layout_id INTEGER, controller_type TEXT)");
        old.execSQL("CREATE TABLE server_passwords(id INTEGER PRIMARY KEY, server_name TEXT, password_hash TEXT)");
        old.execSQL("INSERT INTO layouts VALUES(1, 'Old', 1)");
        old.execSQL("INSERT INTO controllers VALUES(1, 1, 'touchpad')");
        old.setVersion(1);
        old.close();
        PanelActivity panel = open(panels(null), "Old");
        // The touchpad row with id 1 must come back with primary key list [1] and a view whose id
        // is 1.
        assertEquals(asList(1), ((Touchpad.State) states(panel)[0]).getPrimaryKey());
        assertTrue(panel.findViewById(1) instanceof Touchpad);
    }

    /**
     * Launches the app, opens the stock four-controller panel and turns on edit mode.
     */
    private static PanelActivity curve() throws Exception {
        PanelActivity panel = open(panels(null), "Curve Fever");
        assertTrue(AppHost.menu(panel, R.id.action_settings_edit));
        return panel;
    }

    private static View child(PanelActivity panel, int i) {
        return ((ViewGroup) panel.findViewById(R.id.button_layout)).getChildAt(i);
    }

    /**
     * The id is both the database row id and the view id.
     */
    private static ControllerState load(int id) {
        return DBManager.getActiveInstance().loadControllerState(id);
    }

    /**
     * The panel is found through the panelName extra of the intent that started it.
     */
    private static ControllerState[] states(PanelActivity panel) {
        DBManager db = DBManager.getActiveInstance();
        return db.loadAllContollerStates(db.getLayoutId(panel.getIntent().getStringExtra("panelName")));
    }

    /**
     * With null, launches the app and passes 0 as the wait limit; with a given main screen, waits
     * up to 10 s. Either way it closes the next started activity, which must exist, then picks My
     * panels in the drawer.
     */
    private static MainActivity panels(MainActivity main) throws Exception {
        MainActivity m = main == null ? (MainActivity) AppHost.launch() : main;
        AppHost.waitFor(() -> m.getTitle().equals(m.getString(R.string.my_panels_toolBar_title)), main == null ? 0 : 10000);
        leave(m, next());
        ((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_panels, 0);
        AppHost.idle();
        return m;
    }

    /**
     * Only attached rows are searched, so the panel must be on screen within 10 s or row[0] stays
     * null and the click throws. Opening a panel also starts a second activity, which is closed at
     * once.
     */
    private static PanelActivity open(MainActivity main, String name) throws Exception {
        RecyclerView list = main.findViewById(R.id.recycle_view);
        View[] row = new View[1];
        AppHost.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (((TextView) list.getChildAt(i).findViewById(R.id.panel_name)).getText().toString().equals(name))
                    row[0] = list.getChildAt(i);
            return row[0] != null;
        }, 10000);
        row[0].performClick();
        PanelActivity panel = (PanelActivity) next();
        leave(panel, next());
        return panel;
    }

    /**
     * Creates a named panel from the floating button's dialog and closes the activity it starts.
     * The tap-target hint, the decor view's last child, must detach after one tap.
     */
    private static PanelActivity create(String name) throws Exception {
        MainActivity main = panels(null);
        main.findViewById(R.id.fab1).performClick();
        AlertDialog popup = AppHost.dialog();
        ((EditText) popup.findViewById(R.id.panel_name)).setText(name);
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PanelActivity panel = (PanelActivity) next();
        leave(panel, next());
        ViewGroup decor = (ViewGroup) panel.getWindow().getDecorView();
        View hint = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(hint instanceof TapTargetView);
        touch(hint, 0, 0);
        assertNull(hint.getParent());
        return panel;
    }

    /**
     * Leaves edit mode first. An empty panel offers its own add button, otherwise the menu item is
     * used. back() runs twice so the settings result reaches the chooser and the chooser result
     * reaches the panel; without save the chooser is backed out too.
     */
    private static void add(PanelActivity panel, int kind, boolean save) throws Exception {
        if (panel.getEditMode())
            panel.onBackPressed();
        if (panel.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE)
            panel.findViewById(R.id.add_controller).performClick();
        else
            assertTrue(AppHost.menu(panel, R.id.action_settings_add_control));
        ChooseControllerActivity choose = (ChooseControllerActivity) next();
        ListView list = choose.findViewById(R.id.ControllersListView);
        list.performItemClick(list.getChildAt(kind), kind, kind);
        ControllerSettingActivity setting = (ControllerSettingActivity) next();
        // The settings preview must already be laid out with a nonzero width.
        assertTrue(((ViewGroup) setting.findViewById(R.id.controller_layout)).getChildAt(0).getWidth() > 0);
        if (save)
            assertTrue(AppHost.menu(setting, R.id.save));
        else
            setting.onBackPressed();
        back(choose, setting);
        if (!save)
            choose.onBackPressed();
        back(panel, choose);
    }

    /**
     * The key picker must be the next started activity; its picks are saved and returned to
     * caller.
     */
    private static void keys(Activity caller, int... picks) throws Exception {
        Activity keys = next();
        pick(keys, picks);
        assertTrue(AppHost.menu(keys, R.id.save));
        back(caller, keys);
    }

    private static void bar(Activity a, int id, int progress) {
        ((SeekBar) a.findViewById(id)).setProgress(progress);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ControllerSettingActivity settings(PanelActivity panel) throws Exception {
        assertTrue(AppHost.menu(panel, R.id.controller_settings));
        return (ControllerSettingActivity) next();
    }

    private static PanelSettingActivity panelSettings(PanelActivity panel) throws Exception {
        assertTrue(AppHost.menu(panel, R.id.action_settings_panel_settings));
        PanelSettingActivity ps = (PanelSettingActivity) next();
        pref(ps, "open");
        PanelSettingActivity style = (PanelSettingActivity) next();
        pref(style, "full_screen");
        leave(ps, style);
        return ps;
    }

    private static Activity full(PanelActivity panel) throws Exception {
        assertTrue(AppHost.menu(panel, R.id.action_settings_full_size));
        RuntimeEnvironment.setQualifiers("+land");
        return next();
    }

    /**
     * Taps every row with that key in every preference fragment; getChildAt(i) finds the row only
     * while it is on screen.
     */
    private static void pref(Activity a, String key) {
        for (Fragment f : a.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment) {
                ListView list = ((PreferenceFragment) f).getListView();
                for (int i = 0; i < list.getAdapter().getCount(); i++)
                    if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                        list.performItemClick(list.getChildAt(i), i, i);
            }
        AppHost.idle();
    }

    private static void page(ControllerSettingActivity cs, int page) {
        ((ViewPager) cs.findViewById(R.id.viewpager)).setCurrentItem(page);
        AppHost.idle();
    }

    /**
     * The dialog's custom area holds a grid of ColorPicker views; the one with exactly this colour
     * int is clicked, then OK.
     */
    private static void colour(int color) {
        AlertDialog d = AppHost.dialog();
        AppHost.idle();
        ViewGroup grid = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((ColorPicker) grid.getChildAt(i)).getColor() == color)
                grid.getChildAt(i).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /**
     * Arguments come in pairs of spinner id and position, so an odd count throws
     * ArrayIndexOutOfBoundsException at the last id.
     */
    private static void pick(Activity a, int... spinnerAndPosition) {
        for (int i = 0; i < spinnerAndPosition.length; i += 2) {
            ((Spinner) a.findViewById(spinnerAndPosition[i])).setSelection(spinnerAndPosition[i + 1]);
            AppHost.idle();
        }
    }

    /**
     * Down, move and up events 10 ms apart, starting 5 px inside the view's left and top; zero
     * offsets make a tap, others a drag.
     */
    private static void touch(View v, float dx, float dy) {
        float x = v.getLeft() + 5, y = v.getTop() + 5;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        AppHost.idle();
    }

    private static void leave(Activity caller, Activity started) {
        started.onBackPressed();
        back(caller, started);
    }

    /**
     * Must run once per activity the app starts, in start order, before that activity is used.
     */
    private static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Object request = ReflectionHelpers.callInstanceMethod(Shadow.extract(InstrumentationRegistry.getInstrumentation()), "getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        Activity started = AppHost.start(parcel(intent));
        requests.put(started, request);
        return started;
    }

    /**
     * started must be finishing and must come from next(), since its map entry supplies the
     * result's target and request code.
     */
    private static void back(Activity caller, Activity started) {
        AppHost.idle();
        assertTrue(started.isFinishing());
        Object request = requests.remove(started);
        shadowOf(caller).internalCallDispatchActivityResult(ReflectionHelpers.getField(request, "target"), ReflectionHelpers.<Integer>getField(request, "requestCode"), shadowOf(started).getResultCode(), parcel(shadowOf(started).getResultIntent()));
        AppHost.idle();
    }

    /**
     * Writing to a Parcel and reading back yields a new intent rebuilt from bytes, as across
     * processes; null stays null, as for an activity that set no result intent.
     */
    private static Intent parcel(Intent intent) {
        if (intent == null)
            return null;
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(p);
    }
}
