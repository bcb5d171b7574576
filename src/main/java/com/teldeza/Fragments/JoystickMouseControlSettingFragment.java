/*
 * Shows one seek bar for a mouse joystick's sensitivity. initInfoFromButton sets the bar and its
 * label from the button's current value. Each change writes the bar's value straight into the
 * button and shows it as a percentage.
 */
package com.teldeza.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldeza.Activities.ControllerSettingActivity;
import com.teldeza.Controllers.JoystickMouse;
import com.teldeza.R;

public class JoystickMouseControlSettingFragment extends Fragment {
    ControllerSettingActivity parent;
    TextView sensitivity_text;
    SeekBar sensitivity_bar;
    View layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_joystick_mouse_control_setting, container, false);
        parent = (ControllerSettingActivity)getActivity();

        sensitivity_bar = (SeekBar)layout.findViewById(R.id.sensitivity_bar);
        sensitivity_text = (TextView)layout.findViewById(R.id.sensitivity_text);

        // Runs both on user drags and when initInfoFromButton sets the progress, so the button
        // always gets the bar's value.
        sensitivity_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                ((JoystickMouse)parent.button).setSensitivity(i);
                sensitivity_text.setText(Integer.toString(i) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        initInfoFromButton();
        return layout;
    }

    /**
     * The text is set here as well because setProgress only calls the listener when the value
     * actually changes.
     */
    private void initInfoFromButton(){
        int sensitivity = ((JoystickMouse)parent.button).getSensitivity();

        sensitivity_text.setText(Integer.toString(sensitivity) + "%");
        sensitivity_bar.setProgress(sensitivity);
    }
}
