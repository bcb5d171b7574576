/*
 * Shows a saved panel's controllers full screen and outside edit mode, adjusted to this screen.
 * The intent supplies the panel name, a mode and correction values. Each stored controller state
 * is rotated or stretched by those values and turned into a view in the layout, or an empty-layout
 * message is shown when the panel has no states. While the network permits control, the volume
 * keys send the panel's configured key combinations. Sensors and toggle buttons are stopped on
 * pause. Alerts can offer a way back to login, which closes the activity with a goLogin result.
 */
package com.teldeza.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.teldeza.Controllers.ControllerParent;
import com.teldeza.Controllers.ControllerState;
import com.teldeza.Controllers.RotationControl;
import com.teldeza.Controllers.ToggleButton;
import com.teldeza.DBManager;
import com.teldeza.Helper;
import com.teldeza.Networking.Network;
import com.teldeza.R;

public class fullSizeActivity extends Activity implements ControllerParent{
    private RelativeLayout layout;
    /**
     * Settings of the shown panel. They supply the background color and the volume key
     * combinations.
     */
    private Helper.PanelSettings panel_settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_size);
        layout = (RelativeLayout) findViewById(R.id.button_layout_full_size);
        View root_layout = findViewById(R.id.root_layout_full_size);
        Bundle extras = getIntent().getExtras();
        int mode = extras.getInt("mode");
        String panelName = extras.getString("panelName");
        double xFix = extras.getDouble("xFix");
        // parentWidth and yFix default to -1 when absent, while xFix defaults to 0.
        int parentWidth = extras.getInt("parentWidth", -1);
        double yFix = extras.getDouble("yFix", -1);
        DBManager db = DBManager.getActiveInstance();
        panel_settings = db.getLayoutSettings(panelName);
        root_layout.setBackgroundColor(panel_settings.color);
        ControllerState[] cState = db.loadAllContollerStates(db.getLayoutId(panelName)); //loading data for controllers
        // A panel with no stored states shows the empty-layout message in place of the button
        // layout.
        if (cState.length==0) //empty layout
        {
            findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
        }
        else {
            for (ControllerState state : cState)
                if (state!=null) {
                    // Mode 1 rotates each state using xFix and the parent width, and mode 0
                    // stretches it by xFix and yFix. Any other mode places states unchanged, and
                    // null entries are skipped.
                    if (mode == 1) // rotate mode
                        state.rotate(xFix, parentWidth); // add relevant fix
                    else if (mode == 0) // stretch mode
                        state.stretch(xFix, yFix); // add relevant fix
                    Helper.ControllerFromState(state, getApplicationContext(), layout, this).addToLayout();

                }
            findViewById(R.id.empty_layout).setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor listening and closes toggle buttons when the activity pauses, so their work
        // does not continue while it is paused.
        stopAllSensors();
    }

    private void stopAllSensors() {
        int size=layout.getChildCount();
        View v;
        for (int i=0;i<size;i++) {
            v=layout.getChildAt(i);
            // The class match is exact, so subclasses of these two controllers are not stopped
            // here.
            if (v.getClass().equals(RotationControl.class)) {
                RotationControl c= (RotationControl) v;
                c.stopSensorListening();
            }
            else if (v.getClass().equals(ToggleButton.class)){
                ToggleButton tb = (ToggleButton) v;
                tb.close();
            }
        }
    }

    @Override
    public boolean getEditMode() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When control is not permitted, the volume keys keep their normal system behavior.
        if (!Network.isControlPermitted())
            return super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Returning true consumes the key, so the system volume does not change.
                Network.keyCombination(panel_settings.vol_up_keycodes.toArray(new Integer[panel_settings.vol_up_keycodes.size()]));
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Network.keyCombination(panel_settings.vol_down_keycodes.toArray(new Integer[panel_settings.vol_down_keycodes.size()]));
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void choseController(int id) {
        // Choosing a controller belongs to edit mode, so here it is only logged as an error.
        Crashlytics.logException(new Exception("trying to choose a controller in a full size activity!"));
    }


    public void showAlert(int id, final int actionType) {
        LayoutInflater inflater = this.getLayoutInflater();
        View layout = inflater.inflate(R.layout.popup_alert, this.layout, false);
        TextView alert = (TextView) layout.findViewById(R.id.alertText);
        alert.setText(id);
        alert.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_warning_black_48dp, 0);

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(layout);
        b.setCancelable(true);

        b.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Only action type 2 gets the button leading to login. Any other type shows cancel alone.
        if (actionType==2) // offer to go to the login screen
            b.setPositiveButton(R.string.take_me_there, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    returnToLogin();}
            });
        final Dialog d = b.create();
        d.getWindow().getAttributes().windowAnimations = R.style.alert_dialog_animation;
        d.show();
    }

    /**
     * Returns goLogin as true with RESULT_OK to the caller and closes.
     */
    private void returnToLogin() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("goLogin",true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
