/*
 * Stand-in for the passcode lock library's keyboard screen (see AbstractAppLock): a prompt and a
 * four-digit pin field; a full pin is handed to onPinLockInserted.
 */
package org.wordpress.passcodelock;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class AbstractPasscodeKeyboardActivity extends Activity {
    public static final int PIN_LENGTH = 4;

    protected EditText pinCodeField;
    protected TextView topMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        topMessage = new TextView(this);
        topMessage.setId(R.id.passcodelock_prompt);
        String message = getIntent().getStringExtra("message");
        topMessage.setText(message != null ? message : getString(R.string.passcodelock_prompt_message));
        layout.addView(topMessage);

        pinCodeField = new EditText(this);
        pinCodeField.setId(R.id.passcodelock_pin);
        pinCodeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinCodeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
        pinCodeField.setGravity(Gravity.CENTER);
        pinCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == PIN_LENGTH) onPinLockInserted();
            }
        });
        layout.addView(pinCodeField);
        setContentView(layout);
    }

    /** Called once the pin field holds a whole pin. */
    protected abstract void onPinLockInserted();

    /** Called by subclasses when the pin was wrong. */
    protected void authenticationFailed() {
        pinCodeField.setText("");
    }
}
