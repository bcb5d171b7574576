/*
 * Hosts a single control panel. It reads the panel name from the launching intent or from saved
 * state, loads the panel's settings and stored controller states through DBManager, and builds a
 * controller view for each one inside a RelativeLayout. The toolbar menu switches between two
 * modes: a normal mode (soft keyboard, program launcher, full-size view, panel settings) and an
 * edit mode, where a controller is chosen by id and can then be copied, pasted, deleted, restored
 * or opened in its own settings screen. The fields editMode, chose and editId track that selection
 * and survive recreation. Child activities return through onActivityResult, which reloads the
 * layout from the database after controller changes. While network control is permitted, key
 * events and the volume keys are forwarded through Network.
 */
package com.teldeza.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.teldeza.Controllers.Controller;
import com.teldeza.Controllers.ControllerParent;
import com.teldeza.Controllers.ControllerState;
import com.teldeza.Controllers.RotationControl;
import com.teldeza.Controllers.ToggleButton;
import com.teldeza.DBManager;
import com.teldeza.EventAnalytics;
import com.teldeza.Helper;
import com.teldeza.Networking.Network;
import com.teldeza.R;

import java.util.ArrayList;

/**
 * Controller panel activity
 * Extend Controller parent to react to Controller's events
 */
public class PanelActivity extends AppCompatActivity implements ControllerParent {

    // for name change application reaction - update activity list
    boolean isNameChanged = false;
    /**
     * Set to true only while PanelSettingActivity is open, and saved in the bundle. If the
     * activity is recreated during that time and the panel name no longer resolves, because it was
     * renamed, onCreate waits for the result instead of closing.
     */
    boolean startedSettingActivity = false;


    //in edit mode menu
    boolean editMode = false;
    /**
     * True when a controller is chosen inside edit mode. editId is the chosen controller's view
     * id, which equals its database controller id because new controllers get setId(newId) and are
     * later found with findViewById(editId). The value -1 means nothing is chosen.
     */
    boolean chose = false;
    int editId = -1;

    //menu item
    Menu optionMenu;

    //layout with all the controllers
    RelativeLayout layout;

    //layout inflater for view
    LayoutInflater inflater;

    //current panel name
    String panelName;
    /**
     * Null when the database has no panel with this name. Read for keepScreenOn, color,
     * fullscreen_mode_special and the two volume keycode lists.
     */
    private Helper.PanelSettings panel_settings;

    //popup view - game list and alert
    AlertDialog popup;
    /**
     * Popup content inflated by showGamePopup. showLoading and showEmpty look their views up
     * inside it, so they depend on showGamePopup having run first.
     */
    View popupView;
    //game list model
    ArrayList<String> program_list;
    /**
     * Bound to program_list. Both are recreated for every popup, and ProgramListTask appends to
     * them once the list arrives.
     */
    ArrayAdapter program_list_adapter;
    //toolbar and actionbar
    Toolbar toolbar;
    /**
     * Null-checked in onCreate, but startEditModeMenuUpdate and finishEditMode call it directly.
     */
    ActionBar ab;

