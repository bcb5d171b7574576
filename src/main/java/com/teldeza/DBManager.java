/*
 * Keeps remote-control layouts, their controllers and per-server password hashes in a SQLite
 * database, reached through one lazily created shared instance. Each layout row holds a unique
 * name, a controller count, Gson-serialized panel settings and a sorted position. Each controller
 * row points to its layout by id and holds a type string plus the controller state as Gson JSON.
 * On first creation the tables are built and six built-in panels are assembled from controller
 * widgets and stored through addLayout; onUpgrade migrates older schemas step by step. Every query
 * goes through one cached writable handle, and name lookups resolve to a layout id first, with -1
 * meaning no row.
 */
package com.teldeza;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.teldeza.Controllers.ControllerState;
import com.teldeza.Controllers.SimpleButton;
import com.teldeza.Controllers.ToggleButton;
import com.teldeza.Controllers.Touchpad;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the SQLiteOpenHelper and the data-access layer, so schema creation, migrations and
 * every query share the same cached handle in open_db.
 */
public class DBManager extends SQLiteOpenHelper {
    /**
     * Created on the first getActiveInstance call and reused for the life of the process, so all
     * callers share one helper and one open database.
     */
    private static DBManager single_instance = null;

    private static final String DB_NAME = "PRODC_DB";
    /**
     * Raising this number makes the framework call onUpgrade with the stored version, and the
     * switch there must gain a matching step for the new value.
     */
    private static final int DB_VERSION = 4;
    private static final String TABLE_LAYOUTS = "layouts";
    private static final String TABLE_PASSWORDS = "server_passwords";
    private static final String TABLE_CONTROLLERS = "controllers";
    private static final String KEY_LAYOUT_NAME = "layout_name";
    private static final String KEY_LAYOUT_ID = "layout_id";
    private static final String KEY_ID = "id";
    private static final String KEY_SERVER_NAME = "server_name";
    private static final String KEY_PASSWORD_HASH = "password_hash";
    private static final String KEY_CONTROLLER_TYPE = "controller_type";
    private static final String KEY_OBJECT_DATA = "object_data";
    private static final String KEY_CONTROLLER_COUNT = "controller_count";
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_SORTED_POSITION = "sorted_position";

    /**
     * Together with LAYOUT_SERIALIZATION_PATH and SERIALIZATION_EXTENSION, this builds file paths
     * of the form filesDir/layouts/layout_<layoutId>/<controllerId>.ser in getLayoutPath and
     * getControllerPath.
     */
    private static final String ROOT_SERIALIZATION_PATH = "layouts";
    private static final String LAYOUT_SERIALIZATION_PATH = "layout_";
    private static final String SERIALIZATION_EXTENSION = ".ser";

    /**
     * Cached handle returned by the overridden getWritableDatabase; it is also set from inside
     * onCreate and onUpgrade so that nested calls made during those callbacks reuse the database
     * being built.
     */
    private SQLiteDatabase open_db;

    /**
     * Used for resources, colours and the files directory; getActiveInstance always passes the
     * application context here.
     */
    private Context context;

    /**
     * Private so the only way to obtain an instance is getActiveInstance, which keeps one helper
     * per process.
     */
    private DBManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Lazily builds the shared instance from the application context on the first call; later
     * calls return the same object.
     */
    public static DBManager getActiveInstance() {
        if (single_instance == null) {
            single_instance = new DBManager(TeldeZaApp.getAppContext());
        }
        return single_instance;
    }

    /**
     * Runs once, when the database file does not exist yet: it builds the three tables in order
     * and then inserts the built-in panels.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Must be set before addDefaultRemotes runs: the inserts there call getWritableDatabase,
        // which returns this handle instead of asking the framework for one while onCreate is
        // still running, a nested request that SQLiteOpenHelper rejects with an
        // IllegalStateException.
        open_db = db;
        // Controller rows carry their layout id in layout_id; the type column holds strings such
        // as "simple_button", "toggle_button" or "touchpad", and object_data holds the Gson JSON
        // of the state.
        String TECH_TABLE_CONTROLLERS = "CREATE TABLE '" + TABLE_CONTROLLERS + "' (\n" +
                "\t'" + KEY_ID + "'\tINTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                "\t'" + KEY_LAYOUT_ID + "'\tINTEGER,\n" +
                "\t'" + KEY_CONTROLLER_TYPE + "'\tTEXT,\n" +
                "\t'" + KEY_OBJECT_DATA + "'\tTEXT,\n" +
                "\tFOREIGN KEY('" + KEY_ID + "') REFERENCES " + TABLE_LAYOUTS + "(" + KEY_ID + ")" + "\n);";
        Helper.print("sql=" + TECH_TABLE_CONTROLLERS);
        // layout_name is UNIQUE, so inserting a second layout with an existing name throws inside
        // insert and yields -1; addLayout for panels avoids this through findFreeName.
        String TECH_TABLE_LAYOUT = "CREATE TABLE '" + TABLE_LAYOUTS + "'(\n" +
                "\t'id' \tINTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                "\t'layout_name'\tTEXT UNIQUE,\n" +
                "\t'controller_count'\tINTEGER,\n" +
                "\t'settings'\tTEXT,\n" +
                "\t'sorted_position'\tINTEGER\n);";
        Helper.print("sql=" + TECH_TABLE_LAYOUT);
        // Password rows are keyed by server name; savePassword deletes any older rows for the same
        // server before inserting, so that path leaves one row per server.
        String TECH_TABLE_SER = "CREATE TABLE '" + TABLE_PASSWORDS + "' (\n" +
                "\t'" + KEY_ID + "'\tINTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                "\t'" + KEY_SERVER_NAME + "'\tTEXT,\n" +
                "\t'" + KEY_PASSWORD_HASH + "'\tTEXT\n" +
                ");";
        Helper.print("sql=" + TECH_TABLE_SER);

        //init database tables
        db.execSQL(TECH_TABLE_LAYOUT);
        // The tables exist before addDefaultRemotes runs, because every built-in panel is stored
        // through the normal insert path.
        db.execSQL(TECH_TABLE_CONTROLLERS);
        db.execSQL(TECH_TABLE_SER);
        addDefaultRemotes();
    }

    /**
     * Each addLayout call moves the new panel to position 0, so the last one added appears first;
     * after all six calls the order by position is Curve, lecture with laser, lecture, music,
     * browser, mouse.
     */
    private void addDefaultRemotes() {
        addMouse();
        addBrowser();
        addMusic();
        addLecture();
        addLectureWithLaser();
        addCurve();
    }

