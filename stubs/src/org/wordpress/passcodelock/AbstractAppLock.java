/*
 * Stand-in for the passcode lock library's lock (not served by any registry): what a lock offers
 * to the app. The app's own lock (WpPasscodeLock) does the work.
 */
package org.wordpress.passcodelock;

public abstract class AbstractAppLock {
    public abstract void enable();

    public abstract boolean verifyPassword(String password);

    /** A null password removes it. */
    public abstract void setPassword(String password);

    public abstract boolean isPasswordLocked();

    /** The next screen brought to the front asks for the passcode again. */
    public abstract void forcePasswordLock();
}
