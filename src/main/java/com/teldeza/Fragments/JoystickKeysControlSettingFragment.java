/*
 * Lets the user assign a key combination to each of the four joystick directions. Tapping a
 * direction's label starts ChooseKeyActivity with that direction's current keys and a request
 * code: 12 up, 10 left, 14 right, 13 down. onActivityResult maps the code back to the matching
 * setter and then refreshes every label. setSelected renders each list as key names joined by a
 * "+" in the accent color.
 */
package com.teldeza.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldeza.Activities.ChooseKeyActivity;
import com.teldeza.Activities.ControllerSettingActivity;
import com.teldeza.Controllers.JoystickKeys;
import com.teldeza.Helper;
import com.teldeza.R;

import java.util.ArrayList;

public class JoystickKeysControlSettingFragment extends Fragment {
    ControllerSettingActivity parent;
    View layout;

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), ChooseKeyActivity.class);

            // The request code chosen below must match a case in onActivityResult, or the returned
            // keys are dropped.
            intent.putExtra("onlyOne", true);

            // If the tapped view matches no case, req stays 0 and no keys extra is sent. A result
            // for code 0 falls through onActivityResult unused.
            int req = 0;

            switch(view.getId()){
                case R.id.chosen_controls_up:
                    intent.putIntegerArrayListExtra("keys",
                    ((JoystickKeys)parent.button).getControls_up());
                    req = 12;
                    break;
                case R.id.chosen_controls_left:
                    intent.putIntegerArrayListExtra("keys",
                            ((JoystickKeys)parent.button).getControls_left());
                    req = 10;
                    break;
                case R.id.chosen_controls_right:
                    intent.putIntegerArrayListExtra("keys",
                            ((JoystickKeys)parent.button).getControls_right());
                    req = 14;
                    break;
                case R.id.chosen_controls_down:
                    intent.putIntegerArrayListExtra("keys",
                            ((JoystickKeys)parent.button).getControls_down());
                    req = 13;
                    break;
            }

            startActivityForResult(intent, req);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_joystick_control_setting, container, false);
        parent = (ControllerSettingActivity)getActivity();

        setListener();
        setSelected();

        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves the stored keys unchanged and skips refreshing the labels.
        if(resultCode == Activity.RESULT_OK){
            switch(requestCode){
                case 12:
                    ((JoystickKeys)parent.button).setControls_up(data.getIntegerArrayListExtra("keys"));
                    break;
                case 10:
                    ((JoystickKeys)parent.button).setControls_left(data.getIntegerArrayListExtra("keys"));
                    break;
                case 14:
                    ((JoystickKeys)parent.button).setControls_right(data.getIntegerArrayListExtra("keys"));
                    break;
                case 13:
                    ((JoystickKeys) parent.button).setControls_down(data.getIntegerArrayListExtra("keys"));
                    break;
            }

            setSelected();
        }
    }

    private void setListener(){
        String[] dir = {"up", "down", "right", "left"};
        Resources res = getResources();

        for(int i=0; i<4; i++){
            // The view id is looked up from a built name. A missing id gives 0, so findViewById
            // returns null, which the check below skips.
            TextView tv = (TextView)layout.findViewById(res.getIdentifier("chosen_controls_" + dir[i], "id", parent.getPackageName()));

            if(tv != null){
                tv.setOnClickListener(listener);
            }
        }
    }

    private void setSelected(){
        // This order must match the order of the lists returned by getAllControls, because
        // controls.get(i) is paired with dir[i].
        String[] dir = {"up", "down", "right", "left"};
        Resources res = getResources();

        ArrayList<ArrayList<Integer>> controls = ((JoystickKeys)parent.button).getAllControls();

        for(int i=0; i<4; i++){
            TextView tv = (TextView)layout.findViewById(res.getIdentifier("chosen_controls_" + dir[i], "id", parent.getPackageName()));

            if(tv != null){
                // An empty list shows the prompt text instead of an empty label.
                if(controls.get(i).size() == 0){
                    tv.setText(R.string.click_to_choose);
                } else {
                    String final_text = "";

                    // The separator is only added between entries. For example, a two-key list
                    // gives "name1", then the colored " + ", then "name2".
                    for (int y = 0; y < controls.get(i).size(); y++) {
                        final_text += Helper.codeToString(getResources(), controls.get(i).get(y));

                        if (y != controls.get(i).size() - 1) {
                            // The mask drops the alpha byte and %06X formats the rest as six hex
                            // digits. For example, 0xFFFF4081 becomes "#FF4081".
                            final_text += "<font color='" + String.format("#%06X",(0xFFFFFF & Helper.getAccentColor(getContext()))) + "'> + </font>";
                        }
                    }

                    tv.setText(Html.fromHtml(final_text));
                }
            }
        }
    }
}
