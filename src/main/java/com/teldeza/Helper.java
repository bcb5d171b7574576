/*
 * Keeps process-wide state and small utilities that the activities and controllers share. setTheme
 * stores a theme index in the preferences and in `theme`. The colour getters, drawable builders
 * and applyTheme then read THEMES at that index, so call loadTheme before any of them. The screen
 * size from getMainWidth and getMainHeight gives the calcXFix and calcYFix factors, and
 * Shareable.Controller.getState uses those factors to stretch a shared controller's state.
 * codeToString pairs the key-code tables with their label arrays by position. The remaining
 * helpers cover base64 and UTF-8 encoding, MD5, byte buffers, sleeping, joining threads and
 * logging.
 */
package com.teldeza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.teldeza.Activities.MainActivity;
import com.teldeza.Controllers.Controller;
import com.teldeza.Controllers.ControllerParent;
import com.teldeza.Controllers.ControllerState;
import com.teldeza.Controllers.JoystickKeys;
import com.teldeza.Controllers.JoystickMouse;
import com.teldeza.Controllers.RotationControl;
import com.teldeza.Controllers.SimpleButton;
import com.teldeza.Controllers.ToggleButton;
import com.teldeza.Controllers.Touchpad;
import com.teldeza.Networking.Server;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared static state and small utilities: settings, key codes, themes, drawables, geometry,
 * encoding and threads.
 */
public class Helper {

    /**
     * setTheme sets this to true just before it starts MainActivity again; nothing in this class
     * resets it.
     */
    public static boolean isAfterChange = false;
    /**
     * Process-wide slots for one ControllerState each, null when empty. Because they are static,
     * they outlive any single activity, but not the process.
     */
    public static ControllerState copied_state = null;
    public static ControllerState deleted_state = null;

    /**
     * Every byte and string conversion below uses this, so the result does not depend on the
     * platform's default charset.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Filled from the preferences by MainActivity.initSettingsEveryTime.
     */
    public static class Settings {
        /**
         * These defaults hold until the preferences are read in.
         */
        public static String user_name = "Android";
        public static int discovery_timeout = 3;
        public static boolean power_saving = true;
    }

    /**
     * Windows virtual-key codes. Entry i is the label i + 1 of the matching R.array.X_key.
     * powerMode codes are outside the VK range; only servers newer than 1.0.0 know them.
     */
    public static class Keycodes {
        /**
         * Each table is read by position, so the order of its codes must match its label array.
         * For example, code 67 sits at index 2 of abc, so codeToString names it with element 3 of
         * R.array.abc_key.
         */
        public static final int[] abc = {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
                81, 82, 83, 84, 85, 86, 87, 88, 89, 90};
        public static final int[] number = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
        public static final int[] numpad = {96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 109, 110, 111};
        public static final int[] f = {112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123};
        public static final int[] music = {173, 174, 175, 176, 177, 178, 179};
        public static final int[] mouse = {1, 2, 4};
        public static final int[] edit = {8, 9, 13, 16, 17, 18, 19, 20, 27, 32, 44, 45, 46, 144, 145};
        public static final int[] navigation = {33, 34, 35, 36, 37, 38, 39, 40};
        public static final int[] windows = {91, 92, 93};
        public static final int[] symbols = {186, 187, 188, 189, 190, 191, 192, 219, 220, 221, 222};
        public static final int[] browser = {166, 167, 168, 169, 170, 171, 172};
        public static final int[] powerMode = {256, 257, 258, 259};
    }

    // Same order as the spinners of ChooseKeyActivity.
    private static final int[][] KEYS = {Keycodes.abc, Keycodes.number, Keycodes.numpad, Keycodes.f,
            Keycodes.music, Keycodes.mouse, Keycodes.edit, Keycodes.navigation, Keycodes.windows,
            Keycodes.symbols, Keycodes.browser, Keycodes.powerMode};
    /**
     * Parallel to KEYS: the codes in KEYS[i] are named by the string array KEY_NAMES[i]. A new
     * group needs an entry in both arrays at the same index, or codeToString reads labels from the
     * wrong array.
     */
    private static final int[] KEY_NAMES = {R.array.abc_key, R.array.number_key, R.array.numpad_key,
            R.array.f_key, R.array.music_key, R.array.mouse_key, R.array.edit_key, R.array.navigation_key,
            R.array.windows_key, R.array.symbols_key, R.array.browser_key, R.array.powerMode_key};

