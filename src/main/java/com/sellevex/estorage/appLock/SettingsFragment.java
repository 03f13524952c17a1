package com.sellevex.estorage.appLock;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.afteroffice.estorage.R;

/*********
 *
 *
 *   Fragment for displaying the app settings
 *
 *
 **********/
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load preferences from xml
        addPreferencesFromResource(R.xml.settings);

        // summary listener; created but not attached to any preference
        new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // Every change is accepted. A null value leaves the summary as it was.
                if (value != null)
                    preference.setSummary(value.toString());

                return true;
            }
        };
    }
}
