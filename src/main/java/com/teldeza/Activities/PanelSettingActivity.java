/*
 * Hosts the settings screen for one named panel in one of two modes, chosen by the
 * in_rotate_screen flag from the launching intent or the saved state: a panel settings fragment,
 * or a full-screen settings fragment shown with an explanation picture. The panel name and its
 * settings object, loaded from the active DBManager, are held in public fields and edited by the
 * dialog and picture methods. Color and full-screen picture changes write the whole settings
 * object back under the current panel name. Renaming updates the title and that name before
 * passing it on. When leaving the panel settings mode, the possibly renamed panel name is returned
 * to the caller as an OK result.
 */
package com.teldeza.Activities;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.teldeza.ColorPicker;
import com.teldeza.DBManager;
import com.teldeza.Fragments.FullSettingFragment;
import com.teldeza.Fragments.PanelSettingFragment;
import com.teldeza.Helper;
import com.teldeza.Listeners.ChangeNameListener;
import com.teldeza.Listeners.PanelChangeNameListener;
import com.teldeza.R;

import java.util.ArrayList;

public class PanelSettingActivity extends AppCompatActivity {
    /**
     * Current panel name and the key for loading and saving settings. A confirmed rename replaces
     * it, so later saves use the new name.
     */
    public String panelName;
    /**
     * Loaded for panelName in onCreate. The color and picture choices edit it in place and then
     * save the whole object.
     */
    public Helper.PanelSettings panel_settings;
    /**
     * True for the full-screen settings mode and false for the panel settings mode. It is set only
     * in onCreate and carried across recreation through the saved state.
     */
    boolean in_rotate_screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log("starting panel setting activity");
        Helper.applyTheme(this);
        setContentView(R.layout.activity_panel_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // A fresh start reads the name and mode from the intent extras. A recreation reads the
        // copies written by onSaveInstanceState, so a rename made before recreation is kept.
        if (savedInstanceState == null) {
            Crashlytics.log("getting panel name from bundle");
            Bundle extras = getIntent().getExtras();
            panelName = extras.getString("panelName");
            in_rotate_screen = extras.getBoolean("in_rotate_screen",false);
        } else {
            Crashlytics.log("getting panel name from saved instance");

            panelName = savedInstanceState.getString("panelName");
            in_rotate_screen = savedInstanceState.getBoolean("in_rotate_screen");
        }

        // Settings are read from the database on every creation, so changes already saved are
        // picked up again after recreation.
        panel_settings = DBManager.getActiveInstance().getLayoutSettings(panelName);
        Crashlytics.log("panel name: " + panelName + " settings is null? "+(panel_settings==null?true:false));

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Each mode uses its own container, and the matching switch method shows that container
        // and hides the others. Using replace rather than add means a recreation swaps out any
        // fragment already in the container instead of stacking a second one.
        if (!in_rotate_screen) {
            fragmentTransaction.replace(R.id.content, new PanelSettingFragment());

            fragmentTransaction.commit();
            switchToSetting();
        }

        else {
            fragmentTransaction.replace(R.id.content_setting, new FullSettingFragment());
            fragmentTransaction.commit();
            switchToRotate();
        }
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are needed because onCreate reads them from this bundle, not from the
        // intent, when the activity is recreated.
        outState.putBoolean("in_rotate_screen",in_rotate_screen);
        outState.putString("panelName",panelName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // Up acts like back. In the panel settings mode the current, possibly renamed, panel
            // name is returned with RESULT_OK. In the full-screen mode the activity closes without
            // setting a result.
            case android.R.id.home: //back button
                if (!in_rotate_screen) {
                    Intent mIntent = new Intent();
                    mIntent.putExtra("panelName", panelName);
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
                else
                    finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the same result rule as the Up button, then always finishes.
     */
    public void onBackPressed(){
        if (!in_rotate_screen) {
            Intent mIntent = new Intent();
            mIntent.putExtra("panelName", panelName);
            setResult(RESULT_OK, mIntent);
        }
            finish();
    }

    private void setPanelName(String newName){
        panelName = newName;
    }

    public void switchToSetting(){
        // The title resource is a format string that takes the panel name as its argument.
        setTitle(String.format(getString(R.string.panel_setting_title), panelName));
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        findViewById(R.id.content_setting).setVisibility(View.GONE);
        findViewById(R.id.content_explanation).setVisibility(View.GONE);

    }

    public void switchToRotate(){
        setTitle(getString(R.string.full_screen_toolbar_title));
        findViewById(R.id.content).setVisibility(View.GONE);
        findViewById(R.id.content_setting).setVisibility(View.VISIBLE);
        findViewById(R.id.content_explanation).setVisibility(View.VISIBLE);
        // Only one of the two explanation pictures is visible, chosen by the stored full-screen
        // mode flag. changePicture later swaps them with a fade.
        if (panel_settings.fullscreen_mode_special){
            findViewById(R.id.regular_full_screen).setVisibility(View.GONE);
            findViewById(R.id.special_full_screen).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.regular_full_screen).setVisibility(View.VISIBLE);
            findViewById(R.id.special_full_screen).setVisibility(View.GONE);
        }
    }


    /**
     * Opens a dialog around an empty layout. The color swatches are built only after the first
     * layout pass, because the picker needs the measured width of the popup.
     */
    public void showColorPicker(){
        CoordinatorLayout group = (CoordinatorLayout) findViewById(R.id.root);
        final RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.empty_layout, group, false);

        layout.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // remove the listener so it only gets called once
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // build the color picker once the popup width is known
                int width = layout.getMeasuredWidth();
                // Every selectable color comes from Helper, and the panel's current color is
                // passed as the preselected one.
                ArrayList<Integer> colors = Helper.getAllColors(getBaseContext());
                int defaultColor = panel_settings.color;
                ColorPicker.createLayout(getResources(), getBaseContext(), layout, width, colors, defaultColor);
            }
        });

        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(layout);
        b.setCancelable(true);
        b.setPositiveButton(R.string.popup_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // A value of -1 from the picker counts as no choice and leaves the stored color
                // unchanged. Any other value is saved at once under the current panel name.
                int new_color = ColorPicker.getChosenColor();
                if (new_color != -1){
                    panel_settings.color = new_color;
                    DBManager.getActiveInstance().setPanelSettings(panelName, panel_settings);
                }
            }
        });
        b.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        b.create().show();
    }


    /**
     * Shows a rename dialog prefilled with the current name. The buttons exist only after show(),
     * so the positive button's handler is replaced afterwards. This bypasses the dialog's default
     * close-on-click and hands the dialog, layout, old name and wrapped listener to
     * PanelChangeNameListener. The empty builder handler only makes the button appear.
     */
    public void chooseName(final ChangeNameListener listener) {
        CoordinatorLayout group = (CoordinatorLayout) findViewById(R.id.root);
        View layout = getLayoutInflater().inflate(R.layout.popup_new_panel, group, false);
        final EditText input = (EditText) layout.findViewById(R.id.panel_name);
        final TextView warning = (TextView) layout.findViewById(R.id.panelAlertText);
        // The warning starts hidden and is hidden again before each edit, so any warning shown in
        // the popup clears as soon as the user types.
        warning.setVisibility(View.GONE);
        TextView tv = (TextView) layout.findViewById(R.id.new_name_popup_title);
        tv.setText(R.string.new_name_popup_title);
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_mode_edit_black_24dp, 0,0,0);
        input.setText(panelName);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                warning.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });




        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(layout);
        b.setCancelable(true);
        b.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.setPositiveButton(R.string.popup_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Wraps the caller's listener so a rename first updates this activity's title and
        // panelName, then notifies the caller. Color and picture saves made afterwards use the new
        // name.
        ChangeNameListener fin_list = new ChangeNameListener() {
            @Override
            public void changeName(String newName) {
                PanelSettingActivity.this.setTitle(String.format(getString(R.string.panel_setting_title), newName));
                PanelSettingActivity.this.setPanelName(newName);
                listener.changeName(newName);
            }
        };

        final AlertDialog d = b.create();
        d.getWindow().getAttributes().windowAnimations = R.style.info_dialog_animation;
        d.show();
        Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new PanelChangeNameListener(d,layout,panelName,
                    fin_list,"panel setting"));

    }

    /**
     * Cross-fades to the chosen explanation picture, then stores the new full-screen mode and
     * saves the settings under the current panel name.
     */
    public void changePicture (boolean special){

        final View regular = findViewById(R.id.regular_full_screen);
        final View special_v = findViewById(R.id.special_full_screen);
        if (special)
            switchView(special_v, regular);
        else
            switchView(regular, special_v);

        panel_settings.fullscreen_mode_special = special;
        DBManager.getActiveInstance().setPanelSettings(panelName, panel_settings);
    }

    /**
     * The outgoing view fades out over 500 ms and becomes GONE when its fade ends. The incoming
     * view becomes VISIBLE as its own 500 ms fade-in begins. Both animations start together, so
     * the two pictures cross-fade.
     */
    private void switchView(final View in, final View out){
        Animation outAnim = new AlphaAnimation(1.0F, 0.0F);
        outAnim.setDuration(500);
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                out.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        Animation inAnim = new AlphaAnimation(0.0F, 1.0F);
        inAnim.setDuration(500);
        inAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                in.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        out.startAnimation(outAnim);
        in.startAnimation(inAnim);
    }


}