    /**
     * initialize the toolbar, the layout and fetch the panel from DB
     * @param savedInstanceState The bundle which might restore the state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log("starting panel activity");
        Helper.print("started panel activity");

        Helper.applyTheme(this);
        setContentView(R.layout.activity_panel);
        // The undo slot is emptied each time onCreate runs, including recreation after a
        // configuration change. The copied state in Helper is left alone.
        Helper.deleted_state = null;

        inflater = getLayoutInflater();

        // The default result is OK, so finishing by any route still reports success. onBackPressed
        // and returnToLogin replace it with an intent that carries extras.
        setResult(RESULT_OK);

        layout = (RelativeLayout) findViewById(R.id.button_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        //add listener for the add controller button
        findViewById(R.id.add_controller).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts ChooseControllerActivity with request code 5. Its result reloads the
                // layout and selects the new controller.
                addController();
            }
        });

        // if starting for the fist time- get the panel name
        // else get from the saved state
        if (savedInstanceState == null) {
            // Fresh launch: the name comes from the intent extras. On recreation it is read from
            // the saved bundle instead.
            Crashlytics.log("getting panel name from bundle");
            Bundle paramObj = getIntent().getExtras();
            if (paramObj == null) {
                Crashlytics.logException(new Exception("the bundle that containing the panel name is null, closing activity..."));
                // With no extras there is no panel to show. The result is marked as a name change,
                // and the activity leaves through onBackPressed, which puts isNameChanged into the
                // result.
                isNameChanged = true;
                onBackPressed();
                // The return stops the rest of onCreate from running with a null panel name.
                return;
            }
            panelName = paramObj.getString("panelName");
        }
        else{
            Crashlytics.log("getting panel name from saved instance");
            panelName = savedInstanceState.getString("panelName");
        }

        //get panel settings
        panel_settings = DBManager.getActiveInstance().getLayoutSettings(panelName);
        boolean panel_exists = panel_settings != null;
        // True only when the activity was recreated while PanelSettingActivity was open. That is
        // the one case where a missing panel is expected, since the result for request 7 will
        // supply the new name.
        boolean waiting_for_activity_result = savedInstanceState != null && savedInstanceState.getBoolean("startedSettingActivity");

        //if got panel settins, fill the layout with control buttons
        if (panel_exists) {
            Crashlytics.log("panel exists");
            // Builds the view tree. onRestoreInstanceState runs after onCreate, so controllers
            // already exist when it reselects one by id.
            initLayoutFromDB();
        }
        //if the panel doesn't exists, but waiting for setting activity result - do nothing
        else if (!waiting_for_activity_result) {
            // The panel was deleted or renamed and no settings result is pending, so the activity
            // closes with isNameChanged set.
            Crashlytics.logException(new Exception("panel doesn't exists, closing activity..."));
            isNameChanged = true;
            onBackPressed();
        }
        else {
            // Nothing is loaded yet. The request-7 branch of onActivityResult fetches the settings
            // under the new name and rebuilds the layout.
            Crashlytics.log("waiting for activity result");
        }
    }

    @Override
    protected void onPause() {
        Helper.print("panel activity paused");
        super.onPause();

        // Called whenever the activity leaves the foreground. Rotation controls stop their sensor
        // listeners and toggle buttons are closed, so nothing keeps sending while the panel is
        // hidden.
        Helper.safeLog("onpause", "hide keyboard, stop sensors");
        hideKeyboard();
        stopAllSensors();
    }


    /*
    MENU SETTINGS
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The normal menu is inflated first. If edit mode was restored before the menu existed,
        // the edit menu replaces it, and the chosen-controller items are shown too when a
        // selection is active.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        optionMenu = menu;
        if (editMode) {
            startEditModeMenuUpdate();
            if (chose) {
                choseControllerMenuUpdate();
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        DBManager db = DBManager.getActiveInstance();

        //cases id
        switch (id) {
            case android.R.id.home:
                // In edit mode the Up arrow shows a done icon and ends editing instead of leaving
                // the panel.
                if (editMode) {
                    finishEditMode();
                } else {
                    onBackPressed();
                }
                return true;
            case R.id.action_settings_edit:
                startEditMode();
                return true;
            case R.id.action_settings_add_control:
                addController();
                return true;
            case R.id.action_show_keyboard:
                // The keyboard and the program launcher need a permitted connection. Otherwise the
                // alert is shown in mode 2, which adds a button that returns to login.
                if (Network.isControlPermitted()) {
                    showKeyboard();
                } else {
                    showAlert(R.string.not_connected, 2);
                }
                return true;
            case R.id.action_settings_open_game:
                if (!Network.isControlPermitted()) {
                    showAlert(R.string.not_connected, 2);
                }
                else{
                    showGamePopup();
                }
                return true;
            case R.id.action_settings_full_size:
                Intent intent_fs = new Intent(this, fullSizeActivity.class);
                Bundle bundle_fs = new Bundle();

                // The display size is read in the current orientation. Mode 0 divides height by
                // the main width and width by the main height. Example: a 1920×1080 display
                // (width×height) with a main width of 1080 and a main height of 1920 gives xFix =
                // 1080/1080 = 1.0 and yFix = 1920/1920 = 1.0. Mode 1 passes the main width plus
                // height/mainHeight as xFix only.
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                int width = size.x;
                int height = size.y;

                if (panel_settings.fullscreen_mode_special) {
                    bundle_fs.putInt("mode", 1);
                    bundle_fs.putInt("parentWidth", Helper.getMainWidth());
                    bundle_fs.putDouble("xFix", height / (double) Helper.getMainHeight());
                } else {
                    bundle_fs.putInt("mode", 0);
                    bundle_fs.putDouble("xFix", height / (double) Helper.getMainWidth());
                    bundle_fs.putDouble("yFix", width / (double) Helper.getMainHeight());
                }

                bundle_fs.putString("panelName", panelName);
                intent_fs.putExtras(bundle_fs);
                // Request code 2. Its result can only ask to return to login.
                startActivityForResult(intent_fs, 2);
                return true;
            case R.id.action_settings_copy_control:
                // Copies the chosen controller's stored state into the static Helper.copied_state.
                // refreshMenu then makes the paste item visible.
                Helper.copied_state = db.loadControllerState(editId);
                refreshMenu();
                return true;
            case R.id.action_settings_paste_control:
                if (Helper.copied_state != null) {
                    // Saves the currently chosen controller's on-screen state to its file first.
                    // The layout is rebuilt from storage below, so unsaved changes to that
                    // controller would otherwise be lost.
                    updateButton();

                    // Built without a parent and never added to the layout. It only supplies a
                    // type, receives the new id and a position reset to 0,0, and writes its state
                    // to the new row's path.
                    Controller controller = Helper.ControllerFromState(Helper.copied_state, getApplicationContext(), layout);

                    EventAnalytics.newController(controller.getState().getTYPE(), "paste");
                    int activeLayoutId = db.getLayoutId(panelName);
                    int newId = db.addController(activeLayoutId, controller.getState().getTYPE());
                    controller.setId(newId);
                    controller.setPositionX(0);
                    controller.setPositionY(0);

                    controller.serializeState(db.getControllerPath(newId));

                    // All views are discarded and recreated from the database, so the pasted
                    // controller is built exactly like every other loaded controller. It is then
                    // selected by its new id.
                    layout.removeAllViewsInLayout();
                    loadLayoutControllers();

                    choseController(newId);

                }
                else {
                    Toast.makeText(getApplicationContext(), "Nothing to paste", Toast.LENGTH_LONG).show();
                }
                updateEmptyLayout();
                return true;

            case R.id.action_settings_undo:
                // Undo works like paste but keeps the original position. It then empties the slot,
                // so only the most recent deletion can be restored, once.
                if (Helper.deleted_state != null) {
                    updateButton();

                    Controller controller = Helper.ControllerFromState(Helper.deleted_state, getApplicationContext(), layout);
                    EventAnalytics.newController(controller.getState().getTYPE(), "undo");
                    int activeLayoutId = db.getLayoutId(panelName);
                    int newId = db.addController(activeLayoutId, controller.getState().getTYPE());
                    controller.setId(newId);
                    controller.serializeState(db.getControllerPath(newId));
                    layout.removeAllViewsInLayout();
                    loadLayoutControllers();

                    //clear the deleted state after pasting
                    Helper.deleted_state = null;

                    choseController(newId);
                }
                else {
                    Toast.makeText(getApplicationContext(), "Nothing to undo", Toast.LENGTH_LONG).show();
                }
                updateEmptyLayout();
                return true;

            case R.id.delete_controller:
                if (editId == -1) {
                    Toast.makeText(this, getString(R.string.choose_controller_first), Toast.LENGTH_SHORT).show();
                } else {
                    updateButton();

                    // The state is loaded before the row is deleted, so undo can recreate the
                    // controller later.
                    Helper.deleted_state = db.loadControllerState(editId);
                    EventAnalytics.removeController(Helper.deleted_state.getTYPE(), "manual");
                    db.deleteController(editId);
                    View controllerView = layout.findViewById(editId);
                    // The view is removed directly rather than by reloading. unChoseController
                    // then resets the selection while staying in edit mode.
                    layout.removeView(controllerView);
                    unChoseController();
                    updateEmptyLayout();
                }
                return true;
            case R.id.controller_settings:
                if (editId == -1) {
                    Toast.makeText(this, getString(R.string.choose_controller_first), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(this, ControllerSettingActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("buttonId", editId);
                    bundle.putInt("requestCode", 4);
                    bundle.putString("panelName", panelName);
                    bundle.putInt("width", Helper.getMainWidth());
                    bundle.putInt("height", Helper.getMainHeight());
                    intent.putExtras(bundle);
                    // Request code 4. The chosen view is the shared element, with its id as the
                    // transition name. The result reloads all controllers and reselects the
                    // returned id.
                    startActivityForResult(intent, 4, ActivityOptionsCompat.makeSceneTransitionAnimation(this, findViewById(editId), Integer.toString(editId)).toBundle());
                }
                return true;
            case R.id.action_settings_panel_settings:
                EventAnalytics.panelSettingEnter();
                Intent intent_ps = new Intent(this, PanelSettingActivity.class);
                Bundle bundle_ps = new Bundle();
                bundle_ps.putString("panelName", panelName);
                intent_ps.putExtras(bundle_ps);
                // Set before launching so that recreation during the settings screen does not
                // close the panel. It is cleared in the request-7 result.
                startedSettingActivity = true;
                startActivityForResult(intent_ps, 7);
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }


    public void refreshMenu() {
        // Assumes the options menu has already been created.
        optionMenu.findItem(R.id.action_settings_paste_control).setVisible(Helper.copied_state != null);
        optionMenu.findItem(R.id.action_settings_undo).setVisible(Helper.deleted_state != null);
    }

    //saving state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("editMode", editMode);
        savedInstanceState.putBoolean("chose", chose);
        savedInstanceState.putInt("editId", editId);
        // The title is saved because in edit mode it shows an edit or select string instead of the
        // panel name.
        savedInstanceState.putString("title", getTitle().toString());
        savedInstanceState.putBoolean("isNameChanged", isNameChanged);
        savedInstanceState.putBoolean("startedSettingActivity", startedSettingActivity);
        savedInstanceState.putString("panelName", panelName);
    }

    //restore state
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate. It restores the edit state and reselects the controller, whose view
        // initLayoutFromDB has already created.
        startedSettingActivity = savedInstanceState.getBoolean("startedSettingActivity");
        editMode = savedInstanceState.getBoolean("editMode", false);
        chose = savedInstanceState.getBoolean("chose", false);
        editId = savedInstanceState.getInt("editId", -1);
        panelName = savedInstanceState.getString("panelName");
        isNameChanged = savedInstanceState.getBoolean("isNameChanged", false);

        if (editMode && chose) {
            // Nothing is reselected when editId is -1, because choseController would look up a
            // view that does not exist.
            if (editId != -1) {
                choseController(editId);
            }
        }
        String title = savedInstanceState.getString("title");
        setTitle(title);
    }


    /**
     * initiate the layout from the DB
     * load the controller buttons
     * decide whatever to show first tutorial
     * decide whatever to show second tutorial
     */
    private void initLayoutFromDB() {

        //if the keep screen on setting is chosen, disable screen off
        if (panel_settings.keepScreenOn) {
            // The flag is only added here. The request-7 result also clears it when the setting is
            // off.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setTitle(panelName);
        // The background color goes on the root view, not the controller layout, so it still shows
        // when the layout is hidden for an empty panel.
        findViewById(R.id.root_layout).setBackgroundColor(panel_settings.color);

        //load the controller buttons
        loadLayoutControllers();


        // Default shared preferences hold two one-time flags. first_panel stays true until the
        // first-panel tutorial (request code 6) is handled. showed_new_panel becomes true only
        // after the add-controller tutorial has actually been shown.
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //check if is first time and show tutorial
        if (shp.getBoolean("first_panel", true)) {
            //very first time tutorial
            startActivityForResult(OneScreenTutorialActivity.createIntent(this, "first_panel", R.drawable.edit_panel, true), 6);

        } else {
            //startup animation
            if (Build.VERSION.SDK_INT >= 21) {
                // The toolbar transition name is set only when the tutorial is skipped, and only
                // on API 21 or later.
                toolbar.setTransitionName(panelName);
            }
        }

        //if the add controller tutorial wasn't shown yet
        if(!shp.getBoolean("showed_new_panel", false)){
            //show it only for an empty panel
            if(layout.getChildCount() == 0){
                // The flag is written only when the tutorial runs, so opening a panel that already
                // has controllers leaves it false. The tutorial is tried again on the next empty
                // panel.
                showTutorialAddController();
                SharedPreferences.Editor editor = shp.edit();
                editor.putBoolean("showed_new_panel", true);
                editor.apply();
            }
        }

        updateEmptyLayout();

    }

    private void updateEmptyLayout(){
        // An empty controller layout is replaced by the empty placeholder view. Called after every
        // add, paste, undo or delete.
        if(layout.getChildCount() == 0){
            findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.empty_layout).setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
        }
    }

