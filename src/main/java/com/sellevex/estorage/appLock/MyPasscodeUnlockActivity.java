package com.sellevex.estorage.appLock;

import android.content.Intent;

public class MyPasscodeUnlockActivity extends MyAbstractPasscodeKeyboardActivity {


    @Override
    protected void onStart() {
        super.onStart();
        if(!a.a.a.c_2.a().b(this)) {
            a.a.a.c_2.a().a(this);
        }
    }

    @Override
    public void onBackPressed() {
        PasscodeManager.getInstance().getPasscodeLock().d();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
        finish();
    }

    @Override
    protected void c() {
        String value = a_5.getText().toString();
        if (PasscodeManager.getInstance().getPasscodeLock().a(value)) {
            // The starting intent is returned with the result code.
            setResult(PasscodeLock.RESULT_UNLOCKED, getIntent());
            finish();
        }
        else {
            // Each wrong entry counts toward the lockout in the parent class.
            a();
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
        a.a.a.c_2.a().c(this);
    }
}
