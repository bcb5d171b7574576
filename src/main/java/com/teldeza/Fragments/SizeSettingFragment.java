/*
 * Sets the host activity's button height and width as percentages of the activity's height and
 * width fields. Each bar's progress is offset by min, so percent = min + progress, and the rounded
 * pixel size goes to parent.button on every change. initInfoFromButton runs the mapping backwards
 * from the stored state to label both bars and place their thumbs. It runs after the listeners are
 * attached, so placing a thumb runs them too; the stored size is then put back.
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
import com.teldeza.Controllers.ControllerState;
import com.teldeza.R;

public class SizeSettingFragment extends Fragment {
    ControllerSettingActivity parent;
    SeekBar height_bar;
    TextView height_text;
    View layout;
    /**
     * Smallest percentage: bar position 0 means 10% of the parent dimension.
     */
    int min = 10;
    SeekBar width_bar;
    TextView width_text;

    public SizeSettingFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layout = inflater.inflate(R.layout.fragment_size_setting, container, false);
        this.parent = (ControllerSettingActivity) getActivity();
        this.height_text = (TextView) this.layout.findViewById(R.id.height_text);
        this.height_bar = (SeekBar) this.layout.findViewById(R.id.height_bar);
        this.width_text = (TextView) this.layout.findViewById(R.id.width_text);
        this.width_bar = (SeekBar) this.layout.findViewById(R.id.width_bar);
        this.height_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int size = SizeSettingFragment.this.min + progress;
                // Example: progress 40 gives 50%, and with parent.height 800 the button becomes
                // round(0.5 * 800) = 400px.
                int newH = (int) Math.round((((double) size) / 100.0d) * ((double) SizeSettingFragment.this.parent.height));
                SizeSettingFragment.this.parent.button.setHeight(newH);
                SizeSettingFragment.this.height_text.setText(SizeSettingFragment.this.getString(R.string.size).concat(" ").concat(Integer.toString(size)).concat("%, ").concat(Integer.toString(newH).concat("px")));
            }
        });
        this.width_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int size = SizeSettingFragment.this.min + progress;
                // Same mapping as the height bar, against parent.width.
                int newW = (int) Math.round((((double) size) / 100.0d) * ((double) SizeSettingFragment.this.parent.width));
                SizeSettingFragment.this.parent.button.setWidth(newW);
                SizeSettingFragment.this.width_text.setText(SizeSettingFragment.this.getString(R.string.size).concat(" ").concat(Integer.toString(size)).concat("%, ").concat(Integer.toString(newW).concat("px")));
            }
        });
        initInfoFromButton();
        return this.layout;
    }

    private void initInfoFromButton() {
        ControllerState state = this.parent.button.getState();
        int newH = state.getHeight();
        // Stored pixels round to a whole percent, so 405 of 800 gives 51%; if setProgress then
        // moves the bar, the listener writes round(0.51 * 800) = 408, and the stored 405 is put
        // back below.
        int height_percent = (int) Math.round((((double) newH) / ((double) this.parent.height)) * 100.0d);
        int newW = state.getWidth();
        int width_percent = (int) Math.round((((double) newW) / ((double) this.parent.width)) * 100.0d);
        // Subtracting min undoes the offset the listeners add, so 50% puts the thumb at 40.
        this.height_bar.setProgress(height_percent - this.min);
        this.width_bar.setProgress(width_percent - this.min);
        this.parent.button.setHeight(newH);
        this.parent.button.setWidth(newW);
        this.height_text.setText(getString(R.string.size).concat(" ").concat(Integer.toString(height_percent).concat("%, ")).concat(Integer.toString(newH)).concat("px"));
        this.width_text.setText(getString(R.string.size).concat(" ").concat(Integer.toString(width_percent)).concat("%, ").concat(Integer.toString(newW)).concat("px"));
    }
}
