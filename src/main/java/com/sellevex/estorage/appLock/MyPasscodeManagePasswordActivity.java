/*
 * Keypad screen that sets, removes or changes the app passcode, chosen by the integer "type"
 * extra: 0 adds, 1 removes, 2 changes. Adding takes two entries that must match before the
 * passcode is stored. Removing and changing first verify the current passcode, and a wrong one
 * counts toward the base class lockout. Finishing with RESULT_OK reports success to the launching
 * screen.
 */
package com.sellevex.estorage.appLock;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.afteroffice.estorage.R;

public class MyPasscodeManagePasswordActivity extends MyAbstractPasscodeKeyboardActivity {
    /**
     * Stays -1 when no extras arrive, which sends every entry to the default case, where it is
     * ignored.
     */
    private int mode = -1;
    private String firstEntry = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            mode = extras.getInt("type",-1);
    }

    @Override
    protected void onPinLockInserted() {
        String value =  pinCodeField.getText().toString();
        // Cleared before handling so each mode starts its next entry from an empty field.
        pinCodeField.setText("");
        switch (mode) {
            case 0: // add passcode
                if (firstEntry == null) {
                    // {1st} enter new passcode
                    TextView promptTextView = (TextView) findViewById(R.id.passcodelock_prompt);
                    promptTextView.setText(R.string.passcode_re_enter_passcode);
                    firstEntry = value;
                }else {
                    // {2nd} confirm new passcode
                    if(value.equals(firstEntry)) {
                        //add passcode in preferences
                        PasscodeManager.getInstance().getPasscodeLock().setPassword(value);

                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        // A mismatch restarts the add flow from the first entry rather than
                        // counting as a failed attempt.
                        firstEntry = null;
                        topMessage.setText(R.string.passcodelock_prompt_message);
                        showPasscodeMismatch();
                    }
                }
                break;
            case 1: // remove passcode
                //confirm old passcode
                if(PasscodeManager.getInstance().getPasscodeLock().verifyPassword(value)) {
                    // remove passcode from preferences
                    setResult(Activity.RESULT_OK);
                    PasscodeManager.getInstance().getPasscodeLock().setPassword(null);
                    finish();
                } else {
                    authenticationFailed();
                }
                break;
            case 2:
                //change passcode
                if (PasscodeManager.getInstance().getPasscodeLock().verifyPassword(value)) {
                    topMessage.setText(R.string.passcodelock_prompt_message);
                    // With firstEntry still null, the next two entries run the add flow; e.g. old
                    // 1234 verified, then 5678 entered twice stores 5678.
                    mode = 0;
                }
                else {
                    authenticationFailed();
                }
                break;
            default:
                break;
        }
    }
}
