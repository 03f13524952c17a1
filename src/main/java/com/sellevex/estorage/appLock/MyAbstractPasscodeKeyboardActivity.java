/*
 * Base class for the passcode keypad screens that counts failed unlock attempts and enforces a
 * lockout. Each failure below five shows a toast with the running count and clears the PIN field
 * for the next try. The fifth failure logs the user out through AuthService and shows a dialog
 * whose only way out is its button, which restarts MainActivity. Subclasses call
 * authenticationFailed for wrong entries and showPasscodeMismatch when two new entries differ.
 */
package com.sellevex.estorage.appLock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.MainActivity;
import com.sellevex.estorage.service.AuthService;

import org.wordpress.passcodelock.AbstractPasscodeKeyboardActivity;

public abstract class MyAbstractPasscodeKeyboardActivity extends AbstractPasscodeKeyboardActivity {
    private final int maxAttempts = 5; //Max Attempt for unlocking
    /**
     * Kept per activity instance and never reset, so a new instance starts again at zero.
     */
    private int failedAttempts = 0; //Number of failed attempts for unlocking

    @Override
    protected void authenticationFailed() {
        failedAttempts++;

        if(failedAttempts>=maxAttempts) {
            showLockoutDialog();
        } else {
            Toast toast = Toast.makeText(this, failedAttempts + " " + getString(R.string.fail_pass_attempt), Toast.LENGTH_SHORT);
            pinCodeField.setText(null);
            toast.show();
        }
    }

    private void showLockoutDialog() {

        AuthService.getInstance().logout();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
            .setMessage(R.string.exceeded_attempts)
            .setCancelable(false)
            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    Intent i = new Intent(MyAbstractPasscodeKeyboardActivity.this, MainActivity.class);
                    // Clearing the task leaves MainActivity as the only screen, so back cannot
                    // return to a lock screen.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                    MyAbstractPasscodeKeyboardActivity.this.finish();
                }
            });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    protected void showPasscodeMismatch() {
        Toast.makeText(this, R.string.passcode_doesnmatch, Toast.LENGTH_SHORT).show();
    }
}
