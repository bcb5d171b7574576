/*
 * Edits the left and right keys of the RotationControl held in ControllerSettingActivity.button.
 * Two labels, found by resource name, show the current keys and open ChooseKeyActivity with
 * onlyOne set when tapped. The request code tells onActivityResult which side to update, and after
 * that both labels are redrawn. parent must be set in onCreateView before setListener and
 * setSelected run, because both read it.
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
import com.teldeza.Controllers.RotationControl;
import com.teldeza.Helper;
import com.teldeza.R;

import java.util.ArrayList;

public class RotationControlSettingFragment extends Fragment {
	View layout;
	ControllerSettingActivity parent;
	public RotationControlSettingFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		layout = inflater.inflate(R.layout.fragment_rotation_control_setting, container, false);
		parent = (ControllerSettingActivity)getActivity();
		setListener();
		setSelected();
		return layout;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
				// 10 is the left label and 14 the right, matching the codes chosen in listener.
				case 10:
					((RotationControl)parent.button).setControls_left(data.getIntegerArrayListExtra("keys"));
					break;
				case 14:
					((RotationControl)parent.button).setControls_right(data.getIntegerArrayListExtra("keys"));
					break;

			}
			setSelected();
		}

	}

	/**
	 * attaches the click listener to both control labels, so each one opens the key chooser
	 */
	private void setListener() {
		String[] ids = new String[2];
		ids[0] = "right";
		ids[1] = "left";

		Resources res = getResources();
		for (int i = 0; i < ids.length; i++) {
			// Ids are looked up by name, e.g. chosen_controls_right; a view that is not found is
			// skipped instead of failing.
			int id = res.getIdentifier("chosen_controls_" + ids[i], "id", parent.getPackageName());
			TextView text = (TextView)layout.findViewById(id);
			if (text != null) {
				text.setOnClickListener(listener);
			}
		}
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			//determine which button are clicked
			int requestCode = 0;
			Intent intent = new Intent(getActivity(), ChooseKeyActivity.class);
			intent.putExtra("onlyOne", true);
			switch (view.getId()){
				case R.id.chosen_controls_right:
					requestCode = 14;
					intent.putIntegerArrayListExtra("keys", ((RotationControl) parent.button).getControls_right());
					break;
				case R.id.chosen_controls_left:
					requestCode = 10;
					intent.putIntegerArrayListExtra("keys", ((RotationControl) parent.button).getControls_left());
					break;
			}
			// A view matching neither id would start the chooser with request code 0, which
			// onActivityResult ignores.
			startActivityForResult(intent, requestCode);
		}
	};

	private void setSelected() {
		String[] ids = new String[2];
		ids[0] = "right";
		ids[1] = "left";

		Resources res = getResources();
		// Entry i is paired with ids[i], so entry 0 is shown on the right label and entry 1 on the
		// left.
		ArrayList<ArrayList<Integer> > all_controls = ((RotationControl) parent.button).getAllControls();
		for(int i=0;i<ids.length;i++){
			int id = res.getIdentifier("chosen_controls_" + ids[i], "id", parent.getPackageName());
			TextView text = (TextView)layout.findViewById(id);
			if(text == null) {
				continue;
			}
			ArrayList<Integer> controls = all_controls.get(i);

			// An empty list shows the click-to-choose prompt. Otherwise the keys are joined with
			// an accent-coloured ' + ', the same way as the panel settings summaries.
			if (controls.size() == 0) {
				text.setText(R.string.click_to_choose);
			} else {
				String result = "";
				for (int k = 0; k < controls.size(); k++) {
					result += Helper.codeToString(getResources(), controls.get(k));
					if (k != controls.size() - 1) {
						result += "<font color='" + String.format("#%06X", (0xFFFFFF & Helper.getAccentColor(getContext()))) + "'> + </font>";
					}
				}
				text.setText(Html.fromHtml(result));
			}
		}

	}
}
