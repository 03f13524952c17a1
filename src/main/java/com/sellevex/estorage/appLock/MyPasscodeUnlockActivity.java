/*
 * Unlock screen: a correct PIN, or a PasscodeUnlockedEvent posted on the default EventBus,
 * finishes it with RESULT_UNLOCKED and the launching intent, and a wrong PIN counts toward
 * lockout.
 */
package com.sellevex.estorage.appLock;

import android.content.Intent;

import de.greenrobot.event.EventBus;

public class MyPasscodeUnlockActivity extends MyAbstractPasscodeKeyboardActivity {


    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, and EventBus rejects a second
        // registration of the same subscriber.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back re-locks and goes to the home screen instead of revealing the app behind the lock.
        PasscodeManager.getInstance().getPasscodeLock().forcePasswordLock();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPinLockInserted() {
        String value = pinCodeField.getText().toString();
        if (PasscodeManager.getInstance().getPasscodeLock().verifyPassword(value)) {
            setResult(PasscodeLock.RESULT_UNLOCKED, getIntent());
            finish();
        }
        else {
            authenticationFailed();
        }
    }

    //Finishes as unlocked when an unlock event is delivered
    public void onEvent(PasscodeUnlockedEvent event) {
        setResult(PasscodeLock.RESULT_UNLOCKED, getIntent());
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