    /**
     * Builds the "Curve Fever" panel: two tall side buttons and a split middle column filling a
     * 1080 by 1536 design grid.
     */
    private void addCurve() {
        Resources res = context.getResources();
        ArrayList<Integer> controls = new ArrayList<>();


        // The same design size, 1080 by 1536, is passed to calcXFix and calcYFix; addLayout later
        // passes x_fix and y_fix into each controller's getState, so all coordinates below are in
        // that grid.
        Helper.Shareable.Panel panel = new Helper.Shareable.Panel();
        panel.x_fix = Helper.calcXFix(1080);
        panel.y_fix = Helper.calcYFix(1536);
        panel.name = "Curve Fever";

        SimpleButton controller;
        Helper.Shareable.Controller cont_state;

        // Left column at x 0, width 432, full height 1536; the middle column spans 432 to 648 and
        // the right column 648 to 1080, so the widths 432 + 216 + 432 add up to 1080.
        controller = new SimpleButton(context);
        controller.setHeight(1536);
        controller.setWidth(432);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.PurpleColorPrimary));
        controller.setShape(2);
        controller.setText(new StringBuilder().append(Character.toChars(0x1F448)).toString());
        controller.setTextSize(109);
        // One controls list is cleared and refilled for every controller in these builders; each
        // controller's getState() is taken before the next clear.
        controls.clear();
        controls.add(65);
        // The two side buttons use a long press delay of 0, while the middle buttons use 200.
        controller.setLongPressDelay(0);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        // Middle column is split vertically: this button covers y 0 to 307 and the next one y 307
        // to 1536, since 307 + 1229 = 1536.
        controller = new SimpleButton(context);
        controller.setPositionX(432);
        controller.setHeight(307);
        controller.setWidth(216);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.stick));
        controller.setShape(2);
        controller.setText(new StringBuilder().append(Character.toChars(0x274C)).append(" ").append(res.getString(R.string.curve_exit)).toString());
        controller.setTextSize(20);
        controls.clear();
        controls.add(27);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionX(432);
        controller.setPositionY(307);
        controller.setHeight(1229);
        controller.setWidth(216);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        controller.setShape(2);
        controller.setText(res.getString(R.string.curve_start));
        controller.setTextSize(30);
        controls.clear();
        controls.add(32);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionX(648);
        controller.setHeight(1536);
        controller.setWidth(432);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.TealColorPrimary));
        controller.setShape(2);
        controller.setText(new StringBuilder().append(Character.toChars(0x1F449)).toString());
        controller.setTextSize(109);
        controls.clear();
        controls.add(66);
        controller.setLongPressDelay(0);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);



        // "default panel" is the source string recorded by EventAnalytics for every built-in
        // panel.
        addLayout(panel, "default panel");
    }


    /**
     * Builds the lecture panel in four bands: y 0 to 461 for two large buttons, 461 to 737 for
     * four small buttons, 737 to 891 for three buttons, and 891 to 1536 for a click button beside
     * a touchpad.
     */
    private void addLecture() {
        Resources res = context.getResources();
        ArrayList<Integer> controls = new ArrayList<>();


        Helper.Shareable.Panel panel = new Helper.Shareable.Panel();
        panel.x_fix = Helper.calcXFix(1080);
        panel.y_fix = Helper.calcYFix(1536);
        panel.name = res.getString(R.string.lecture);
        // The volume keys are remapped to 37 and 39, the same single codes sent by the two large
        // buttons at the top of this panel.
        panel.settings.vol_down_keycodes.clear();
        panel.settings.vol_down_keycodes.add(37);
        panel.settings.vol_up_keycodes.clear();
        panel.settings.vol_up_keycodes.add(39);

        SimpleButton controller;
        Helper.Shareable.Controller cont_state;

        // Top band: two buttons of width 540 at x 0 and x 540, each sending one code.
        controller = new SimpleButton(context);
        controller.setHeight(461);
        controller.setWidth(540);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        controller.setShape(2);
        controller.setText(new StringBuilder().append(Character.toChars(0x1F448)).append("\n").append(res.getString(R.string.lecture_previous)).toString());
        controller.setTextSize(38);
        controls.clear();
        controls.add(37);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionX(540);
        controller.setHeight(461);
        controller.setWidth(540);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.TealColorAccent));
        controller.setShape(2);
        controller.setText(new StringBuilder().append(Character.toChars(0x1F449)).append("\n").append(res.getString(R.string.lecture_next)).toString());
        controller.setTextSize(38);
        controls.clear();
        controls.add(39);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        // Second band: four buttons of width 270 at x 0, 270, 540 and 810; each sends a two-code
        // list starting with 17.
        controller = new SimpleButton(context);
        controller.setPositionY(461);
        controller.setHeight(276);
        controller.setWidth(270);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.stick));
        controller.setShape(2);
        controller.setText(res.getString(R.string.lecture_arrow));
        controller.setTextSize(20);
        controls.clear();
        controls.add(17);
        controls.add(65); //Arrow
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionY(461);
        controller.setPositionX(270);
        controller.setHeight(276);
        controller.setWidth(270);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.stick));
        controller.setShape(2);
        controller.setText(res.getString(R.string.lecture_pen));
        controller.setTextSize(20);
        controls.clear();
        controls.add(17);
        controls.add(80);//Pen
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionY(461);
        controller.setPositionX(540);
        controller.setHeight(276);
        controller.setWidth(270);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.stick));
        controller.setShape(2);
        controller.setText(res.getString(R.string.lecture_erase));
        controller.setTextSize(20);
        controls.clear();
        controls.add(17);
        controls.add(69);//Erase
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionY(461);
        controller.setPositionX(810);
        controller.setHeight(276);
        controller.setWidth(270);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.stick));
        controller.setShape(2);
        controller.setText(res.getString(R.string.lecture_show_hide));
        controller.setTextSize(20);
        controls.clear();
        controls.add(17);
        controls.add(77);//Mode
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);


        // Third band, from y 737 with height 154: buttons at x 0, 356 and 723.
        controller = new SimpleButton(context);
        controller.setPositionY(737);
        controller.setHeight(154);
        controller.setWidth(356);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.TealColorAccent));
        controller.setShape(2);
        controller.setText(res.getString(R.string.lecture_start));
        controller.setTextSize(22);
        controls.clear();
        controls.add(116);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionY(737);
        controller.setPositionX(356);
        controller.setHeight(154);
        controller.setWidth(367);
        // A literal opaque black colour rather than a resource colour.
        controller.setBackgroundColor(0xFF000000);
        controller.setShape(2);
        controller.setText(res.getString(R.string.lecture_blank));
        controller.setTextSize(22);
        controls.clear();
        controls.add(66);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionY(737);
        controller.setPositionX(723);
        controller.setHeight(154);
        controller.setWidth(367);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.PurpleColorAccent));
        controller.setShape(2);
        controller.setText(res.getString(R.string.lecture_end));
        controller.setTextSize(22);
        controls.clear();
        controls.add(27);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        // Bottom band: a narrow button at x 0, width 216, next to the touchpad that fills x 216 to
        // 1080.
        controller = new SimpleButton(context);
        controller.setPositionY(891);
        controller.setHeight(645);
        controller.setWidth(216);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        controller.setShape(2);
        controller.setText(res.getString(R.string.lecture_left_click));
        controller.setTextSize(32);
        controls.clear();
        controls.add(1);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);


        // The touchpad takes primary [1] and secondary [2], the same pair used by the other
        // pointer touchpads in these builders, with key type 0.
        Touchpad touchpad = new Touchpad(context);
        touchpad.setPositionY(891);
        touchpad.setPositionX(216);
        touchpad.setHeight(645);
        touchpad.setWidth(864);
        touchpad.setShape(2);
        touchpad.setBackgroundColor(ContextCompat.getColor(context, R.color.joystick));
        touchpad.setText("\uD83D\uDDB1");
        touchpad.setTextSize(60);
        controls.clear();
        controls.add(1);
        touchpad.setPrimary(controls);
        controls.clear();
        controls.add(2);
        touchpad.setSecondary(controls);
        touchpad.setKeyType(0);
        cont_state = new Helper.Shareable.Controller("touchpad", touchpad.getState());
        panel.controllers.add(cont_state);

        // Stored like the other built-ins; update2to3 also calls the laser variant below when
        // migrating, so it must build a complete panel on its own.
        addLayout(panel, "default panel");
    }

    /**
     * Same four-band layout as addLecture, but the second band holds two 270-wide buttons and one
     * 540-wide toggle button; this builder is also run by update2to3.
     */
    private void addLectureWithLaser() {
        Resources res = context.getResources();
        ArrayList<Integer> controls = new ArrayList<>();


        Helper.Shareable.Panel panel = new Helper.Shareable.Panel();
        panel.x_fix = Helper.calcXFix(1080);
        panel.y_fix = Helper.calcYFix(1536);
        panel.name = res.getString(R.string.lecture_with_laser);
        panel.settings.vol_down_keycodes.clear();
        panel.settings.vol_down_keycodes.add(37);
        panel.settings.vol_up_keycodes.clear();
        panel.settings.vol_up_keycodes.add(39);

        SimpleButton controller;
        ToggleButton tg_controller;

        Helper.Shareable.Controller cont_state;

        controller = new SimpleButton(context);
        controller.setHeight(461);
        controller.setWidth(540);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        controller.setShape(2);
        controller.setText(new StringBuilder().append(Character.toChars(0x1F448)).append("\n").append(res.getString(R.string.lecture_previous)).toString());
        controller.setTextSize(38);
        controls.clear();
        controls.add(37);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionX(540);
        controller.setHeight(461);
        controller.setWidth(540);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.TealColorAccent));
        controller.setShape(2);
        controller.setText(new StringBuilder().append(Character.toChars(0x1F449)).append("\n").append(res.getString(R.string.lecture_next)).toString());
        controller.setTextSize(38);
        controls.clear();
        controls.add(39);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);



        controller = new SimpleButton(context);
        controller.setPositionY(461);
        controller.setHeight(276);
        controller.setWidth(270);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.stick));
        controller.setShape(2);
        controller.setText(res.getString(R.string.lecture_hide));
        controller.setTextSize(20);
        controls.clear();
        controls.add(17);
        controls.add(72); //Hide
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionY(461);
        controller.setPositionX(270);
        controller.setHeight(276);
        controller.setWidth(270);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.stick));
        controller.setShape(2);
        controller.setText(res.getString(R.string.lecture_arrow));
        controller.setTextSize(20);
        controls.clear();
        controls.add(17);
        controls.add(65); //Arrow
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        // A ToggleButton stored with type "toggle_button" spans x 540 to 1080 in the second band
        // and sends [17, 1].
        tg_controller = new ToggleButton(context);
        tg_controller.setPositionY(461);
        tg_controller.setPositionX(540);
        tg_controller.setHeight(276);
        tg_controller.setWidth(540);
        tg_controller.setBackgroundColor(ContextCompat.getColor(context, R.color.stick));
        tg_controller.setShape(2);
        tg_controller.setText(res.getString(R.string.lecture_laser));
        tg_controller.setTextSize(20);
        controls.clear();
        controls.add(17);
        controls.add(1);//Laser
        tg_controller.setLongPressDelay(200);
        tg_controller.setControls(controls);
        // The type string given here must be one that Helper.controllerStateTypeStringToClass
        // maps, because addController and loadControllerState rebuild the state class from it.
        cont_state = new Helper.Shareable.Controller("toggle_button", tg_controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionY(737);
        controller.setHeight(154);
        controller.setWidth(356);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.TealColorAccent));
        controller.setShape(2);
        controller.setText(res.getString(R.string.lecture_start));
        controller.setTextSize(22);
        controls.clear();
        controls.add(116);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionY(737);
        controller.setPositionX(356);
        controller.setHeight(154);
        controller.setWidth(367);
        controller.setBackgroundColor(0xFF000000);
        controller.setShape(2);
        controller.setText(res.getString(R.string.lecture_blank));
        controller.setTextSize(22);
        controls.clear();
        controls.add(66);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionY(737);
        controller.setPositionX(723);
        controller.setHeight(154);
        controller.setWidth(367);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.PurpleColorAccent));
        controller.setShape(2);
        controller.setText(res.getString(R.string.lecture_end));
        controller.setTextSize(22);
        controls.clear();
        controls.add(27);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);




        controller = new SimpleButton(context);
        controller.setPositionY(891);
        controller.setHeight(645);
        controller.setWidth(216);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        controller.setShape(2);
        controller.setText(res.getString(R.string.lecture_left_click));
        controller.setTextSize(32);
        controls.clear();
        controls.add(1);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);


        Touchpad touchpad = new Touchpad(context);
        touchpad.setPositionY(891);
        touchpad.setPositionX(216);
        touchpad.setHeight(645);
        touchpad.setWidth(864);
        touchpad.setShape(2);
        touchpad.setBackgroundColor(ContextCompat.getColor(context, R.color.joystick));
        touchpad.setText("\uD83D\uDDB1");
        touchpad.setTextSize(60);
        controls.clear();
        controls.add(1);
        touchpad.setPrimary(controls);
        controls.clear();
        controls.add(2);
        touchpad.setSecondary(controls);
        touchpad.setKeyType(0);
        cont_state = new Helper.Shareable.Controller("touchpad", touchpad.getState());
        panel.controllers.add(cont_state);



        // Like every built-in panel, this one is renamed by findFreeName if its name is already
        // taken, so running it again during an upgrade adds a numbered copy instead of failing.
        addLayout(panel, "default panel");
    }

    /**
     * Builds the music panel: seven 346 by 338 buttons, four in a diamond near the top and three
     * in a row starting at y 1029.
     */
    private void addMusic() {
        Resources res = context.getResources();
        ArrayList<Integer> controls = new ArrayList<>();


        Helper.Shareable.Panel panel = new Helper.Shareable.Panel();
        panel.x_fix = Helper.calcXFix(1080);
        panel.y_fix = Helper.calcYFix(1536);
        panel.name = res.getString(R.string.music);

        SimpleButton controller;
        Helper.Shareable.Controller cont_state;

        // Diamond layout: left at (0, 254), top at (367, 64), bottom at (367, 402) and right at
        // (734, 254); 734 + 346 = 1080 reaches the right edge.
        controller = new SimpleButton(context);
        controller.setPositionY(254);
        controller.setHeight(338);
        controller.setWidth(346);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.joystick));
        controller.setShape(2);
        controller.setText(new StringBuilder().append(Character.toChars(0x23EA)).toString());
        controller.setTextSize(70);

        controls.clear();
        controls.add(177);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionX(367);
        controller.setPositionY(64);
        controller.setHeight(338);
        controller.setWidth(346);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.joystick));
        controller.setShape(2);
        controller.setText(new StringBuilder().append(Character.toChars(0x23EF)).toString());
        controller.setTextSize(70);

        controls.clear();
        controls.add(179);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionX(367);
        controller.setPositionY(402);
        controller.setHeight(338);
        controller.setWidth(346);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.joystick));
        controller.setShape(2);
        controller.setText(new StringBuilder().append(Character.toChars(0x23F9)).toString());
        controller.setTextSize(70);

        controls.clear();
        controls.add(178);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionY(254);
        controller.setPositionX(734);
        controller.setHeight(338);
        controller.setWidth(346);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.joystick));
        controller.setShape(2);
        controller.setText(new StringBuilder().append(Character.toChars(0x23E9)).toString());
        controller.setTextSize(70);

        controls.clear();
        controls.add(176);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        // Bottom row at y 1029 uses the same three columns x 0, 367 and 734, each sending one code
        // from 173 to 175.
        controller = new SimpleButton(context);
        controller.setPositionY(1029);
        controller.setHeight(338);
        controller.setWidth(346);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        controller.setShape(2);
        controller.setText(new StringBuilder().append(Character.toChars(0x1F50A)).toString());
        controller.setTextSize(70);

        controls.clear();
        controls.add(175);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionY(1029);
        controller.setPositionX(367);
        controller.setHeight(338);
        controller.setWidth(346);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        controller.setShape(2);
        controller.setText(new StringBuilder().append(Character.toChars(0x1F509)).toString());
        controller.setTextSize(70);

        controls.clear();
        controls.add(174);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        controller = new SimpleButton(context);
        controller.setPositionY(1029);
        controller.setPositionX(734);
        controller.setHeight(338);
        controller.setWidth(346);
        controller.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        controller.setShape(2);
        controller.setText(new StringBuilder().append(Character.toChars(0x1F507)).toString());
        controller.setTextSize(70);

        controls.clear();
        controls.add(173);
        controller.setLongPressDelay(200);
        controller.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", controller.getState());
        panel.controllers.add(cont_state);

        addLayout(panel, "default panel");
    }

    /**
     * Builds the browser panel: two rows of buttons over y 0 to 507, then a pointer touchpad and a
     * scroll touchpad filling y 507 to 1536.
     */
    private void addBrowser() {

        Resources res = context.getResources();
        ArrayList<Integer> controls = new ArrayList<>();

        Helper.Shareable.Panel panel = new Helper.Shareable.Panel();
        panel.x_fix = Helper.calcXFix(1080);
        panel.y_fix = Helper.calcYFix(1536);
        panel.name = res.getString(R.string.browser);


        Touchpad touchpad;
        SimpleButton simpleButton;
        Helper.Shareable.Controller cont_state;

        // Pointer pad: x 0 to 864, y 507 to 1536 (507 + 1029 = 1536), primary [1], secondary [2],
        // key type 0.
        touchpad = new Touchpad(context);
        touchpad.setPositionY(507);
        touchpad.setHeight(1029);
        touchpad.setWidth(864);
        touchpad.setShape(2);
        touchpad.setBackgroundColor(ContextCompat.getColor(context, R.color.joystick));
        touchpad.setText(new StringBuilder().append(Character.toChars(0x1F5B1)).append(" ").append(res.getString(R.string.browser_mouse_pad)).toString());
        touchpad.setTextSize(35);
        controls.clear();
        controls.add(1);
        touchpad.setPrimary(controls);
        controls.clear();
        controls.add(2);
        touchpad.setSecondary(controls);
        touchpad.setKeyType(0);
        cont_state = new Helper.Shareable.Controller("touchpad", touchpad.getState());
        panel.controllers.add(cont_state);

        // Scroll pad in the remaining 216-wide strip at x 864, with primary [4], an empty
        // secondary list and key type 1.
        touchpad = new Touchpad(context);
        touchpad.setPositionY(507);
        touchpad.setPositionX(864);
        touchpad.setHeight(1029);
        touchpad.setWidth(216);
        touchpad.setShape(2);
        touchpad.setBackgroundColor(ContextCompat.getColor(context, R.color.joystick));
        touchpad.setText(new StringBuilder().append(Character.toChars(0x2195)).append(" ").append(res.getString(R.string.browser_scroll_pad)).toString());
        touchpad.setTextSize(27);
        controls.clear();
        controls.add(4);
        touchpad.setPrimary(controls);
        controls.clear();
        touchpad.setSecondary(controls);
        touchpad.setKeyType(1);
        cont_state = new Helper.Shareable.Controller("touchpad", touchpad.getState());
        panel.controllers.add(cont_state);

        // First row, height 261: buttons at x 0 (width 432) and x 432 (width 302), then a shape-3
        // button at x 777 added below.
        simpleButton = new SimpleButton(context);
        simpleButton.setHeight(261);
        simpleButton.setWidth(432);
        simpleButton.setBackgroundColor(ContextCompat.getColor(context, R.color.TealColorAccent));
        simpleButton.setShape(2);
        simpleButton.setText(new StringBuilder().append(res.getString(R.string.browser_previous)).append(" ").append(Character.toChars(0x1F448)).toString());
        simpleButton.setTextSize(29);
        controls.clear();
        controls.add(166);
        simpleButton.setLongPressDelay(200);
        simpleButton.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", simpleButton.getState());
        panel.controllers.add(cont_state);

        simpleButton = new SimpleButton(context);
        simpleButton.setPositionX(432);
        simpleButton.setHeight(261);
        simpleButton.setWidth(302);
        simpleButton.setBackgroundColor(ContextCompat.getColor(context, R.color.TealColorAccent));
        simpleButton.setShape(2);
        simpleButton.setText(new StringBuilder().append(res.getString(R.string.browser_next)).append("  ").append(Character.toChars(0x1F449)).toString());
        simpleButton.setTextSize(30);
        controls.clear();
        controls.add(167);
        simpleButton.setLongPressDelay(200);
        simpleButton.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", simpleButton.getState());
        panel.controllers.add(cont_state);

        // Second row at y 261, height 246: buttons at x 0, 367 and 734, the last reaching 734 +
        // 346 = 1080.
        simpleButton = new SimpleButton(context);
        simpleButton.setPositionY(261);
        simpleButton.setHeight(246);
        simpleButton.setWidth(367);
        simpleButton.setBackgroundColor(ContextCompat.getColor(context, R.color.simple_button));
        simpleButton.setShape(2);
        simpleButton.setText(new StringBuilder().append(Character.toChars(0x1F3E0)).append(" ").append(res.getString(R.string.browser_home_page)).toString());
        simpleButton.setTextSize(23);
        controls.clear();
        controls.add(172);
        simpleButton.setLongPressDelay(200);
        simpleButton.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", simpleButton.getState());
        panel.controllers.add(cont_state);

        simpleButton = new SimpleButton(context);
        simpleButton.setPositionY(261);
        simpleButton.setPositionX(367);
        simpleButton.setHeight(246);
        simpleButton.setWidth(335);
        simpleButton.setBackgroundColor(ContextCompat.getColor(context, R.color.simple_button));
        simpleButton.setShape(2);
        simpleButton.setText(new StringBuilder().append(Character.toChars(0x1F50D)).append(" ").append(res.getString(R.string.browser_search)).toString());
        simpleButton.setTextSize(25);
        controls.clear();
        controls.add(170);
        simpleButton.setLongPressDelay(200);
        simpleButton.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", simpleButton.getState());
        panel.controllers.add(cont_state);

        // The only shape-3 controller in this panel.
        simpleButton = new SimpleButton(context);
        simpleButton.setPositionX(777);
        simpleButton.setHeight(261);
        simpleButton.setWidth(259);
        simpleButton.setBackgroundColor(ContextCompat.getColor(context, R.color.PurpleColorPrimary));
        simpleButton.setShape(3);
        //unicode cyclic arrow
        simpleButton.setText(new StringBuilder().append(Character.toChars(0x1F504)).toString());
        simpleButton.setTextSize(52);
        controls.clear();
        controls.add(168);
        simpleButton.setLongPressDelay(200);
        simpleButton.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", simpleButton.getState());
        panel.controllers.add(cont_state);
        simpleButton = new SimpleButton(context);
        simpleButton.setPositionX(734);
        simpleButton.setPositionY(261);
        simpleButton.setHeight(246);
        simpleButton.setWidth(346);
        simpleButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
        simpleButton.setShape(2);
        simpleButton.setText(new StringBuilder().append(Character.toChars(0x1F6AB)).append(" ").append(res.getString(R.string.browser_stop_refresh)).toString());
        simpleButton.setTextSize(23);
        controls.clear();
        controls.add(169);
        simpleButton.setLongPressDelay(200);
        simpleButton.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", simpleButton.getState());
        panel.controllers.add(cont_state);



        addLayout(panel, "default panel");
    }

    /**
     * Builds the default mouse panel: a full-width pointer touchpad on top and a row of left
     * button, scroll pad and right button across y 1229 to 1536.
     */
    private void addMouse() {

        Resources res = context.getResources();
        ArrayList<Integer> controls = new ArrayList<>();

        Helper.Shareable.Panel panel = new Helper.Shareable.Panel();
        panel.x_fix = Helper.calcXFix(1080);
        panel.y_fix = Helper.calcYFix(1536);
        panel.name = res.getString(R.string.mouse);

        // Pointer pad covers x 0 to 1080 and y 0 to 1229; the row below has height 307, and 1229 +
        // 307 = 1536.
        Touchpad touchpad = new Touchpad(context);
        touchpad.setHeight(1229);
        touchpad.setWidth(1080);
        touchpad.setBackgroundColor(ContextCompat.getColor(context, R.color.joystick));
        touchpad.setShape(2);
        //unicode for pc mouse
        touchpad.setText(new StringBuilder().append(Character.toChars(0x1F5B1)).toString());
        touchpad.setTextSize(70);
        controls.clear();
        controls.add(1);
        touchpad.setPrimary(controls);
        controls.clear();
        controls.add(2);
        touchpad.setSecondary(controls);
        touchpad.setKeyType(0);
        Helper.Shareable.Controller cont_state = new Helper.Shareable.Controller("touchpad", touchpad.getState());
        panel.controllers.add(cont_state);

        // Bottom row: left button at x 0 (width 432), scroll pad at x 432 (width 216), right
        // button at x 648 (width 432); the two buttons use a long press delay of 100.
        SimpleButton simpleButton = new SimpleButton(context);
        simpleButton.setPositionY(1229);
        simpleButton.setHeight(307);
        simpleButton.setWidth(432);
        simpleButton.setBackgroundColor(ContextCompat.getColor(context, R.color.TealSelected));
        simpleButton.setShape(2);
        simpleButton.setText(res.getString(R.string.left_click));
        simpleButton.setTextSize(60);
        controls.clear();
        controls.add(1);
        simpleButton.setControls(controls);
        simpleButton.setLongPressDelay(100);
        cont_state = new Helper.Shareable.Controller("simple_button", simpleButton.getState());
        panel.controllers.add(cont_state);



        simpleButton = new SimpleButton(context);
        simpleButton.setPositionX(648);
        simpleButton.setPositionY(1229);
        simpleButton.setHeight(307);
        simpleButton.setWidth(432);
        simpleButton.setShape(2);
        simpleButton.setBackgroundColor(ContextCompat.getColor(context, R.color.TealSelected));
        simpleButton.setText(res.getString(R.string.right_click));
        simpleButton.setTextSize(60);
        controls.clear();
        controls.add(2);
        simpleButton.setLongPressDelay(100);
        simpleButton.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", simpleButton.getState());
        panel.controllers.add(cont_state);

        //add vertical scroll pad for mouse controller
        touchpad = new Touchpad(context);
        touchpad.setPositionX(432);
        touchpad.setPositionY(1229);
        touchpad.setHeight(307);
        touchpad.setWidth(216);
        // Shape 3 here, while the other controllers in this panel use shape 2.
        touchpad.setShape(3);
        touchpad.setBackgroundColor(ContextCompat.getColor(context, R.color.selected));
        touchpad.setText(new StringBuilder().append(Character.toChars(0x2195)).toString());
        touchpad.setTextSize(30);
        controls.clear();
        controls.add(4);
        touchpad.setPrimary(controls);
        controls.clear();
        touchpad.setSecondary(controls);
        touchpad.setKeyType(1);
        cont_state = new Helper.Shareable.Controller("touchpad", touchpad.getState());
        panel.controllers.add(cont_state);

        addLayout(panel, "default panel");
    }

    /**
     * Builds a second mouse layout: a button row across the top (buttons 432 wide, scroll pad 216
     * wide) over two side-by-side pointer touchpads each 540 wide.
     */
    private void addMouseA() {
        Resources res = context.getResources();
        ArrayList<Integer> controls = new ArrayList<>();

        Helper.Shareable.Panel panel = new Helper.Shareable.Panel();
        panel.x_fix = Helper.calcXFix(1080);
        panel.y_fix = Helper.calcYFix(1536);
        panel.name = res.getString(R.string.mouse_a);

        SimpleButton simpleButton = new SimpleButton(context);
        simpleButton.setHeight(307);
        simpleButton.setWidth(432);
        simpleButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        simpleButton.setShape(2);
        simpleButton.setText(res.getString(R.string.mouse_a_left));
        simpleButton.setTextSize(33);
        controls.clear();
        controls.add(1);
        simpleButton.setControls(controls);
        simpleButton.setLongPressDelay(100);
        Helper.Shareable.Controller cont_state = new Helper.Shareable.Controller("simple_button", simpleButton.getState());
        panel.controllers.add(cont_state);

        Touchpad touchpad = new Touchpad(context);
        touchpad.setPositionX(432);
        touchpad.setHeight(307);
        touchpad.setWidth(216);
        touchpad.setShape(2);
        touchpad.setBackgroundColor(ContextCompat.getColor(context, R.color.selected));
        touchpad.setText(String.valueOf(Character.toChars(0x2195)));
        touchpad.setTextSize(30);
        controls.clear();
        controls.add(4);
        touchpad.setPrimary(controls);
        controls.clear();
        touchpad.setSecondary(controls);
        touchpad.setKeyType(1);
        cont_state = new Helper.Shareable.Controller("touchpad", touchpad.getState());
        panel.controllers.add(cont_state);

        simpleButton = new SimpleButton(context);
        simpleButton.setPositionX(648);
        simpleButton.setHeight(307);
        simpleButton.setWidth(432);
        simpleButton.setShape(2);
        simpleButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        simpleButton.setText(res.getString(R.string.mouse_a_right));
        simpleButton.setTextSize(33);
        controls.clear();
        controls.add(2);
        simpleButton.setLongPressDelay(100);
        simpleButton.setControls(controls);
        cont_state = new Helper.Shareable.Controller("simple_button", simpleButton.getState());
        panel.controllers.add(cont_state);

        //add left touchpad
        touchpad = new Touchpad(context);
        touchpad.setPositionY(307);
        touchpad.setHeight(1229);
        touchpad.setWidth(540);
        touchpad.setBackgroundColor(ContextCompat.getColor(context, R.color.TealSelected));
        touchpad.setShape(2);
        touchpad.setText(res.getString(R.string.mouse_a_touch_left));
        touchpad.setTextSize(32);
        controls.clear();
        controls.add(1);
        touchpad.setPrimary(controls);
        controls.clear();
        controls.add(2);
        touchpad.setSecondary(controls);
        touchpad.setKeyType(0);
        cont_state = new Helper.Shareable.Controller("touchpad", touchpad.getState());
        panel.controllers.add(cont_state);

        // The right touchpad swaps the lists of the left one: primary [2] and secondary [1]
        // instead of primary [1] and secondary [2].
        touchpad = new Touchpad(context);
        touchpad.setPositionY(307);
        touchpad.setPositionX(540);
        touchpad.setHeight(1229);
        touchpad.setWidth(540);
        touchpad.setBackgroundColor(ContextCompat.getColor(context, R.color.TealSelected));
        touchpad.setShape(2);
        touchpad.setText(res.getString(R.string.mouse_a_touch_right));
        touchpad.setTextSize(32);
        controls.clear();
        controls.add(2);
        touchpad.setPrimary(controls);
        controls.clear();
        controls.add(1);
        touchpad.setSecondary(controls);
        touchpad.setKeyType(0);
        cont_state = new Helper.Shareable.Controller("touchpad", touchpad.getState());
        panel.controllers.add(cont_state);

        addLayout(panel, "default panel");
    }

    /**
     * Migrates a stored database from oldVersion up to DB_VERSION by running each step after the
     * stored version in order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any earlier cached handle is closed and replaced by the handle being upgraded, so the
        // migration steps reach it through getWritableDatabase without a nested open.
        if (open_db != null) {
            open_db.close();
        }
        open_db = db;
        // The cases fall through on purpose: version 1 runs all three steps, version 2 runs
        // update2to3 and update3to4, version 3 runs only update3to4, and any other value does
        // nothing.
        switch (oldVersion) {
            case 1:
                update1to2();
            case 2:
                update2to3();
            case 3:
                update3to4();
                break;
            default:
                break;
        }
    }

    //add columns to layouts and controllers
    private void update1to2() {
        // Adds the settings, sorted_position and object_data columns, then fills them for every
        // existing layout and controller.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("ALTER TABLE " + TABLE_LAYOUTS + " ADD COLUMN " + KEY_SETTINGS + " TEXT;");
        db.execSQL("ALTER TABLE " + TABLE_LAYOUTS + " ADD COLUMN " + KEY_SORTED_POSITION + " INTEGER;");
        db.execSQL("ALTER TABLE " + TABLE_CONTROLLERS + " ADD COLUMN " + KEY_OBJECT_DATA + " TEXT;");

        // The table is read only after the ALTER statements, so the new columns are present (and
        // null) in each fetched row.
        ArrayList<HashMap<String, String>> layouts = fetchTable(TABLE_LAYOUTS);
        Integer layoutId;
        String layoutName;
        for (HashMap<String, String> layout : layouts) {
            layoutId = Integer.valueOf(layout.get(KEY_ID));
            layoutName = layout.get(KEY_LAYOUT_NAME);
            // Each layout's sorted position is set to its own id, e.g. layouts with ids 1, 2, 5
            // get positions 1, 2, 5, which keeps their insertion order.
            changeSortedPosition(layoutId, layoutId);
            setPanelSettings(layoutName, new Helper.PanelSettings());
        }

        // object_data is still null for every controller here, so loadControllerState returns a
        // fresh default instance of each type and setControllerState stores it as JSON.
        ArrayList<HashMap<String, String>> controllers = fetchTable(TABLE_CONTROLLERS);
        for (HashMap<String, String> controller : controllers) {
            Integer id = Integer.valueOf(controller.get(KEY_ID));
            setControllerState(id, loadControllerState(id));
        }

    }

    /**
     * Adds the laser lecture panel as a new layout; through addLayout it lands at sorted position
     * 0.
     */
    private void update2to3() {
        addLectureWithLaser();
    }

    /**
     * Rewrites the stored JSON of every touchpad controller so that primaryKey and secondaryKey
     * exist; other controller types are left unchanged.
     */
    private void update3to4() {
        SQLiteDatabase db = getWritableDatabase();

        for (int layoutId : getAllLayoutIds()) {
            for (int controllerId : getControllerIds(layoutId)) {
                HashMap<String, String> controller = getControllerEntry(controllerId);
                // The controller type column decides whether the row is rewritten; only the exact
                // string "touchpad" matches.
                if (controller.get(KEY_CONTROLLER_TYPE).equals("touchpad")) {
                    try {
                        JSONObject obj = new JSONObject(controller.get(KEY_OBJECT_DATA));
                        // JSONObject.remove returns the removed value, so an old "controls_dup"
                        // array moves to "primaryKey" unchanged, e.g. {"controls_dup":[5]} becomes
                        // {"primaryKey":[5]} and then gains "secondaryKey":[2] below.
                        if (obj.has("controls_dup")) {
                            obj.put("primaryKey", obj.remove("controls_dup"));
                        }
                        // Defaults fill only missing keys: primary becomes [1] and secondary [2],
                        // matching the values the built-in pointer pads set.
                        if (!obj.has("primaryKey")) {
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(1);
                            obj.put("primaryKey", jsonArray);
                        }
                        if (!obj.has("secondaryKey")) {
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(2);
                            obj.put("secondaryKey", jsonArray);
                        }
                        // Only object_data is rewritten, matched by the controller's id.
                        ContentValues cv = new ContentValues();
                        cv.put(KEY_OBJECT_DATA, obj.toString());
                        db.update(TABLE_CONTROLLERS, cv, KEY_ID + " = ?",
                                new String[]{String.valueOf(controllerId)});
                    } catch (JSONException e) {
                        // A row whose JSON cannot be parsed is reported and skipped, and the loop
                        // goes on with the next controller.
                        Crashlytics.logException(e);
                        Helper.safeLog("json exception", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns the cached handle while it is open and asks the framework for a new one only when
     * there is none or it has been closed.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        if (open_db == null || !open_db.isOpen()) {
            open_db = super.getWritableDatabase();
        }
        return open_db;
    }

    //tables: "layouts" for layouts db and "server_passwords" for passwords
    private ArrayList<HashMap<String, String>> fetchTable(String table) {
        // Selects every column, so each map also carries id and any column added by the upgrade
        // steps.
        String sql = "SELECT * FROM " + table + ";";
        return fetch(sql);
    }

    /**
     * Returns the first row of the query, or null when the result is empty; callers such as
     * getLayoutId and getControllerType turn that null into -1 or "".
     */
    private HashMap<String, String> fetchFirst(String sql) {
        ArrayList<HashMap<String, String>> fetch = fetch(sql);
        if (fetch.size() == 0) {
            return null;
        }
        return fetch.get(0);
    }

    /**
     * Runs raw SQL and turns each row into a map from column name to getString value, so numbers
     * come back as text and SQL NULL becomes a null value; callers parse ids with Integer.valueOf.
     */
    private ArrayList<HashMap<String, String>> fetch(String sql) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<HashMap<String, String>> results = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        String[] columnNames = cursor.getColumnNames();

        // moveToFirst returns false for an empty result, which yields an empty list instead of an
        // error.
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                HashMap<String, String> result = new HashMap<>();
                for (int i = 0; i < columnNames.length; i++) {
                    result.put(columnNames[i], cursor.getString(i));
                }
                results.add(result);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return results;
    }

    /**
     * Returns the new row id, or -1 when insertOrThrow fails, for example on a duplicate layout
     * name; the exception is logged and not passed on.
     */
    private int insert(String table, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        int id = -1;
        try {
            // The row id returned as long is narrowed to int.
            id = (int) db.insertOrThrow(table, null, values);
            Helper.print("inserted row");
        } catch (Exception e) {
            Helper.safeLog("insert exception", e.getMessage());
        }
        return id;
    }

    /**
     * Returns how many rows matched the id; callers treat exactly 1 as success.
     */
    private int deleteId(String table, int id) {
        SQLiteDatabase db = getWritableDatabase();
        String where = KEY_ID + " = ?";
        String[] whereArgs = {String.valueOf(id)};
        return db.delete(table, where, whereArgs);
    }

    /**
     * The server name is quoted with DatabaseUtils.sqlEscapeString before being joined into the
     * SQL; the result holds one hash per matching row, or an empty array.
     */
    private String[] getServerPasswords(String server_name) {
        String sql = "SELECT * FROM " + TABLE_PASSWORDS
                + " WHERE " + KEY_SERVER_NAME + "="
                + DatabaseUtils.sqlEscapeString(server_name) + ";";
        ArrayList<HashMap<String, String>> results = fetch(sql);
        String[] passwords = new String[results.size()];
        for (int i = 0; i < passwords.length; i++) {
            passwords[i] = results.get(i).get(KEY_PASSWORD_HASH);
        }
        return passwords;
    }

    /**
     * Returns the hash of the first matching row, or null when the server has none stored.
     */
    public String getServerPassword(String server_name) {
        String[] serverPasswords = getServerPasswords(server_name);
        if (serverPasswords.length > 0) {
            return serverPasswords[0];
        }
        return null;
    }

    /**
     * Returns the controller's full row as a map, or null when the id does not exist.
     */
    private HashMap<String, String> getControllerEntry(int id) {
        String sql = "SELECT * FROM " + TABLE_CONTROLLERS
                + " WHERE " + KEY_ID + "=" + id + ";";
        return fetchFirst(sql);
    }

    /**
     * Returns "" rather than null when the controller id is not found.
     */
    public String getControllerType(int id) {
        HashMap<String, String> controllerEntry = getControllerEntry(id);
        if (controllerEntry == null) {
            return "";
        }
        return controllerEntry.get(KEY_CONTROLLER_TYPE);
    }

    /**
     * Collects the ids of all controllers whose layout_id equals the argument; an unknown layout
     * gives an empty array.
     */
    private Integer[] getControllerIds(int layout_id) {
        String sql = "SELECT * FROM " + TABLE_CONTROLLERS
                + " WHERE " + KEY_LAYOUT_ID + "=" + layout_id + ";";
        ArrayList<HashMap<String, String>> results = fetch(sql);
        ArrayList<Integer> ids = new ArrayList<>();
        for (HashMap<String, String> result : results) {
            ids.add(Integer.parseInt(result.get(KEY_ID)));
        }
        // toArray gives Object[], so Arrays.copyOf with Integer[].class produces the typed array
        // the signature needs.
        Object[] o = ids.toArray();
        return Arrays.copyOf(o, o.length, Integer[].class);
    }

    /**
     * Same query as getControllerIds but returns the type strings, in the order the rows come
     * back.
     */
    private ArrayList<String> getControllerTypes(int layoutId) {
        String sql = "SELECT * FROM " + TABLE_CONTROLLERS
                + " WHERE " + KEY_LAYOUT_ID + "=" + layoutId + ";";
        ArrayList<HashMap<String, String>> results = fetch(sql);
        ArrayList<String> types = new ArrayList<>();
        for (HashMap<String, String> result : results) {
            types.add(result.get(KEY_CONTROLLER_TYPE));
        }
        return types;
    }

    /**
     * Returns a path such as filesDir/layouts/layout_3/17.ser for controller 17 in layout 3, or
     * null when the controller id is unknown.
     */
    public String getControllerPath(int id) {
        HashMap<String, String> controllerEntry = getControllerEntry(id);
        if (controllerEntry == null) {
            return null;
        }
        return getLayoutPath(Integer.valueOf(controllerEntry.get(KEY_LAYOUT_ID)))
                + "/" + controllerEntry.get(KEY_ID) + SERIALIZATION_EXTENSION;
    }

    /**
     * Builds the directory path for a layout from the app's files directory.
     */
    private String getLayoutPath(int id) {
        String rootSerializationPath = context.getFilesDir().getPath() + "/" +
                ROOT_SERIALIZATION_PATH;
        return rootSerializationPath + "/" + LAYOUT_SERIALIZATION_PATH + id;
    }

    /**
     * Resolves a layout name to its id, with the name escaped for SQL; returns -1 when no row
     * matches, and callers pass that -1 on to updates that then match nothing.
     */
    public int getLayoutId(String name) {
        String sql = "SELECT * FROM " + TABLE_LAYOUTS
                + " WHERE " + KEY_LAYOUT_NAME + "="
                + DatabaseUtils.sqlEscapeString(name) + ";";
        HashMap<String, String> entry = fetchFirst(sql);
        if (entry == null) {
            return -1;
        }
        return Integer.valueOf(entry.get(KEY_ID));
    }

    /**
     * Returns layout names ordered by sorted_position, the order the other ordering methods rely
     * on; in SQLite a null position sorts before any number.
     */
    public ArrayList<String> getAllLayoutNames() {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<String> results = new ArrayList<>();
        Cursor cursor = db.rawQuery(
                "select " + KEY_LAYOUT_NAME +
                        " from " + TABLE_LAYOUTS + " order by " + KEY_SORTED_POSITION, null);
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                results.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return results;
    }

    /**
     * Swaps the stored positions of two layouts; the first position is saved in temp before it is
     * overwritten. If either name has no row or a null position, the unboxing to int throws a
     * NullPointerException.
     */
    public void switchSortedPosition(String layoutName1, String layoutName2) {
        int temp = getLayoutSortedPosition(layoutName1);
        changeSortedPosition(layoutName1, getLayoutSortedPosition(layoutName2));
        changeSortedPosition(layoutName2, temp);
    }

    /**
     * Writes each list index as the sorted position of that name, e.g. ["B","A"] sets B to 0 and A
     * to 1. The writes run on a new thread, so the method returns before they finish, and the
     * thread reads the list while it runs.
     */
    public void updateSortedPositionByList(final ArrayList<String> updatedLayoutNames) {
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < updatedLayoutNames.size(); i++) {
                    String curName = updatedLayoutNames.get(i);
                    changeSortedPosition(curName, i);
                }
            }
        }.start();
    }

    /**
     * Returns the ids of all layout rows in the order the table scan yields them.
     */
    private ArrayList<Integer> getAllLayoutIds() {
        ArrayList<Integer> allLayouts = new ArrayList<>();
        ArrayList<HashMap<String, String>> fetch = fetchTable(TABLE_LAYOUTS);
        for (HashMap<String, String> layoutEntry : fetch) {
            allLayouts.add(Integer.valueOf(layoutEntry.get(KEY_ID)));
        }
        return allLayouts;
    }

    /**
     * Finds the layout by comparing names in Java over the whole table; returns null when no name
     * matches, and a row whose position is null makes Integer.valueOf throw.
     */
    private Integer getLayoutSortedPosition(String layoutName) {
        ArrayList<HashMap<String, String>> layoutEntries = fetchTable(TABLE_LAYOUTS);
        for (HashMap<String, String> layoutEntry : layoutEntries) {
            if (layoutEntry.get(KEY_LAYOUT_NAME).equals(layoutName)) {
                return Integer.valueOf(layoutEntry.get(KEY_SORTED_POSITION));
            }
        }
        return null;
    }

    /**
     * Scans all layouts for the exact name and parses that row's settings JSON with Gson; returns
     * null when no name matches.
     */
    public Helper.PanelSettings getLayoutSettings(String name) {
        Gson gson = new Gson();
        ArrayList<HashMap<String, String>> layoutEntries = fetchTable(TABLE_LAYOUTS);
        for (HashMap<String, String> layoutEntry : layoutEntries) {
            if (layoutEntry.get(KEY_LAYOUT_NAME).equals(name)) {
                String json = layoutEntry.get(KEY_SETTINGS);
                try {
                    // The raw JSON is logged to Crashlytics before parsing, and a parse failure is
                    // reported and then rethrown to the caller.
                    Crashlytics.log("DBManager: getting layout " + name + " settings: " + json);
                    return gson.fromJson(json, Helper.PanelSettings.class);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    throw e;
                }
            }
        }
        return null;
    }

    /**
     * Collects the server name of every password row; a name stored more than once appears more
     * than once.
     */
    private ArrayList<String> getAllSavedServerNames() {
        ArrayList<String> server_names = new ArrayList<>();
        ArrayList<HashMap<String, String>> fetch = fetchTable(TABLE_PASSWORDS);
        for (HashMap<String, String> idObj : fetch) {
            server_names.add(idObj.get(KEY_SERVER_NAME));
        }
        return server_names;
    }

    /**
     * Rebuilds a controller's state: the stored type string picks the class and the JSON is parsed
     * into it. The id must exist, since a missing row gives a null entry and the first get throws
     * a NullPointerException.
     */
    public ControllerState loadControllerState(int id) {
        Gson gson = new Gson();
        HashMap<String, String> entry = getControllerEntry(id);
        String type = entry.get(KEY_CONTROLLER_TYPE);
        String json = entry.get(KEY_OBJECT_DATA);

        Class c = Helper.controllerStateTypeStringToClass(type);
        // When no JSON has been stored yet, a default instance is built through the class's
        // no-argument constructor; if that fails, null is returned.
        if (json == null) {
            try {
                return (ControllerState) c.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return (ControllerState) gson.fromJson(json, c);
    }

    /**
     * Loads the state of every controller of one layout, in the order getControllerIds returns
     * them.
     */
    public ControllerState[] loadAllContollerStates(int layout_id) {
        ArrayList<ControllerState> objects = new ArrayList<>();
        Integer[] controllerIds = getControllerIds(layout_id);
        for (Integer id : controllerIds) {
            objects.add(loadControllerState(id));
        }
        Object[] o = objects.toArray();
        return Arrays.copyOf(o, o.length, ControllerState[].class);
    }

    /**
     * Deletes every stored hash for the server and then inserts the new one, so getServerPassword
     * afterwards finds this hash; returns the new row id or -1.
     */
    public int savePassword(String server_name, String password_hash) {
        clearPasswords(server_name);
        ContentValues insertValues = new ContentValues();
        insertValues.put(KEY_SERVER_NAME, server_name);
        insertValues.put(KEY_PASSWORD_HASH, password_hash);
        return insert(TABLE_PASSWORDS, insertValues);
    }

    //returns layout id
    public int addLayout(String layout_name, String source) {
        // Creates an empty layout with default settings and a controller count of 0, then moves it
        // to the top of the order. A duplicate name makes insert return -1, after which the
        // position updates match no row.
        EventAnalytics.newPanel(source, layout_name);
        Gson gson = new Gson();
        Helper.PanelSettings settings = new Helper.PanelSettings();
        String serializedSettings = gson.toJson(settings);
        ContentValues insertValues = new ContentValues();
        insertValues.put(KEY_LAYOUT_NAME, layout_name);
        insertValues.put(KEY_CONTROLLER_COUNT, 0);
        insertValues.put(KEY_SETTINGS, serializedSettings);
        int layoutId = insert(TABLE_LAYOUTS, insertValues);
        // The temporary position -1 sorts the new layout before all others, so the next
        // getAllLayoutNames call already lists it first.
        changeSortedPosition(layoutId, -1);
        bringToTop(layout_name);
        return layoutId;
    }

    //returns layout id
    public int addLayout(Helper.Shareable.Panel shareabalePanel, String source) {
        // Stores a whole panel: the layout row with the panel's settings and controller count,
        // then one controller row per controller with its state.
        EventAnalytics.newPanel(source, shareabalePanel.name);
        Gson gson = new Gson();
        // Makes the name unique before the insert; the renamed value is also written back into the
        // panel object the caller passed in.
        shareabalePanel.name = findFreeName(shareabalePanel.name);
        ContentValues insertValues = new ContentValues();
        String serializedSettings = gson.toJson(shareabalePanel.settings);
        insertValues.put(KEY_LAYOUT_NAME, shareabalePanel.name);
        insertValues.put(KEY_CONTROLLER_COUNT, shareabalePanel.controllers.size());
        insertValues.put(KEY_SETTINGS, serializedSettings);
        int layoutId = insert(TABLE_LAYOUTS, insertValues);
        // The id is set as a provisional position; bringToTop then rewrites every position,
        // putting this layout at 0.
        changeSortedPosition(layoutId, layoutId);
        bringToTop(shareabalePanel.name);
        // Controllers are stored in list order: addController creates the row with a default
        // state, and setControllerState then overwrites it with the panel's state, computed with
        // the panel's x_fix and y_fix.
        for (Helper.Shareable.Controller controller : shareabalePanel.controllers) {
            EventAnalytics.newController(controller.type, source);
            int controllerId = addController(layoutId, controller.type);
            setControllerState(controllerId, controller.getState(shareabalePanel.x_fix, shareabalePanel.y_fix));
        }
        return layoutId;
    }

    /**
     * Moves the name to index 0 and keeps the others in their current order, then writes positions
     * 0..n-1 before returning.
     */
    private void bringToTop(String name) {
        // Costs one update per layout, since every position from 0 to n-1 is rewritten even when
        // only the new layout moved.
        ArrayList<String> allLayoutNames = getAllLayoutNames();
        allLayoutNames.remove(name);
        allLayoutNames.add(0, name);
        for (int i = 0; i < allLayoutNames.size(); i++)
            changeSortedPosition(allLayoutNames.get(i), i);
    }

    /**
     * Inserts a controller row for the layout and writes a default state built from the type's
     * class; returns the new controller id, or -1 if the insert failed.
     */
    public int addController(int layout_id, String controller_type) {
        ContentValues insertValues = new ContentValues();
        insertValues.put(KEY_LAYOUT_ID, layout_id);
        insertValues.put(KEY_CONTROLLER_TYPE, controller_type);
        Class c = Helper.controllerStateTypeStringToClass(controller_type);
        int id = insert(TABLE_CONTROLLERS, insertValues);
        try {
            Object o = null;
            // When the type maps to no class, o stays null and setControllerState fails on it;
            // that exception is caught here, so the row stays with null object_data and the id is
            // still returned.
            if (c != null) {
                o = c.newInstance();
            }
            setControllerState(id, (ControllerState) o);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Returns true only when exactly one row was removed.
     */
    public boolean deleteController(int id) {
        return deleteId(TABLE_CONTROLLERS, id) == 1;
    }

    /**
     * Removes the layout row and, only if that succeeded, each of its controller rows.
     */
    private boolean deletePanel(int id) {
        int rows_affected = deleteId(TABLE_LAYOUTS, id);
        // Controller ids and types are read after the layout row is deleted; this still works
        // because the controller rows are deleted only afterwards.
        Integer[] controllerIds = getControllerIds(id);
        ArrayList<String> controllerNames = getControllerTypes(id);
        for (String name : controllerNames) {
            EventAnalytics.removeController(name, "delete panel");
        }
        // Analytics removal events above are sent for each controller even when the layout row was
        // not deleted.
        if (rows_affected == 1) {
            for (int controllerId : controllerIds) {
                deleteController(controllerId);
            }
            return true;
        }
        return false;
    }

    /**
     * The analytics event is sent before the lookup; an unknown name becomes id -1, deletes
     * nothing and returns false.
     */
    public boolean deletePanel(String name, String source) {
        EventAnalytics.removePanel(source, name);
        return deletePanel(getLayoutId(name));
    }

    /**
     * Returns true when at least one stored password row for that server was deleted.
     */
    public boolean clearPasswords(String serverName) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLE_PASSWORDS,
                KEY_SERVER_NAME + " = ?",
                new String[]{serverName}) > 0;
    }

    /**
     * Deletes server by server using the names found in the table; a name seen twice just deletes
     * nothing on the second pass.
     */
    public void clearAllPasswords() {
        ArrayList<String> savedServerNames = getAllSavedServerNames();
        for (String serverName : savedServerNames) {
            clearPasswords(serverName);
        }
    }

    /**
     * Renames by matching the old name; returns true only when exactly one row changed, so an
     * unknown old name returns false.
     */
    public boolean updatePanelName(String old_name, String new_name) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues upd = new ContentValues();
        upd.put(KEY_LAYOUT_NAME, new_name);
        String whereClause = "layout_name = ?";
        String[] args = {old_name};
        return 1 == db.update(TABLE_LAYOUTS, upd, whereClause, args);
    }

    /**
     * Overwrites the stored controller count for the layout id; returns true only when exactly one
     * row changed.
     */
    private boolean updatePanelCount(int id, int count) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues upd = new ContentValues();
        upd.put(KEY_CONTROLLER_COUNT, count);
        String whereClause = KEY_ID + " = ?";
        String[] args = {String.valueOf(id)};
        return 1 == db.update(TABLE_LAYOUTS, upd, whereClause, args);
    }

    /**
     * Resolves the name first, so an unknown name becomes id -1 and returns false.
     */
    public boolean updatePanelCount(String name, int count) {
        return updatePanelCount(getLayoutId(name), count);
    }

    /**
     * Sends one analytics removal event per layout and deletes each layout with its controllers.
     */
    public void deleteAllPanels() {
        ArrayList<Integer> allLayouts = getAllLayoutIds();
        for (int id : allLayouts) {
            EventAnalytics.removePanel("delete all panels", "delete all panels");
            deletePanel(id);
        }
    }

    /**
     * An unknown name resolves to -1, so no row is updated.
     */
    private void changeSortedPosition(String name, int new_sorted_position) {
        changeSortedPosition(getLayoutId(name), new_sorted_position);
    }

    /**
     * Writes one layout's position; nothing is returned, and an id with no row leaves the table
     * unchanged.
     */
    private void changeSortedPosition(int id, int new_sorted_position) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues upd = new ContentValues();
        upd.put(KEY_SORTED_POSITION, new_sorted_position);
        String whereClause = KEY_ID + " = ?";
        String[] args = {String.valueOf(id)};
        db.update(TABLE_LAYOUTS, upd, whereClause, args);
    }

    /**
     * Stores a controller state as JSON in the row with the given id; the state must not be null.
     */
    public void setControllerState(int controller_id, ControllerState controllerState) {
        Gson gson = new Gson();
        // The row id is put into the state before serializing, so the stored JSON carries its own
        // id and a state loaded later still knows its row.
        controllerState.setDb_id(controller_id);
        String serializedObjData = gson.toJson(controllerState);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues upd = new ContentValues();
        upd.put(KEY_OBJECT_DATA, serializedObjData);
        String whereClause = KEY_ID + " = ?";
        String[] args = {String.valueOf(controller_id)};
        db.update(TABLE_CONTROLLERS, upd, whereClause, args);
    }

    /**
     * Serializes the settings with Gson and writes them to the layout found by name; an unknown
     * name updates nothing.
     */
    public void setPanelSettings(String name, Helper.PanelSettings settings) {
        Gson gson = new Gson();
        String serializedSettings = gson.toJson(settings);
        int layoutId = getLayoutId(name);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues upd = new ContentValues();
        upd.put(KEY_SETTINGS, serializedSettings);
        String whereClause = KEY_ID + " = ?";
        String[] args = {String.valueOf(layoutId)};
        db.update(TABLE_LAYOUTS, upd, whereClause, args);
    }

    /**
     * Reads one Java-serialized object from the file at the path; any failure, such as a missing
     * file or an unknown class, is printed and null is returned.
     */
    public static Object deserialize(String path) {
        try (FileInputStream reader = new FileInputStream(path);
             ObjectInputStream objectInputStream = new ObjectInputStream(reader)) {
            return objectInputStream.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the object with Java serialization to the path, replacing any existing file; failures
     * are printed and not passed on. Both streams are closed by try-with-resources.
     */
    public static void serialize(String path, Object obj) {
        try (FileOutputStream writer = new FileOutputStream(path);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(writer)) {
            objectOutputStream.writeObject(obj);
            Helper.print("Serialized data is saved in " + path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the name unchanged when no layout uses it, otherwise appends the first free number,
     * e.g. with "Music" and "Music1" taken it returns "Music2".
     */
    private String findFreeName(String old_name) {
        ArrayList<HashMap<String, String>> fetch = fetchTable(DBManager.TABLE_LAYOUTS);
        ArrayList<String> names = new ArrayList<>();
        for (HashMap<String, String> entry : fetch) {
            names.add(entry.get(KEY_LAYOUT_NAME));
        }

        String new_name = old_name;
        int i = 1;
        // The suffix is always added to the original name, so the candidates are "Music1",
        // "Music2" and so on, not "Music12".
        while (names.indexOf(new_name) != -1) {
            new_name = old_name + i;
            i++;
        }
        return new_name;

    }
}
