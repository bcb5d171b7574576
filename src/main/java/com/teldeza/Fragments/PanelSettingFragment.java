/*
 * Preference screen for one panel, hosted by PanelSettingActivity, whose panelName and
 * panel_settings object it reads and edits. onActivityCreated loads the XML, fills the summaries
 * and switch state from those settings, and attaches one listener per preference. Each listener
 * either hands the work to the activity (rename, colour), starts another activity under a request
 * code (6 tutorial, 999 full-screen, 16 volume up, 15 volume down), or changes panel_settings and
 * saves it through DBManager.setPanelSettings. onActivityResult puts the chosen keys back into the
 * same settings object, saves it and refreshes the summary.
 */
package com.teldeza.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.text.Html;

import com.crashlytics.android.Crashlytics;
import com.teldeza.Activities.ChooseKeyActivity;
import com.teldeza.Activities.OneScreenTutorialActivity;
import com.teldeza.Activities.PanelSettingActivity;
import com.teldeza.DBManager;
import com.teldeza.EventAnalytics;
import com.teldeza.Helper;
import com.teldeza.TeldeZaApp;
import com.teldeza.Listeners.ChangeNameListener;
import com.teldeza.R;

import java.util.ArrayList;

public class PanelSettingFragment extends PreferenceFragment {

	PanelSettingActivity parent;
	Helper.PanelSettings panel_settings;

	public PanelSettingFragment() {
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before the findPreference calls below, which return null for keys not yet
		// loaded.
		addPreferencesFromResource(R.xml.panel_preferences);

		parent = (PanelSettingActivity) getActivity();
		// The field refers to the activity's own object, so changes made here and by the activity
		// act on one instance.
		panel_settings = parent.panel_settings;
		Crashlytics.log("starting panel setting fragment");
		if (parent == null) {
			Crashlytics.log("parent is null");
		} else {
			Crashlytics.log("panel: " + parent.panelName + " settings: " + panel_settings);
		}

		findPreference("show_panel_tutorial").setOnPreferenceClickListener(tutorialClickListener);
		findPreference("open").setOnPreferenceClickListener(openClickListener);
		Preference namePref = findPreference("panel_name");
		namePref.setOnPreferenceClickListener(nameClickListener);
		if (parent.panelName != null) {
			namePref.setSummary(parent.panelName);
		}

		findPreference("background").setOnPreferenceClickListener(colorClickListener);

		// One list serves both summaries. It is cleared between them so the volume-down summary
		// does not include the volume-up keys. With null settings both summaries show the
		// empty-list text.
		ArrayList<Integer> volume_keys = new ArrayList<>();
		Preference vol_up = findPreference("volume_up");
		vol_up.setOnPreferenceClickListener(volumeUpListener);
		if (panel_settings != null) {
			volume_keys.addAll(panel_settings.vol_up_keycodes);
		}
		vol_up.setSummary(Html.fromHtml(keysToString(volume_keys)));

		Preference vol_down = findPreference("volume_down");
		vol_down.setOnPreferenceClickListener(volumeDownListener);
		volume_keys.clear();
		if (panel_settings != null) {
			volume_keys.addAll(panel_settings.vol_down_keycodes);
		}

		vol_down.setSummary(Html.fromHtml(keysToString(volume_keys)));

		SwitchPreference switchPreference = (SwitchPreference) findPreference("keep_screen_on");
		switchPreference.setChecked(panel_settings != null && panel_settings.keepScreenOn);
		switchPreference.setOnPreferenceChangeListener(keepScreenOnListener);

	}

	/**
	 * Opens the one-screen tutorial for the first_panel key under request code 6, which
	 * onActivityResult has no case for.
	 */
	Preference.OnPreferenceClickListener tutorialClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			EventAnalytics.helpView("panel tutorial");

