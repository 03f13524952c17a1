/*
 * Lazily created, unsynchronized singleton that holds the app's passcode lock.
 */
package com.sellevex.estorage.appLock;

import android.app.Application;
import android.os.Build;

public class PasscodeManager {

    private PasscodeLock passcodeLock;

    private static PasscodeManager instance;

    public static PasscodeManager getInstance() {
        if(instance == null) {
            instance = new PasscodeManager();
        }
        return instance;
    }

    /**
     * Must run before getPasscodeLock is used; below API 14 no lock is created and getPasscodeLock
     * returns null.
     */
    public void init(Application app) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            passcodeLock = new WpPasscodeLock(app);
            passcodeLock.enable();
        }
    }

    public PasscodeLock getPasscodeLock() {
        return this.passcodeLock;
    }
}
