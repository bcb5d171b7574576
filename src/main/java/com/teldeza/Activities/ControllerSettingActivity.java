/*
 * Builds a live preview of one controller and a tabbed set of setting pages for it, then saves the
 * result through DBManager. onCreate reads the request code from the intent: code 3 makes a new
 * controller from a type string, and code 4 loads a stored one by id and moves its preview to the
 * top left. Only after the controller and buttonType are set does setupViewPager pick the type's
 * controls page and order the tabs for the layout direction. On save, a new controller is first
 * added to the database to get its id, while an edited one gets its stored position back. In both
 * cases the state is then serialized to the database path and the id is returned as the result.
 */
package com.teldeza.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.teldeza.ColorPicker;
import com.teldeza.Controllers.Controller;
import com.teldeza.Controllers.ControllerState;
import com.teldeza.Controllers.JoystickKeys;
import com.teldeza.Controllers.JoystickMouse;
import com.teldeza.Controllers.RotationControl;
import com.teldeza.Controllers.SimpleButton;
import com.teldeza.Controllers.ToggleButton;
import com.teldeza.Controllers.Touchpad;
import com.teldeza.DBManager;
import com.teldeza.EventAnalytics;
import com.teldeza.Fragments.ColorSettingFragment;
import com.teldeza.Fragments.JoystickColorSettingFragment;
import com.teldeza.Fragments.JoystickKeysControlSettingFragment;
import com.teldeza.Fragments.JoystickMouseControlSettingFragment;
import com.teldeza.Fragments.JoystickSizeSetting;
import com.teldeza.Fragments.RotationControlSettingFragment;
import com.teldeza.Fragments.SimpleButtonControlSettingFragment;
import com.teldeza.Fragments.SizeSettingFragment;
import com.teldeza.Fragments.TextSettingFragment;
import com.teldeza.Fragments.TouchPadControlSettingFragment;
import com.teldeza.Helper;
import com.teldeza.Listeners.ColorChangeListener;
import com.teldeza.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller settings activity, used to control the settings of a Controller, in the panel edit mode.
 */

