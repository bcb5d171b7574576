/*
 * Edits a Touchpad held by the host activity: a primary and a secondary key list, each chosen in
 * ChooseKeyActivity, and a key type picked from a spinner. Each chooser row sends its current list
 * under "keys" with its own request code, 17 for primary and 18 for secondary. onActivityResult
 * uses that code to send the returned list to the matching setter and label. setSelected both
 * renders a list and replaces a null one on the button. addSpinner must run before
 * initInfoFromButton, because the spinner field is only assigned there.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldeza.Activities.ChooseKeyActivity;
import com.teldeza.Activities.ControllerSettingActivity;
import com.teldeza.Controllers.Touchpad;
import com.teldeza.Helper;
import com.teldeza.R;

import java.util.ArrayList;

public class TouchPadControlSettingFragment extends Fragment {
    ControllerSettingActivity parent;
    View layout;
    View primChoose;
    TextView primKeys;
    View secChoose;
    TextView secKeys;
    Spinner spinner;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layout = inflater.inflate(R.layout.fragment_touch_pad_control_setting, container, false);
        this.parent = (ControllerSettingActivity) getActivity();
        this.primChoose = this.layout.findViewById(R.id.primary_choose);
        this.primKeys = (TextView) this.layout.findViewById(R.id.primary_keys);
        this.secChoose = this.layout.findViewById(R.id.secondary_choose);
        this.secKeys = (TextView) this.layout.findViewById(R.id.secondary_keys);
        this.primChoose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(TouchPadControlSettingFragment.this.getActivity(), ChooseKeyActivity.class);
                i.putIntegerArrayListExtra("keys", ((Touchpad) TouchPadControlSettingFragment.this.parent.button).getPrimaryKey());
                TouchPadControlSettingFragment.this.startActivityForResult(i, 17);
            }
        });
        this.secChoose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(TouchPadControlSettingFragment.this.getActivity(), ChooseKeyActivity.class);
                i.putIntegerArrayListExtra("keys", ((Touchpad) TouchPadControlSettingFragment.this.parent.button).getSecondaryKey());
                TouchPadControlSettingFragment.this.startActivityForResult(i, 18);
            }
        });
        // Positions map to codes through this array, so position 0 sets key type 0 and position 1
        // sets 1; it needs an entry for every item in R.array.key_type or onItemSelected indexes
        // past its end.
        addSpinner(R.id.spinner, R.array.key_type, new int[]{0, 1});
        initInfoFromButton();
        return this.layout;
    }

    private void setSelected(TextView tv, Touchpad button, boolean prim) {
        String finalString = "";
        // prim picks which list is read and which setter gets the empty replacement, so one method
        // serves both rows.
        ArrayList<Integer> result = prim ? button.getPrimaryKey() : button.getSecondaryKey();
        // The empty list is stored on the button, not just used locally, so later chooser launches
        // send an empty list instead of null.
        if (result == null) {
            result = new ArrayList<Integer>();
            if (prim) {
                button.setPrimary(result);
            } else {
                button.setSecondary(result);
            }
        }
        if (tv != null) {
            if (result.size() == 0) {
                tv.setText(R.string.click_to_choose);
                return;
            }
            for (int i = 0; i < result.size(); i++) {
                finalString = finalString + Helper.codeToString(getResources(), result.get(i).intValue());
                // Separators go only between names, so three keys render with two accent-coloured
                // " + " marks.
                if (i != result.size() - 1) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(finalString);
                    stringBuilder.append("<font color='");
                    // Masking with 0xFFFFFF drops the alpha byte, giving a six-digit #RRGGBB
                    // colour.
                    stringBuilder.append(String.format("#%06X", Helper.getAccentColor(getContext()) & 0xFFFFFF));
                    stringBuilder.append("'> + </font>");
                    finalString = stringBuilder.toString();
                }
            }
            tv.setText(Html.fromHtml(finalString));
        }
    }

    private void initInfoFromButton() {
        Touchpad.State state = (Touchpad.State) this.parent.button.getState();
        setSelected(this.primKeys, (Touchpad) this.parent.button, true);
        setSelected(this.secKeys, (Touchpad) this.parent.button, false);
        // The stored key type is used directly as the spinner position, which holds only while
        // keys[i] == i for the array given to addSpinner.
        this.spinner.setSelection(state.getKeyType());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // A cancelled chooser changes neither list; a result without
        // "keys" stores null, which setSelected then turns into an empty list.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 17:
                    ((Touchpad) this.parent.button).setPrimary(returnIntent.getIntegerArrayListExtra("keys"));
                    setSelected(this.primKeys, (Touchpad) this.parent.button, true);
                    return;
                case 18:
                    ((Touchpad) this.parent.button).setSecondary(returnIntent.getIntegerArrayListExtra("keys"));
                    setSelected(this.secKeys, (Touchpad) this.parent.button, false);
                    return;
                default:
                    return;
            }
        }
    }

    private void addSpinner(int resource, int textArray, final int[] keys) {
        this.spinner = (Spinner) this.layout.findViewById(resource);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), textArray, R.layout.key_view);
        adapter.setDropDownViewResource(R.layout.key_view);
        this.spinner.setAdapter(adapter);
        this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // keys is the array passed to addSpinner and captured by this listener.
                ((Touchpad) TouchPadControlSettingFragment.this.parent.button).setKeyType(keys[position]);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }
}