    /**
     * Per-panel settings, stored as Gson JSON; the field names are the stored format.
     */
    public static class PanelSettings {
        /**
         * A new panel starts with these values. Gson builds the object through the implicit
         * no-argument constructor, so stored JSON that lacks a field keeps the default here.
         * Renaming a field stops older stored panels from filling it.
         */
        public ArrayList<Integer> vol_up_keycodes = new ArrayList<>(Arrays.asList(175));
        public ArrayList<Integer> vol_down_keycodes = new ArrayList<>(Arrays.asList(174));
        public boolean keepScreenOn = false;
        public boolean fullscreen_mode_special = false;
        public int color = Color.WHITE;
    }

    /**
     * Portable form of a panel, sent as Gson JSON by NFC and shared links.
     */
    public static class Shareable {

        public static class Panel {
            public String name;
            /**
             * getState multiplies every controller by these factors; 1 leaves positions and sizes
             * as stored.
             */
            public double x_fix = 1, y_fix = 1;
            public PanelSettings settings = new PanelSettings();
            public ArrayList<Controller> controllers = new ArrayList<>();

            /**
             * Gson uses this constructor when it rebuilds a received panel.
             */
            public Panel() {
            }

            /**
             * Reads the stored panel of this name from the database.
             */
            public Panel(String panelName) {
                // Loads the settings by name and the controller states by the layout id found for
                // that name. Each state keeps its own type string, so the receiver can rebuild the
                // right subclass.
                DBManager db = DBManager.getActiveInstance();
                name = panelName;
                settings = db.getLayoutSettings(panelName);
                for (ControllerState state : db.loadAllContollerStates(db.getLayoutId(panelName))) {
                    // Null entries from the database are skipped, so the list holds only real
                    // controllers.
                    if (state != null) {
                        controllers.add(new Controller(state.getTYPE(), state));
                    }
                }
            }
        }

        public static class Controller {
            public String type;
            // The state as JSON, because Gson can't rebuild the abstract ControllerState.
            public String state;

            /**
             * toJson(Object) serialises the runtime class of the state, so the subclass's own
             * fields go into the JSON, not only those of ControllerState.
             */
            public Controller(String type, ControllerState state) {
                this.type = type;
                this.state = new Gson().toJson(state);
            }

            public ControllerState getState(double x_fix, double y_fix) {
                // The type string picks the concrete State class, so Gson rebuilds that subclass.
                ControllerState s = (ControllerState) new Gson().fromJson(state, controllerStateTypeStringToClass(type));
                // The state is scaled to the receiving screen before it is returned. With x_fix
                // 1.5, something stored 100 px wide comes out about 150 px wide.
                s.stretch(x_fix, y_fix);
                return s;
            }
        }
    }

    // Themes: style, primary, accent, selected.
    private static final int[][] THEMES = {
            {R.style.AppTheme, R.color.colorPrimary, R.color.colorAccent, R.color.selected},
            {R.style.AppTheme_Teal, R.color.TealColorPrimary, R.color.TealColorAccent, R.color.TealSelected},
            {R.style.AppTheme_Purple, R.color.PurpleColorPrimary, R.color.PurpleColorAccent, R.color.PurpleColorAccent}};

    // Colours offered for panel backgrounds and controllers.
    private static final int[] COLORS = {R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent,
            R.color.TealColorPrimary, R.color.TealColorAccent, R.color.PurpleColorPrimary, R.color.PurpleColorAccent,
            R.color.simple_button, R.color.touch_pad, R.color.joystick, R.color.stick, R.color.rotation_control};

    /**
     * Row index into THEMES, valid from 0 to 2. loadTheme stores any value unchecked, and the
     * getters would then index out of bounds.
     */
    private static int theme = 0;