			Intent intent = OneScreenTutorialActivity.createIntent(getActivity(), "first_panel", R.drawable.edit_panel, true);
			startActivityForResult(intent, 6);
			// Returning false leaves the click unhandled, so the preference's default click
			// handling still runs; the other click listeners here do the same.
			return false;
		}
	};

	Preference.OnPreferenceClickListener openClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Opens another instance of the settings activity with in_rotate_screen set, under
			// request code 999; it saves the full-screen choice itself.
			Intent intent = new Intent(getActivity(), PanelSettingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("panelName", parent.panelName);
			bundle.putBoolean("in_rotate_screen", true);
			intent.putExtras(bundle);

			startActivityForResult(intent, 999);
			return false;
		}
	};
	/**
	 * The activity owns the rename dialog; this callback only updates the summary shown here.
	 */
	Preference.OnPreferenceClickListener nameClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			ChangeNameListener changeNameListener = new ChangeNameListener() {
				@Override
				public void changeName(String name) {
					findPreference("panel_name").setSummary(name);
				}
			};
			parent.chooseName(changeNameListener);
			return false;
		}
	};
	Preference.OnPreferenceClickListener colorClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {

			parent.showColorPicker();
			return false;
		}
	};
	Preference.OnPreferenceClickListener volumeUpListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(getActivity(), ChooseKeyActivity.class);
			// The current list goes out as the keys extra. The result comes back under the same
			// extra name, and request code 16 marks it as volume up.
			intent.putIntegerArrayListExtra("keys", panel_settings.vol_up_keycodes);

			startActivityForResult(intent, 16);
			return false;
		}
	};
	Preference.OnPreferenceClickListener volumeDownListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(getActivity(), ChooseKeyActivity.class);
			intent.putIntegerArrayListExtra("keys", panel_settings.vol_down_keycodes);

			startActivityForResult(intent, 15);
			return false;
		}
	};
	Preference.OnPreferenceChangeListener keepScreenOnListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			// Saved at once instead of on leaving; returning true lets the switch keep the new
			// value.
			panel_settings.keepScreenOn = (Boolean) newValue;
			DBManager.getActiveInstance().setPanelSettings(parent.panelName, panel_settings);

			return true;
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The full-screen screen saved its own copy, so the choice is taken over before any later
		// save of this copy.
		if (requestCode == 999)
			panel_settings.fullscreen_mode_special = DBManager.getActiveInstance().getLayoutSettings(parent.panelName).fullscreen_mode_special;
		// Results that were cancelled leave the settings unchanged.
		if (resultCode == Activity.RESULT_OK) {

			ArrayList<Integer> keys = null;
			switch (requestCode) {
				// Volume up: the key list is replaced in place inside the shared settings object,
				// saved, and the summary is redrawn from the returned list.
				case 16:
					keys = data.getIntegerArrayListExtra("keys");
					panel_settings.vol_up_keycodes.clear();
					panel_settings.vol_up_keycodes.addAll(keys);
					DBManager.getActiveInstance().setPanelSettings(parent.panelName, panel_settings);
					findPreference("volume_up").setSummary(Html.fromHtml(keysToString(keys)));
					break;
				// Volume down follows the same steps with the down list.
				case 15:
					keys = data.getIntegerArrayListExtra("keys");
					panel_settings.vol_down_keycodes.clear();
					panel_settings.vol_down_keycodes.addAll(keys);
					DBManager.getActiveInstance().setPanelSettings(parent.panelName, panel_settings);
					findPreference("volume_down").setSummary(Html.fromHtml(keysToString(keys)));
					break;
			}
		}
	}

	/**
	 * Joins the text from Helper.codeToString for each key with a ' + ' in the accent colour; two
	 * keys give name1, a coloured plus, then name2. The mask keeps only the RGB bits and %06X pads
	 * to six digits, so 0xFF3F51B5 becomes #3F51B5. A null or empty list shows volume_down_summary
	 * for both volume keys.
	 */
	private String keysToString(ArrayList<Integer> keys) {
		String result = "";
		if(keys == null || keys.size()==0)
			return getString(R.string.volume_down_summary);

		for (int i = 0; i < keys.size(); i++) {
			result += Helper.codeToString(getResources(), keys.get(i));
			if (i != keys.size() - 1) {
				result = result + "<font color='" + String.format("#%06X", (0xFFFFFF & Helper.getAccentColor(TeldeZaApp.getAppContext()))) + "'> + </font>";
			}
		}
		return result;
	}
}
