/*
 * Shows PasscodeSettingsFragment full screen, with the "should-inflate" argument set to true.
 */
package com.sellevex.estorage.appLock;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the passcode settings. The settings are built anew each time the screen comes back, so
 * they show what the passcode screens changed.
 */
public class WpPassCodeActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        // Replacing the fragment in android.R.id.content leaves only one fragment, however often
        // the screen resumes.
        PasscodeSettingsFragment fragment = new PasscodeSettingsFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("should-inflate", true);
        fragment.setArguments(arguments);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