    public static void loadTheme(int theme) {
        // Only the in-memory index changes; an activity takes the new look the next time
        // applyTheme runs for it.
        Helper.theme = theme;
    }

    public static void applyTheme(Activity a) {
        applyTheme(a, theme);
    }

    public static void applyTheme(Activity a, int theme) {
        // Activity.setTheme only affects views inflated afterwards, so this has to run before
        // setContentView.
        a.setTheme(THEMES[theme][0]);
    }

    /**
     * Stores the theme whose primary colour is given and starts MainActivity afresh, which then
     * shows the settings. Colours that are no theme's primary are ignored.
     */
    public static void setTheme(Activity a, int color) {
        // Primary colours are listed in THEMES order, so the position found is the theme number.
        // The teal primary gives 1, which is stored under "theme".
        int index = getAllPrimaryColors(a).indexOf(color);
        if (index < 0) {
            return;
        }
        // apply() writes in the background. loadTheme also sets the index in memory at once, so
        // the new MainActivity sees it before the write is done.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("theme", index).apply();
        loadTheme(index);
        isAfterChange = true;
        // finish first, so the singleTop launch makes a new instance
        a.finish();
        a.startActivity(new Intent(a, MainActivity.class));
    }

    public static int getPrimaryColor(Context c) {
        // Column 1 of the current theme's row holds the primary colour, column 2 the accent and
        // column 3 the selected colour.
        return ContextCompat.getColor(c, THEMES[theme][1]);
    }

    public static int getAccentColor(Context c) {
        return ContextCompat.getColor(c, THEMES[theme][2]);
    }

    public static int getSelectedColor(Context c) {
        return ContextCompat.getColor(c, THEMES[theme][3]);
    }

    public static ArrayList<Integer> getAllPrimaryColors(Context c) {
        ArrayList<Integer> colors = new ArrayList<>();
        for (int[] t : THEMES) {
            colors.add(ContextCompat.getColor(c, t[1]));
        }
        return colors;
    }

    /**
     * Holds the 12 resource colours in COLORS order, then white and black, 14 entries in all.
     */
    public static ArrayList<Integer> getAllColors(Context c) {
        ArrayList<Integer> colors = new ArrayList<>();
        for (int id : COLORS) {
            colors.add(ContextCompat.getColor(c, id));
        }
        colors.add(Color.WHITE);
        colors.add(Color.BLACK);
        return colors;
    }

