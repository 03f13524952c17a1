/*
 * Settings screen with two passcode preferences: a toggle that launches
 * MyPasscodeManagePasswordActivity to add or remove the passcode, and an item that launches it to
 * change the passcode. The preference titles and enabled state follow whether a passcode is set.
 * They are recomputed when the fragment is created and whenever a launched activity returns.
 */
package com.sellevex.estorage.appLock;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.afteroffice.estorage.R;

/*********
*
*
*   Fragment for displaying the Passcode settings
*
*
**********/
public class PasscodeSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {


    private Preference togglePreference;
    private Preference changePasscodePreference;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Preferences are inflated only when arguments exist and "should-inflate" is not
            // false; otherwise both fields stay null and refreshPreferences does nothing.
            if (arguments.getBoolean("should-inflate", true)) {
                addPreferencesFromResource(R.xml.passcode_preferences);
                togglePreference = findPreference(getString(R.string.pref_key_passcode_toggle));
                changePasscodePreference = findPreference(getString(R.string.pref_key_change_passcode));
            }
        }
        refreshPreferences();
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A preference without a key maps to the empty string, which matches neither key, so the
        // click is not handled.
        String key = (preference.getKey() != null) ? preference.getKey() : "";

        if (key.equals(getString(R.string.pref_key_passcode_toggle))) {
            return togglePasscode();
        } else if (key.equals(getString(R.string.pref_key_change_passcode))) {
            return changePasscode();
        } else {
            return false;
        }
    }

    private boolean togglePasscode() {
        // 1 removes an existing passcode, 0 adds a new one
        int type;
        // A set passcode leads to type 1 (remove) and no passcode to type 0 (add); the type also
        // serves as the request code.
        if (PasscodeManager.getInstance().getPasscodeLock().isPasswordLocked()) {
            type = 1;
        } else {
            type = 0;
        }

        Intent intent = new Intent(getActivity(), MyPasscodeManagePasswordActivity.class);
        intent.putExtra("type", type);

        startActivityForResult(intent, type);

        return true;
    }

    private boolean changePasscode() {
        Intent intent = new Intent(getActivity(), MyPasscodeManagePasswordActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("message", getString(R.string.passcode_enter_old_passcode));

        startActivityForResult(intent, 2);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes regardless of request or result code, so a cancelled change also re-reads the
        // lock state.
        refreshPreferences();
    }

    private void refreshPreferences() {
        if (togglePreference == null || changePasscodePreference == null) {
            return;
        }

        togglePreference.setOnPreferenceClickListener(this);
        changePasscodePreference.setOnPreferenceClickListener(this);

        // Changing is enabled only while a passcode is set, and the toggle title offers the
        // opposite of the current state.
        if (PasscodeManager.getInstance().getPasscodeLock().isPasswordLocked()) {
            togglePreference.setTitle(R.string.passcode_turn_off);
            changePasscodePreference.setEnabled(true);
        } else {
            togglePreference.setTitle(R.string.passcode_turn_on);
            changePasscodePreference.setEnabled(false);
        }
    }
}
