/*
 * Lets the user edit the SimpleButton held in the host ControllerSettingActivity's button field,
 * writing each change straight into that object. Tapping the key row opens ChooseKeyActivity with
 * the current key list under "keys", and onActivityResult stores the returned list and redraws it
 * through setSelected. A seek bar sets the long-press delay at ten units per step. setToggleButton
 * only takes effect if it is called before onCreateView, because the delay row is hidden there.
 */
package com.teldeza.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldeza.Activities.ChooseKeyActivity;
import com.teldeza.Activities.ControllerSettingActivity;
import com.teldeza.Controllers.SimpleButton;
import com.teldeza.Helper;
import com.teldeza.R;

import java.util.ArrayList;

public class SimpleButtonControlSettingFragment extends Fragment {
    ControllerSettingActivity parent;
    View chooseKey;
    TextView controls;
    SeekBar delay_bar;
    TextView delay_text;
    View layout;
    /**
     * When true, onCreateView hides the long_press_delay row, though the delay listener is still
     * attached behind it.
     */
    boolean toggleButton = false;

    public SimpleButtonControlSettingFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layout = inflater.inflate(R.layout.fragment_simple_button_control_setting, container, false);
        this.parent = (ControllerSettingActivity) getActivity();
        this.controls = (TextView) layout.findViewById(R.id.chosenControls);
        this.chooseKey = this.layout.findViewById(R.id.choose_key_click);
        this.chooseKey.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(SimpleButtonControlSettingFragment.this.getActivity(), ChooseKeyActivity.class);
                // The chooser starts from the current list, and request code 11 is the code
                // onActivityResult matches on.
                i.putIntegerArrayListExtra("keys", ((SimpleButton) SimpleButtonControlSettingFragment.this.parent.button).getControls_dup());
                SimpleButtonControlSettingFragment.this.startActivityForResult(i, 11);
            }
        });
        this.delay_bar = (SeekBar) this.layout.findViewById(R.id.delay_bar);
        this.delay_text = (TextView) this.layout.findViewById(R.id.delay_text);
        this.delay_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((SimpleButton) SimpleButtonControlSettingFragment.this.parent.button).setLongPressDelay(progress * 10);
                SimpleButtonControlSettingFragment.this.delay_text.setText(Double.toString(((double) progress) / 100.0d).concat(" ").concat(SimpleButtonControlSettingFragment.this.getString(R.string.seconds)));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // These run after the listeners are attached, so loading the stored delay into the bar can
        // pass through the listener above.
        setSelected();
        initInfoFromButton();
        if (this.toggleButton) {
            this.layout.findViewById(R.id.long_press_delay).setVisibility(View.GONE);
        }
        return this.layout;
    }

    public void setToggleButton() {
        this.toggleButton = true;
    }

    private void initInfoFromButton() {
        int delay = ((SimpleButton.State) this.parent.button.getState()).getLongPressDelay();
        // Integer division drops the last digit: a stored delay of 255 gives progress 25, and if
        // that moves the bar the listener writes 250, so the stored delay and its label are set
        // again after it.
        this.delay_bar.setProgress(delay / 10);
        ((SimpleButton) this.parent.button).setLongPressDelay(delay);
        this.delay_text.setText(Double.toString(((double) delay) / 1000.0d).concat(" ").concat(getString(R.string.seconds)));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // A cancelled chooser leaves the stored keys unchanged.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            ((SimpleButton) this.parent.button).setControls(returnIntent.getIntegerArrayListExtra("keys"));
            setSelected();
        }
    }

    private void setSelected() {
        // A null list, including one stored from a result without a "keys" extra, becomes an empty
        // list so the size checks below never see null.
        if (((SimpleButton) this.parent.button).getControls_dup() == null) {
            ((SimpleButton) this.parent.button).setControls(new ArrayList<Integer>());
        }
        if (this.controls != null) {
            if (((SimpleButton) this.parent.button).getControls_dup().size() == 0) {
                this.controls.setText(R.string.click_to_choose);
                return;
            }
            String finalString = "";
            for (int i = 0; i < ((SimpleButton) this.parent.button).getControls_dup().size(); i++) {
                finalString = finalString + Helper.codeToString(getResources(), ((SimpleButton) this.parent.button).getControls_dup().get(i).intValue());
                if (i != ((SimpleButton) this.parent.button).getControls_dup().size() - 1) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(finalString);
                    stringBuilder.append("<font color='");
                    // Masking with 0xFFFFFF drops the alpha byte so the colour formats as six hex
                    // digits, #RRGGBB.
                    stringBuilder.append(String.format("#%06X", Helper.getAccentColor(getContext()) & 0xFFFFFF));
                    stringBuilder.append("'> + </font>");
                    finalString = stringBuilder.toString();
                }
            }
            // With two keys the markup is the first key name, an accent-coloured " + ", then the
            // second name, and no separator follows the last key.
            this.controls.setText(Html.fromHtml(finalString));
        }
    }
}
