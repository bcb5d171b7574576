/*
 * Edits the text shown on the host activity's button and its text size. The seek bar's progress is
 * used directly as the text size, and the text field pushes its whole content to parent.button
 * after every edit. initInfoFromButton fills both controls from the stored state after the
 * listeners are attached, so those assignments can flow back through the listeners and write the
 * same values again.
 */
package com.teldeza.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldeza.Activities.ControllerSettingActivity;
import com.teldeza.Controllers.ControllerState;
import com.teldeza.R;

public class TextSettingFragment extends Fragment {
    TextView button_text;
    View layout;
    ControllerSettingActivity parent;
    SeekBar text_size_bar;
    TextView text_size_text;

    public TextSettingFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layout = inflater.inflate(R.layout.fragment_text_setting, container, false);
        this.parent = (ControllerSettingActivity) getActivity();
        this.text_size_text = (TextView) this.layout.findViewById(R.id.text_size_text);
        this.text_size_bar = (SeekBar) this.layout.findViewById(R.id.text_size_bar);
        this.button_text = (TextView) this.layout.findViewById(R.id.text_button_text);
        this.text_size_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last progress seen; only onProgressChanged reads it.
            int progress = 0;

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.progress = progress;
                // No scaling or offset: progress 18 sets text size 18 and labels it "18".
                TextSettingFragment.this.parent.button.setTextSize(this.progress);
                TextSettingFragment.this.text_size_text.setText(TextSettingFragment.this.getString(R.string.size).concat(" ").concat(Integer.toString(this.progress)));
            }
        });
        this.button_text.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Reads the whole field rather than the Editable change, so each keystroke
                // replaces the stored text with the full current string.
                TextSettingFragment.this.parent.button.setText(TextSettingFragment.this.button_text.getText().toString());
            }
        });
        initInfoFromButton();
        return this.layout;
    }

    private void initInfoFromButton() {
        ControllerState state = this.parent.button.getState();
        // The label is set here as well, since setProgress below only reaches the listener when
        // the value differs from the bar's current position.
        this.text_size_text.setText(getString(R.string.size).concat(" ").concat(Integer.toString(state.getText_size())));
        this.text_size_bar = (SeekBar) this.layout.findViewById(R.id.text_size_bar);
        this.button_text = (TextView) this.layout.findViewById(R.id.text_button_text);
        this.button_text.setText(state.getText());
        this.text_size_bar.setProgress(state.getText_size());
    }
}