    /*
    On back pressed - finish edit mode of finish activity
     */

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode. Only a second press returns, with isNameChanged in the
        // result intent.
        if (editMode) {
            finishEditMode();
        } else {
            Intent returnIntent = new Intent();
            Helper.print("put result - name changed: " + isNameChanged);
            returnIntent.putExtra("isNameChanged", isNameChanged);
            setResult(Activity.RESULT_OK, returnIntent);
            super.onBackPressed();
        }
    }

    private void loadLayoutControllers() {
        DBManager db = DBManager.getActiveInstance();
        int activeLayoutId = db.getLayoutId(panelName);
        // Entries that come back null are skipped. Each controller is built with this activity as
        // its ControllerParent and adds its own view to the layout.
        ControllerState[] controllers = db.loadAllContollerStates(activeLayoutId);
        for (ControllerState state : controllers) {
            if (state != null) {
                Controller controller = Helper.ControllerFromState(state, getApplicationContext(), layout, this);
                controller.addToLayout();
            }
        }
    }

    private void addController() {
        Intent intent = new Intent(this, ChooseControllerActivity.class);
        Bundle b = new Bundle();
        b.putString("panelName", panelName);
        // The main width and height are passed along for the chooser to use.
        b.putInt("width", Helper.getMainWidth());
        b.putInt("height", Helper.getMainHeight());
        intent.putExtras(b);
        startActivityForResult(intent, 5);
    }

    /**
     * Handle result from other activities
     * @param requestCode             2 - Full Screen
     *                                4 - Controller settings
     *                                5 - Choose controller
     *                                7 - Panel settings
     * @param resultCode              Result OK or Cancel
     * @param data Intent data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Handle panels return
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are handled. A cancelled child leaves the panel as it was.
        if (resultCode == RESULT_OK) {

            //recover menu
            if(optionMenu == null){
                // If the menu does not exist yet, invalidating it makes onCreateOptionsMenu run,
                // which applies the restored edit mode.
                invalidateOptionsMenu();
            }
            if(layout == null){
                layout = (RelativeLayout) findViewById(R.id.button_layout);
            }

            switch (requestCode) {
                case 2:
                    // A full-size view that asks for login makes this activity finish too, passing
                    // goLogin up to its own caller.
                    boolean go_login = data.getBooleanExtra("goLogin", false);
                    if (go_login) {
                        returnToLogin();
                    }
                    break;
                case 4:
                    // The controller settings screen may have changed any stored state, so
                    // everything is reloaded. Edit mode is entered if needed, and the returned id
                    // (0 when absent) is selected.
                    layout.removeAllViewsInLayout();
                    loadLayoutControllers();
                    if (!editMode) {
                        startEditMode();
                    }
                    choseController(data.getIntExtra("id", 0));
                    break;

                case 5:
                    layout.removeAllViewsInLayout();
                    loadLayoutControllers();
                    // startEditMode clears any previous selection before the new controller is
                    // chosen.
                    startEditMode();
                    choseController(data.getIntExtra("id", 0));
                    updateEmptyLayout();
                    break;

                case 7:
                    startedSettingActivity = false;
                    String oldName = panelName;
                    Crashlytics.log("getting new panel name from setting activity");
                    panelName = data.getStringExtra("panelName");
                    panel_settings = DBManager.getActiveInstance().getLayoutSettings(panelName);
                    boolean renamed = !panelName.equals(oldName);
                    // The OR makes the flag sticky within this instance. Renaming "A" to "B" sets
                    // it. A later save that keeps "B" leaves it true.
                    isNameChanged |= renamed;
                    Helper.print("name changed: "+ isNameChanged);
                    if(renamed){
                        // A rename rebuilds everything under the new name, including title,
                        // background and tutorial checks. Otherwise only the color and keep-screen
                        // flag below are reapplied.
                        layout.removeAllViewsInLayout();
                        initLayoutFromDB();
                    }
                    View root = findViewById(R.id.root_layout);
                    root.setBackgroundColor(panel_settings.color);
                    if(panel_settings.keepScreenOn){
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    else{
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    break;
            }
        }
    }

    private void showTutorialAddController() {
        // The overlay points at the toolbar overflow and cannot be dismissed by tapping outside
        // its circles.
        TapTargetView.showFor(this, TapTarget.forToolbarOverflow(toolbar, getString(R.string.add_control_title), getString(R.string.add_control_content))
                .transparentTarget(true)
                .cancelable(false), new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
                // A tap on the target is passed on as a click on the overlay's root view.
                view.getRootView().callOnClick();
            }

            @Override
            public void onOuterCircleClick(TapTargetView view) {
                super.onOuterCircleClick(view);
                // A tap on the outer circle is handled as a cancel, which closes the overlay.
                super.onTargetCancel(view);
            }
        });
    }

    /**
     * Chose controller and show the proper menu with settings,edit, etc.
     * @param id Small button id
     */
    public void choseController(int id) {
        // The previous selection is saved to storage and deselected before the new one is marked.
        // Switching between controllers therefore persists each controller's edits.
        this.setTitle(R.string.action_settings_edit);
        chose = true;
        if (editId != -1) {
            updateButton();
            findViewById(editId).setSelected(false);
        }
        ((Controller) findViewById(id)).setSelected(true);
        editId = id;

        // Before the menu exists, only the fields are updated. onCreateOptionsMenu applies the
        // chosen-controller items later.
        if (optionMenu != null) {
            choseControllerMenuUpdate();
        }
    }

    public void choseControllerMenuUpdate() {
        // Copy, delete and settings are shown only while a controller is chosen. Paste and undo
        // follow the static Helper slots.
        optionMenu.findItem(R.id.action_settings_copy_control).setVisible(true);
        optionMenu.findItem(R.id.delete_controller).setVisible(true);
        optionMenu.findItem(R.id.controller_settings).setVisible(true);

        optionMenu.findItem(R.id.action_settings_paste_control).setVisible(Helper.copied_state!=null);
        optionMenu.findItem(R.id.action_settings_undo).setVisible(Helper.deleted_state!=null);
    }

    public void unChoseController() {
        // Leaves edit mode on but with no selection. Called after delete, when the chosen view no
        // longer exists.
        this.setTitle(R.string.select_control);
        optionMenu.findItem(R.id.action_settings_copy_control).setVisible(false);
        optionMenu.findItem(R.id.delete_controller).setVisible(false);
        optionMenu.findItem(R.id.controller_settings).setVisible(false);

        optionMenu.findItem(R.id.action_settings_paste_control).setVisible(Helper.copied_state!=null);
        optionMenu.findItem(R.id.action_settings_undo).setVisible(Helper.deleted_state!=null);

        editMode = true;
        chose = false;
        editId = -1;
    }

    public void startEditMode() {
        // Always clears the selection. Callers that want one selected call choseController
        // afterwards.
        editMode = true;
        chose = false;
        editId = -1;
        this.setTitle(R.string.select_control);
        if (optionMenu != null) {
            startEditModeMenuUpdate();
        }
    }

    public void startEditModeMenuUpdate() {
        // Replaces the whole menu with the edit menu and shows a done icon on the Up button. The
        // per-controller items start hidden.
        ab.setHomeAsUpIndicator(R.drawable.ic_done_white_24dp);
        optionMenu.clear();
        getMenuInflater().inflate(R.menu.edit_menu, optionMenu);

        optionMenu.findItem(R.id.action_settings_copy_control).setVisible(false);
        optionMenu.findItem(R.id.delete_controller).setVisible(false);
        optionMenu.findItem(R.id.controller_settings).setVisible(false);

        optionMenu.findItem(R.id.action_settings_paste_control).setVisible(Helper.copied_state!=null);
        optionMenu.findItem(R.id.action_settings_undo).setVisible(Helper.deleted_state!=null);
    }

    public void finishEditMode() {
        // Restores the normal menu and title. The chosen controller is saved and deselected, but
        // editId is not reset here; startEditMode resets it on the next entry.
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        this.setTitle(panelName);
        optionMenu.clear();
        getMenuInflater().inflate(R.menu.menu_main, optionMenu);
        editMode = false;
        if (editId != -1) {
            updateButton();
            findViewById(editId).setSelected(false);
        }
    }


    public void updateButton() {
        if (editId != -1) {
            // Serializes the chosen controller's current view state to the file path the database
            // gives for its id.
            Controller controller = (Controller) findViewById(editId);
            DBManager db = DBManager.getActiveInstance();
            controller.serializeState(db.getControllerPath(editId));
        }
    }

    public boolean getEditMode() {
        return editMode;
    }

    /**
     * Show alert in panel activity
     * @param resId resource id for the text
     * @param mode Show/Hide the positive button mode
     */
    public void showAlert(int resId, int mode) {
        // Skipped while finishing, since a dialog cannot be shown then. The case is only logged.
        if(isFinishing()){
            Crashlytics.logException(new Exception("PanelActivity: can't show alert, app closing"));
        }
        else {
            View view = inflater.inflate(R.layout.popup_alert, layout, false);
            TextView alertTextView = (TextView) view.findViewById(R.id.alertText);
            alertTextView.setText(resId);
            alertTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_warning_black_48dp, 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //do nothing
                }
            });

            // Mode 2 adds a button that leaves through returnToLogin. Any other mode shows only
            // the cancel button.
            if (mode == 2) {
                builder.setPositiveButton(R.string.take_me_there, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        returnToLogin();
                    }
                });
            }

            Dialog info_dialog = builder.create();
            info_dialog.getWindow().getAttributes().windowAnimations = R.style.alert_dialog_animation;
            // show can still throw if the window is gone, so the exception is caught and logged.
            try {
                info_dialog.show();
            } catch (Exception e) {
                Crashlytics.logException(new Exception("PanelActivity: exception can't show alert"));
            }
        }
    }

    private void showGamePopup() {
        //prepare popup
        popupView = inflater.inflate(R.layout.popup_game, layout, false);

        ListView lv = (ListView) popupView.findViewById(R.id.gameListView);
        program_list = new ArrayList<>();
        program_list_adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,android.R.id.text1, program_list);
        lv.setAdapter(program_list_adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String program = (String) lv.getItemAtPosition(position);
                EventAnalytics.launchProgram();
                Network.launchProgram(program);
                // Picking an entry asks the server to launch that program and closes the popup.
                popup.cancel();
            }
        });

        //create popup
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(popupView);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                //do nothing
            }
        });

        popup = builder.create();
        popup.getWindow().getAttributes().windowAnimations = R.style.info_dialog_animation;
        popup.show();

        // Started after the dialog is shown, so the loading view toggled in onPreExecute belongs
        // to the visible popup.
        new ProgramListTask().execute();
    }

    private class ProgramListTask extends AsyncTask<Void, Void, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            // Runs off the main thread. A 300 ms pause comes before the list request.
            Helper.sleepMillis(300);
            return Network.getGamesList();
        }

        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);

            if (result == null) {
                // A null result is handled as a lost connection. An empty list shows the empty
                // view. Only a non-empty list hides the loading indicator and shows the title.
                showAlert(R.string.not_connected, 2);
            } else if (result.size() == 0) {
                showEmpty();
            } else {
                for (String program_name : result) {
                    // Fills the field list that the adapter is bound to.
                    program_list.add(program_name);
                }
                program_list_adapter.notifyDataSetChanged();
                showLoading(false);
            }
        }

    }

    public void showLoading(boolean mode) {
        // Loading and title are shown in turn: true shows the spinner, false shows the title.
        View loading = popupView.findViewById(R.id.loading);
        View title = popupView.findViewById(R.id.title);
        if (mode) {
            loading.setVisibility(View.VISIBLE);
            title.setVisibility(View.GONE);
        } else {
            loading.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
        }
    }

    public void showEmpty() {
        // Hides both the spinner and the title so that only the empty message shows.
        View empty = popupView.findViewById(R.id.empty);
        View title = popupView.findViewById(R.id.title);
        View loading = popupView.findViewById(R.id.loading);
        empty.setVisibility(View.VISIBLE);
        title.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
    }


    /*
    ========================================================================================================================
    Handle keyed pressed to send to the server
                                                                                                                          */

    /**
     * Send typed keys to the server, skipping the special function hard keys
     * @param event      The key event.
     * @return true if the key is consumed here, else the result of the default dispatch.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keycode = event.getKeyCode();

        // Keys are forwarded only with a permitted connection, and never the keys listed in
        // hardware. Volume keys therefore fall through to onKeyDown.
        if (Network.isControlPermitted() && !hardware(keycode)) {
            //check for keyboard events
            if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                switch (keycode) {
                    case KeyEvent.KEYCODE_DEL:
                        // Delete is sent as key code 8 rather than as text.
                        Network.keypress(8);
                        break;
                    default:
                        // For multi-character events, getCharacters holds the text. For a normal
                        // key it is null, so the key's Unicode character is used: pressing "a"
                        // gives 97 and sends "a".
                        String keyStr = event.getCharacters();
                        if(keyStr == null){
                            keyStr = String.valueOf((char)event.getUnicodeChar());
                        }
                        Network.writeStr(keyStr);
                        break;

                }
            }

            // Space and Enter are consumed after being sent, so they do not also act on the
            // focused view. Every other key continues to normal dispatch.
            return ignore(event.getKeyCode()) || super.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }

    }

    /**
     * @param keyCode    The key code.
     * @param event      Key event: get the repeat count of the keystroke
     * @return If have any action to perform but still want the default system action
     * effect of the key then return true, else false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(!Network.isControlPermitted()){
            return super.onKeyDown(keyCode, event);
        }

        // With a permitted connection, each volume key sends its panel-configured key combination.
        // Returning true stops the system volume change.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                ArrayList<Integer> vol_up_keys = panel_settings.vol_up_keycodes;
                Network.keyCombination(vol_up_keys.toArray(new Integer[vol_up_keys.size()]));
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ArrayList<Integer> vol_down_keys = panel_settings.vol_down_keycodes;
                Network.keyCombination(vol_down_keys.toArray(new Integer[vol_down_keys.size()]));
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    private void showKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open. Typed keys then reach dispatchKeyEvent and go to the
        // server.
        manager.toggleSoftInputFromWindow(layout.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(layout.getApplicationWindowToken(), 0);
    }

    private void stopAllSensors(){
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = layout.getChildAt(i);
            // Exact class comparison, so subclasses of these two controller types are not matched.
            if (child.getClass().equals(RotationControl.class)) {
                RotationControl r_child = (RotationControl) child;
                r_child.stopSensorListening();
            }
            else if(child.getClass().equals(ToggleButton.class)){
                ((ToggleButton) child).close();
            }
        }
    }


    private boolean hardware(int keyCode) {
        // Back, the volume keys and left Shift are never sent as typed text. Back and volume keep
        // their local roles, and Shift alone produces no character.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                return true;
            default:
                return false;
        }
    }

    private boolean ignore(int keyCode) {
        // These keys are still sent to the server. Returning true only keeps them away from local
        // views.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
                return true;
            default:
                return false;
        }
    }


    private void returnToLogin() {
        Intent returnIntent = new Intent();
        Helper.print("put result - name changed: "+ isNameChanged);
        returnIntent.putExtra("isNameChanged", isNameChanged);
        // goLogin tells the caller to return to login. isNameChanged is included so a pending
        // rename is not lost on this exit.
        returnIntent.putExtra("goLogin", true);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

}