    /**
     * Shape codes: 1 rectangle, 2 rounded, 3 oval; anything else is a rectangle.
     */
    private static GradientDrawable shape(int color, int shape, Resources res) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        if (shape == 2) {
            // The 16 dp radius is converted for the screen: at density 2.0 it is 32 px.
            d.setCornerRadius(toPixel(16, res));
        } else if (shape == 3) {
            d.setShape(GradientDrawable.OVAL);
        }
        return d;
    }

    public static Drawable makeSelector(Context c, int color, int shape) {
        StateListDrawable s = new StateListDrawable();
        // The pressed look is the colour blended 20% toward black; white (255 per channel) becomes
        // 204 per channel. The pressed state must be added first, because StateListDrawable uses
        // the first matching state and the empty set matches every state.
        s.addState(new int[]{android.R.attr.state_pressed},
                shape(ColorUtils.blendARGB(color, Color.BLACK, 0.2f), shape, c.getResources()));
        s.addState(new int[]{}, shape(color, shape, c.getResources()));
        return s;
    }

    public static Drawable makeSelectDrawable(Context c, int color, int shape) {
        GradientDrawable d = shape(color, shape, c.getResources());
        // The width 6 is in pixels and is not scaled by density, so the frame looks thinner on
        // dense screens.
        d.setStroke(6, ContextCompat.getColor(c, R.color.controller_selected));
        return d;
    }

    public static Drawable colorCircle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    public static Drawable shapeSelected(Resources res, boolean selected, int shape) {
        // The current theme's accent marks the selected shape; unselected shapes are light grey.
        int color = selected ? ResourcesCompat.getColor(res, THEMES[theme][2], null) : Color.LTGRAY;
        return shape(color, shape, res);
    }

    public static Drawable makeServerInfoBackground(Context c) {
        return colorCircle(getAccentColor(c));
    }

    public static Bitmap vectorToBitmap(Context c, int drawableRes) {
        // AppCompatResources can load vector drawables on older API levels. The drawable's
        // intrinsic size must be positive, because Bitmap.createBitmap throws
        // IllegalArgumentException for a zero width or height.
        Drawable d = AppCompatResources.getDrawable(c, drawableRes);
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(canvas);
        return b;
    }

    public static int toPixel(int dp, Resources res) {
        // 16 dp at density 1.5 gives 24 px; the result is rounded, not truncated.
        return Math.round(dp * res.getDisplayMetrics().density);
    }

    public static int toDp(int px, Resources res) {
        // Dividing by a float keeps the fraction before rounding: 25 px at density 1.5 is 16.67
        // dp, so 17.
        return Math.round(px / res.getDisplayMetrics().density);
    }

    /**
     * Width of the panel area: the screen width.
     */
    public static int getMainWidth() {
        // Reads through the application context, so it works without an Activity, but only after
        // TeldeZaApp.onCreate has stored that context.
        return TeldeZaApp.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Height of the panel area: the screen height without the status bar and the toolbar.
     */
    public static int getMainHeight() {
        Resources res = TeldeZaApp.getAppContext().getResources();
        // getIdentifier returns 0 when the platform has no such dimension, and the status bar then
        // counts as 0 px.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        int statusBar = id > 0 ? res.getDimensionPixelSize(id) : 0;
        // Example: a height of 1280 px, a 50 px status bar and a 112 px toolbar leave 1118 px for
        // the panel.
        return res.getDisplayMetrics().heightPixels - statusBar
                - res.getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
    }

    public static double calcXFix(int designWidth) {
        // Ratio of this screen to the size a panel was designed on. A 720 px design shown on 1080
        // px gives 1.5. The division is in double, so a design size of 0 gives Infinity, not an
        // exception.
        return getMainWidth() / (double) designWidth;
    }

    public static double calcYFix(int designHeight) {
        return getMainHeight() / (double) designHeight;
    }

    public static Controller ControllerFromState(ControllerState s, Context c, RelativeLayout layout) {
        // Same as the four-argument form, with a null parent.
        return ControllerFromState(s, c, layout, null);
    }

    /**
     * Builds the view for a stored state, chosen by its type string: a toggle's state is a
     * SimpleButton.State.
     */
    public static Controller ControllerFromState(ControllerState s, Context c, RelativeLayout layout,
                                                 ControllerParent parent) {
        // The cast has to match the type string: a state whose class differs from its type throws
        // ClassCastException. "simple_button" and every unknown type fall through to SimpleButton.
        switch (s.getTYPE()) {
            case "toggle_button":
                return new ToggleButton(c, layout, parent, (SimpleButton.State) s);
            case "touchpad":
                return new Touchpad(c, layout, parent, (Touchpad.State) s);
            case "joystickKeys":
                return new JoystickKeys(c, layout, parent, (JoystickKeys.State) s);
            case "joystickMouse":
                return new JoystickMouse(c, layout, parent, (JoystickMouse.State) s);
            case "gyroscope":
                return new RotationControl(c, layout, parent, (RotationControl.State) s);
            default:
                return new SimpleButton(c, layout, parent, (SimpleButton.State) s);
        }
    }

    /**
     * State class of a controller type string, or null for an unknown type.
     */
    public static Class controllerStateTypeStringToClass(String type) {
        // Both button kinds share SimpleButton.State; only the type string tells a toggle apart
        // from a simple button.
        switch (type) {
            case "simple_button":
            case "toggle_button":
                return SimpleButton.State.class;
            case "touchpad":
                return Touchpad.State.class;
            case "joystickKeys":
                return JoystickKeys.State.class;
            case "joystickMouse":
                return JoystickMouse.State.class;
            case "gyroscope":
                return RotationControl.State.class;
            default:
                return null;
        }
    }

    /**
     * Key name, HTML-escaped, or the number for an unknown code.
     */
    public static String codeToString(Resources res, int code) {
        // Searches the tables in KEYS order and returns on the first match. For example, code 113
        // is f[1], so its name is element 2 of R.array.f_key.
        for (int i = 0; i < KEYS.length; i++) {
            for (int j = 0; j < KEYS[i].length; j++) {
                if (KEYS[i][j] == code) {
                    // htmlEncode turns characters such as < and & into entities, so a key name
                    // shows as written when placed into HTML-formatted text.
                    return TextUtils.htmlEncode(res.getStringArray(KEY_NAMES[i])[j + 1]);
                }
            }
        }
        // A code found in no table is shown as its decimal number, so 300 becomes "300".
        return String.valueOf(code);
    }

    public static List<Integer> arrayToList(int[] a) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int x : a) {
            list.add(x);
        }
        return list;
    }

    public static String stringToUnicodeB64(String s) {
        // UTF-8 keeps non-ASCII text intact, and NO_WRAP leaves out line breaks. For example, "é"
        // (bytes C3 A9) encodes to "w6k=".
        return Base64.encodeToString(s.getBytes(UTF8), Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException on bad base64.
     */
    public static String base64UnicodeToString(String b64) {
        // Inverse of stringToUnicodeB64: "w6k=" decodes back to "é".
        return new String(Base64.decode(b64, Base64.NO_WRAP), UTF8);
    }

    /**
     * The bytes up to the first NUL.
     */
    public static String bytesToString(byte[] b) {
        // Counts the bytes before the first zero, or the whole array when there is none. {0x41,
        // 0x42, 0, 0x43} gives "AB".
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, UTF8);
    }

    public static void clearBuf(byte[] buf, int len) {
        // Zeroes positions 0 to len-1. A len above buf.length makes Arrays.fill throw
        // ArrayIndexOutOfBoundsException.
        Arrays.fill(buf, 0, len, (byte) 0);
    }

    /**
     * Lowercase 32-digit hex MD5 of the UTF-8 bytes.
     */
    public static String calcMD5(String s) {
        try {
            // BigInteger with signum 1 reads the 16 digest bytes as a positive number, and %032x
            // puts back the leading zeros that BigInteger drops.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Every Java platform must provide MD5, so the checked exception is rethrown as
            // unchecked rather than declared.
            throw new RuntimeException(e);
        }
    }

    public static String getDeviceType() {
        // The manufacturer and the model, joined by a single space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static ArrayList<String> serversToString(ArrayList<Server> servers) {
        ArrayList<String> list = new ArrayList<>();
        for (Server server : servers) {
            // Each entry is whatever Server.toString returns, in the same order as the input list.
            list.add(server.toString());
        }
        return list;
    }

    public static void sleepMillis(long ms) {
        try {
            // The interrupt status is cleared when the exception is thrown and is not set again,
            // so an interrupt just ends the sleep early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // the caller's loop checks whether to go on
        }
    }

    public static void sleep(float seconds) {
        // The cast truncates the milliseconds: 1.5 s is 1500 ms and 0.0015 s is 1 ms. A negative
        // value makes Thread.sleep throw IllegalArgumentException.
        sleepMillis((long) (seconds * 1000));
    }

    /**
     * Waits for the thread to end, at most the given seconds; 0 waits without limit.
     */
    public static void timeOutThread(Thread t, int seconds) {
        try {
            // Multiplying by 1000L keeps the product in long range for large second counts. The
            // thread may still be running when this returns, so callers that care must check
            // isAlive. A negative value throws IllegalArgumentException.
            t.join(seconds * 1000L);
        } catch (InterruptedException e) {
            // stop waiting
        }
    }

    public static void print(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d("TeldeZa", String.valueOf(msg));
    }

    public static void safeLog(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static boolean hasNFC(PackageManager pm) {
        // Reports whether the device declares the NFC feature; it does not tell whether NFC is
        // switched on.
        return pm.hasSystemFeature(PackageManager.FEATURE_NFC);
    }
}
