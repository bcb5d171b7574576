/*
 * Edits a joystick's background size and stick size with two seek bars, both shown as percentages.
 * Each bar's progress is offset by min, so progress 0 means 10 percent. The background percentage
 * is taken of the activity's width, and the stick percentage of the button's current width.
 * initInfoFromButton converts the stored pixel width back into progress values and then restores
 * the exact stored size.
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
import com.teldeza.Controllers.Joystick;
import com.teldeza.R;

public class JoystickSizeSetting extends Fragment {
    ControllerSettingActivity parent;
    TextView size_text, stick_size_text;
    SeekBar size_bar, stick_size_bar;
    View layout;
    /**
     * Smallest allowed percentage. Each listener adds it to the progress, and initInfoFromButton
     * subtracts it.
     */
    int min = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_joystick_size_setting, container, false);
        parent = (ControllerSettingActivity)getActivity();

        size_text = (TextView)layout.findViewById(R.id.size_text);
        size_bar = (SeekBar)layout.findViewById(R.id.size_bar);
        stick_size_text = (TextView)layout.findViewById(R.id.stick_size_text);
        stick_size_bar = (SeekBar)layout.findViewById(R.id.stick_size_bar);

        size_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                i += min;

                // For example, progress 40 gives i = 50. With parent.width 1080, that is a pixel
                // size of 540.
                int pixel_size = (int)Math.round((((double)i)/100)*parent.width);
                ((Joystick)parent.button).setBackgroundSize(pixel_size);

                size_text.setText(getString(R.string.size).concat(" ").concat(Integer.toString(i)).concat("%, ").concat(Integer.toString(pixel_size)).concat("px"));

                // The stick size is a percentage of the background, so its pixel figure is
                // recomputed whenever the background changes.
                int stick_size = ((Joystick)parent.button).getStickRadius();
                int stick_pixel_size = (int)Math.round((((double)stick_size)/100)*pixel_size);

                stick_size_text.setText(getString(R.string.size).concat(" ").concat(Integer.toString(stick_size)).concat("%, ").concat(Integer.toString(stick_pixel_size)).concat("px"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        stick_size_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                i += min;

                ((Joystick)parent.button).setStickSize(i);

                // The stick's pixels are computed from the button's stored width after
                // setStickSize. For example, 20 percent of 540 gives 108.
                int pixel_size = (int)(Math.round(((double)i/100) * parent.button.getState().getWidth()));
                stick_size_text.setText(getString(R.string.size).concat(" ").concat(Integer.toString(i)).concat("%, ").concat(Integer.toString(pixel_size)).concat("px"));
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

    private void initInfoFromButton(){
        int current_size = parent.button.getState().getWidth();
        int stored_size = current_size;
        // Converts the stored pixel width into a percentage. For example, 545 px with parent.width
        // 1080 rounds to 50 percent, which gives progress 40.
        current_size = (int)Math.round(((double)current_size/parent.width)*100);

        int current_stick_size = ((Joystick)parent.button).getStickRadius();
        // Dividing by 100.0 keeps the division in floating point, so the result is rounded rather
        // than truncated.
        int current_stick_pixel_size = (int)Math.round((parent.button.getState().getWidth()*current_stick_size)/100.0);

        // Subtracting min undoes the offset added in the listeners. Because these calls trigger
        // the listeners, which round the background to a whole percent, the stored size and the
        // labels are set again after them.
        size_bar.setProgress(current_size-min);
        stick_size_bar.setProgress(current_stick_size-min);
        ((Joystick)parent.button).setBackgroundSize(stored_size);

        // The pixel figure shown is the restored exact width, such as 545, even though the
        // percentage beside it is rounded.
        size_text.setText(getString(R.string.size).concat(" ").concat(Integer.toString(current_size).concat("%, ")).concat(Integer.toString(parent.button.getState().getWidth()).concat("px")));
        stick_size_text.setText(getString(R.string.size).concat(" ").concat(Integer.toString(current_stick_size)).concat("%, ").concat(Integer.toString(current_stick_pixel_size)).concat("px"));
    }
}