public class ControllerSettingActivity extends AppCompatActivity {
    /**
     * Copied from the launching intent's "width" and "height" extras in onCreate.
     */
    public int width;
    public int height;
    RelativeLayout controller_layout;
    /**
     * Stays -1 until it is read from the extras in edit mode, or set by db.addController on save
     * in create mode; it is returned as the "id" result extra.
     */
    int buttonId = -1;
    /**
     * Chooses both the controller class in onCreate and the page set in setupViewPager, so both
     * must see the same string.
     */
    String buttonType = null;
    /**
     * Request code from the intent: 3 creates a new controller and 4 edits a stored one; the save
     * handler checks it again.
     */
    int code;
    /**
     * Panel position of the controller being edited, kept while its preview sits at 0,0.
     */
    int positionX, positionY;
    String panelName;
    public Controller button;
    Menu optionMenu;
    /**
     * Type-specific controls page built in setupViewPager and added as one of the four tabs.
     */
    Fragment controlsFrag;
    /**
     * True only while a touchpad's controls tab is selected; onPrepareOptionsMenu reads it to show
     * or hide the help item.
     */
    boolean displayHelp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.applyTheme(this);
        setContentView(R.layout.activity_controller_setting);
        setTitle(R.string.controller_setting_toolBar_title);
        DBManager db = DBManager.getActiveInstance();
        Bundle extras = getIntent().getExtras();
        // The extras bundle is used without a null check, so the launching intent must carry it.
        code = extras.getInt("requestCode");
        panelName = extras.getString("panelName");
        width = extras.getInt("width");
        height = extras.getInt("height");
        controller_layout = (RelativeLayout) findViewById(R.id.controller_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        switch (code) {
            /**
             * create a new, empty controller
             */
            case 3:
                // A missing type falls back to a simple button, so the pager still gets a known
                // type.
                buttonType = extras.getString("buttonType");
                if(buttonType == null)
                    buttonType = "simple_button";
                switch (buttonType){
                    case "simple_button":
                        button = new SimpleButton(getApplicationContext());
                        break;
                    case "toggle_button":
                        button = new ToggleButton(getApplicationContext());
                        break;
                    case "touchpad":
                        button = new Touchpad(getApplicationContext());
                        break;
                    case "joystickKeys":
                        button = new JoystickKeys(getApplicationContext());
                        break;
                    case "joystickMouse":
                        button = new JoystickMouse(getApplicationContext());
                        break;
                    case "gyroscope":
                        button = new RotationControl(getApplicationContext());
                        break;
                    default:
                        button = new SimpleButton(getApplicationContext());
                        break;
                }
                // The controller is given the layout before addToLayout, which attaches it there.
                button.setLayout(controller_layout);
                button.addToLayout();
                break;
            /**
             * edit an already existing controller
             */

            case 4:
                // The id arrives as a boxed value and is unboxed by the cast.
                buttonId = (Integer) extras.get("buttonId");
                Helper.print("loading button with id=" +buttonId);
                ControllerState state = db.loadControllerState(buttonId);
                // Rebuilds the controller object from its saved state, already bound to the
                // preview layout.
                button = Helper.ControllerFromState(state, getApplicationContext(), controller_layout);
                // The preview shows at the top left of this screen, whatever its place on the
                // panel; that place is kept and put back on save.
                positionX = state.getX();
                positionY = state.getY();
                button.setPositionY(0);
                button.setPositionX(0);
                button.addToLayout();
                // The type comes from the stored state, so the pages match the loaded controller.
                buttonType = state.getTYPE();
                break;
        }

        // The pager is built last because setupViewPager switches on buttonType, which both
        // branches above set.
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupViewPager(viewPager, buttonType);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The save menu is cleared and inflated again on every prepare call, and optionMenu keeps
        // the latest menu so the page listener can toggle the help item.
        menu.clear();
        getMenuInflater().inflate(R.menu.save_menu, menu);
        optionMenu = menu;
        // The help item shows only while displayHelp is true, which happens only on a touchpad's
        // controls tab.
        optionMenu.findItem(R.id.help).setVisible(displayHelp);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (id == R.id.help) {
            // display the helping window
            EventAnalytics.helpView("touchpad gestures");
            // Opens the touchpad tutorial from a layout rather than a drawable; that activity sets
            // the "fist_touchpad" preference to false when it is dismissed.
            Intent intent = OneScreenTutorialActivity.createIntent(this, "fist_touchpad", R.layout.touchpad_tutorial, false);
            startActivityForResult(intent, 6);
        } else if (id == R.id.save) {
            DBManager db = DBManager.getActiveInstance();
            // A new controller has no database row yet: its panel's layout id is looked up by
            // name, a row is added for the type, and the returned id is given to the controller so
            // its path can be found.
            if (code == 3) {
                int layoutId = db.getLayoutId(panelName);
                buttonId = db.addController(layoutId, buttonType);
                button.setId(buttonId);
                EventAnalytics.newController(buttonType, "manual");
            } else {
                // Moves the preview back from 0,0 to its panel position, so the saved state keeps
                // the controller where it was.
                button.setPositionX(positionX);
                button.setPositionY(positionY);
            }
            // The file path is keyed by the controller's id, so in create mode this must come
            // after setId above.
            String filePath = db.getControllerPath(button.getId());
            button.serializeState(filePath);
            Helper.print("serializing the state: " + button.getState());
            Intent returnIntent = new Intent();
            returnIntent.putExtra("id", buttonId);
            setResult(RESULT_OK, returnIntent);
            ControllerSettingActivity.this.finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * A toggle button reuses the simple-button page, switched to its toggle form by
     * setToggleButton.
     */
    private void setupViewPager(ViewPager viewPager, String buttonType) {
        switch (buttonType){
            case "simple_button":
                controlsFrag = new SimpleButtonControlSettingFragment();
                break;
            case "toggle_button":
                controlsFrag = new SimpleButtonControlSettingFragment();
                ((SimpleButtonControlSettingFragment)controlsFrag).setToggleButton();
                break;
            case "touchpad":
                controlsFrag = new TouchPadControlSettingFragment();
                break;
            case "joystickKeys":
                controlsFrag = new JoystickKeysControlSettingFragment();
                break;
            case "joystickMouse":
                controlsFrag = new JoystickMouseControlSettingFragment();
                break;
            case "gyroscope":
                controlsFrag = new RotationControlSettingFragment();
                break;
        }
        // control the tabs order in rtl mode
        if (Build.VERSION.SDK_INT >= 17) {
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                setFragments(viewPager, buttonType, true);
            } else {
                setFragments(viewPager, buttonType,false);
            }
        } else {
            setFragments(viewPager, buttonType, false);
        }

    }

    /**
     * Fills the pager with four pages. Left to right, the order is size, appearance, text,
     * controls. In right-to-left mode the order is reversed and the pager opens on the last index,
     * so the user still starts on the size page. Joystick types use their own appearance and size
     * pages. Only a touchpad gets a listener that shows help on its controls tab.
     */
    private void setFragments(ViewPager vp, String buttonType, boolean rtl) {
        Adapter adapter = new Adapter(getSupportFragmentManager());
        boolean isJoystick = buttonType.equals("joystickKeys") || buttonType.equals("joystickMouse");
        boolean isTouchPad = buttonType.equals("touchpad");

        // add the appropriate fragments
        if(rtl){
            //noinspection ResourceType
            adapter.addFragment(controlsFrag, getString(R.string.controllers_clear));
            adapter.addFragment(new TextSettingFragment(), getString(R.string.text_clear));
            if(isJoystick){
                adapter.addFragment(new JoystickColorSettingFragment(), getString(R.string.appearance));
                adapter.addFragment(new JoystickSizeSetting(), getString(R.string.size_clear));
            }
            else{
                adapter.addFragment(new ColorSettingFragment(), getString(R.string.appearance));
                adapter.addFragment(new SizeSettingFragment(), getString(R.string.size_clear));
            }

            vp.setAdapter(adapter);
            // start from the end
            vp.setCurrentItem(adapter.getCount() - 1);
            if(isTouchPad){
                vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    // Read once when the listener is made; it is queried again on each page
                    // selection.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // In right-to-left order the controls page is index 0.
                        displayHelp = position == 0;
                        if (optionMenu != null)
                            optionMenu.findItem(R.id.help).setVisible(displayHelp);
                        // Defaults to true, so the tutorial opens the first time the controls tab
                        // is reached, until the tutorial activity stores false.
                        boolean shouldPresentTutorial =
                                sharedPref.getBoolean("fist_touchpad", true);
                        // if the tutorial should be presented
                        if(displayHelp && shouldPresentTutorial) {
                            Intent intent = OneScreenTutorialActivity.createIntent(ControllerSettingActivity.this, "fist_touchpad", R.layout.touchpad_tutorial, false);
                            startActivityForResult(intent, 6);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        }
        // if it's not rtl
        else {
            if(isJoystick){
                adapter.addFragment(new JoystickSizeSetting(), getString(R.string.size_clear));
                adapter.addFragment(new JoystickColorSettingFragment(), getString(R.string.appearance));
            }
            else{
                adapter.addFragment(new SizeSettingFragment(), getString(R.string.size_clear));
                adapter.addFragment(new ColorSettingFragment(), getString(R.string.appearance));
            }
            adapter.addFragment(new TextSettingFragment(), getString(R.string.text_clear));
            //noinspection ResourceType
            adapter.addFragment(controlsFrag, getString(R.string.controllers_clear));
            vp.setAdapter(adapter);
            if(isTouchPad){
                vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // In left-to-right order the pages are size 0, appearance 1, text 2 and
                        // controls 3, so help belongs to index 3.
                        displayHelp = position == 3;
                        if (optionMenu != null)
                        optionMenu.findItem(R.id.help).setVisible(displayHelp);
                        boolean shouldPresentTutorial =
                                sharedPref.getBoolean("fist_touchpad", true);
                        // if the tutorial should be presented
                        if(displayHelp && shouldPresentTutorial) {
                            Intent intent = OneScreenTutorialActivity.createIntent(ControllerSettingActivity.this, "fist_touchpad", R.layout.touchpad_tutorial, false);
                            startActivityForResult(intent, 6);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        }
    }

    /**
     * Keeps pages and titles in two parallel lists, so index i of one matches index i of the
     * other; every page must be added before the adapter is set on the pager.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }

    /**
     * shows the color picker pop-up window on top of the current dialog
     *
     * @param colorListener a ColorChangeListener that will be invoked once the user selects a color and presses on confirm
     */
    public void showColorPicker (final ColorChangeListener colorListener, final int oldColor) {
        // include the picker layout inside the layout we created
        CoordinatorLayout dialogView = (CoordinatorLayout)findViewById(R.id.root);
        // The picker container is inflated with the root view for its layout parameters but not
        // attached, because the dialog takes it as its view.
        final RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.empty_layout, dialogView, false);
        // a hack to initialize the view only after it has been layed-out otherwise the height is 0
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the picker is built only once, on the first
                // layout pass, when the measured width is no longer 0.
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int layoutWidth = layout.getMeasuredWidth();
                ArrayList<Integer> allColors = Helper.getAllColors(getBaseContext());
                // Builds the color grid to the measured width from the full color list, with
                // oldColor passed as the current color.
                ColorPicker.createLayout(getResources(), getBaseContext(), layout, layoutWidth, allColors, oldColor);
            }
        });

        // create the popup and apply the default picker layout
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(layout);
        dialog.setCancelable(true);

        // getChosenColor returns -1 when the void color is picked; then the listener is not called
        // and the old color stays.
        dialog.setPositiveButton(R.string.popup_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // if we select void color, don't do anything
                if (ColorPicker.getChosenColor() != -1)
                    colorListener.chooseColor(ColorPicker.getChosenColor());
            }
        });

        // Cancel only closes the dialog, and the listener is never called.
        dialog.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        // Show the dialog
        AlertDialog colorPopup = dialog.create();
        // The picker grid is filled only when the dialog's first layout pass fires the listener
        // above.
        colorPopup.show();
    }
}
