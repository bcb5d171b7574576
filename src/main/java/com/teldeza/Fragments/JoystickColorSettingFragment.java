/*
 * Shows two color swatches for a joystick controller, one for the stick and one for the
 * background. Each swatch is first drawn from the button's state. Tapping it opens the activity's
 * color picker, seeded with the current value and paired with the matching listener. The listener
 * writes the color to the button and redraws that swatch. The button must be a Joystick for the
 * stick cast to succeed.
 */
package com.teldeza.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teldeza.Activities.ControllerSettingActivity;
import com.teldeza.Controllers.Joystick;
import com.teldeza.Helper;
import com.teldeza.Listeners.ColorChangeListener;
import com.teldeza.R;

public class JoystickColorSettingFragment extends Fragment {
    ControllerSettingActivity parent;
    LinearLayout layout;

    /**
     * Recolors only the stick, through the Joystick cast, and refreshes the stick swatch.
     */
    ColorChangeListener stick = new ColorChangeListener() {
        @Override
        public void chooseColor(int color) {
            ((Joystick)parent.button).setStickColor(color);
            layout.findViewById(R.id.stick_color).setBackground(Helper.colorCircle(color));
        }
    };

    /**
     * Recolors the whole button's background through the base button type, so no Joystick cast is
     * needed here.
     */
    ColorChangeListener background = new ColorChangeListener() {
        @Override
        public void chooseColor(int color) {
            parent.button.setBackgroundColor(color);
            layout.findViewById(R.id.background_color).setBackground(Helper.colorCircle(color));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = (LinearLayout)inflater.inflate(R.layout.fragment_joystick_color_setting, container, false);

        // parent and layout are set here, and both listeners and click handlers depend on them.
        parent = (ControllerSettingActivity)getActivity();

        View joystickColor = layout.findViewById(R.id.stick_color);
        joystickColor.setBackground(Helper.colorCircle(((Joystick)parent.button).getState().getStickColor()));
        joystickColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.showColorPicker(stick,
                        ((Joystick)parent.button).getState().getStickColor());
            }
        });

        View backgroundColor = layout.findViewById(R.id.background_color);
        backgroundColor.setBackground(Helper.colorCircle(parent
                .button.getState().getBack_color()));
        backgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.showColorPicker(background,
                        parent.button.getState().getBack_color());
            }
        });

        return layout;
    }
}
