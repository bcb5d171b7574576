/*
 * Preference screen with a single full-screen switch for the panel being edited in
 * PanelSettingActivity. It loads its layout from XML in onActivityCreated and reads the panel name
 * and settings object from the activity. On each toggle it updates the activity's preview picture,
 * the shared settings object and the stored database entry, in that order.
 */
package com.teldeza.Fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.teldeza.Activities.PanelSettingActivity;
import com.teldeza.DBManager;
import com.teldeza.Helper;
import com.teldeza.R;

public class FullSettingFragment extends PreferenceFragment{
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addPreferencesFromResource(R.xml.rotate_option);

        final String panelName = ((PanelSettingActivity)getActivity()).panelName;
        final Helper.PanelSettings panelSettings = ((PanelSettingActivity)getActivity()).panel_settings;

        // Logged before the settings object is read, so a crash report shows the panel and whether
        // its settings were present.
        Crashlytics.log("fullSettingFragment: panel: " + panelName +
                " panel settings is null?" + (panelSettings==null));

        SwitchPreference sp = (SwitchPreference)findPreference("full_screen");

        sp.setChecked(panelSettings.fullscreen_mode_special);

        sp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean val = (boolean)newValue;
                ((PanelSettingActivity)getActivity()).changePicture(val);

                // Mutates the same object the activity holds and then saves it under panelName.
                // Returning true lets the switch keep its new state.
                panelSettings.fullscreen_mode_special = val;
                DBManager.getActiveInstance().setPanelSettings(panelName, panelSettings);
                return true;
            }
        });
    }
}
