/*
 * App-wide settings screen inside MainActivity. It loads the preferences XML, shows the current
 * user name and scanning timeout as summaries, and forwards the delete, forget, theme and tutorial
 * clicks to MainActivity. A shared-preference listener, registered in onResume and removed in
 * onStop, refreshes those summaries and calls MainActivity.initSettingsEveryTime after any change.
 */
package com.teldeza.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.teldeza.Activities.MainActivity;
import com.teldeza.EventAnalytics;
import com.teldeza.R;

public class SettingFragment extends PreferenceFragment {

	public SettingFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Summaries are set once here; later edits are picked up by changeListener.
		setSummary();

		/*delete panel*/
		findPreference("delete_panels").setOnPreferenceClickListener(deleteClickListener);

		findPreference("forget_password").setOnPreferenceClickListener(forgetClickListener);

		findPreference("theme").setOnPreferenceClickListener(themeClickListener);

		findPreference("show_tutorial").setOnPreferenceClickListener(tutorialClickListener);

	}


	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(changeListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);
	}

	private void setSummary() {
		EditTextPreference userEditPref = (EditTextPreference) findPreference("user_name");
		userEditPref.setSummary(userEditPref.getText());

		ListPreference scanningTimeout = (ListPreference) findPreference("scanning_timeout");
		// getEntry gives the label shown to the user for the stored value, not the stored value
		// itself.
		scanningTimeout.setSummary(scanningTimeout.getEntry());
	}

	SharedPreferences.OnSharedPreferenceChangeListener changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only these two keys have summaries to refresh; every other key goes straight to the
			// settings reload below.
			switch (key) {
				case "user_name":
					EditTextPreference userEditPref = (EditTextPreference) findPreference(key);
					userEditPref.setSummary(userEditPref.getText());
					break;
				case "scanning_timeout":
					ListPreference scanningTimeout = (ListPreference) findPreference(key);
					scanningTimeout.setSummary(scanningTimeout.getEntry());
					break;


			}
			((MainActivity) getActivity()).initSettingsEveryTime();


		}
	};

	Preference.OnPreferenceClickListener deleteClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {

			((MainActivity)getActivity()).showDeleteConfirmPopup();
			// Delete returns false and the other listeners return true, so only this click leaves
			// the default preference handling to run.
			return false;
		}
	};
	/*forget password click listener*/
	Preference.OnPreferenceClickListener forgetClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			((MainActivity)getActivity()).showForgetConfirmPopup();
			return true;
		}
	};
	Preference.OnPreferenceClickListener themeClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			((MainActivity)getActivity()).showColorPicker();
			return true;
		}
	};
	Preference.OnPreferenceClickListener tutorialClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			EventAnalytics.helpView("tutorial");

			((MainActivity)getActivity()).switchToTutorial();
			return true;
		}
	};
}
