/*
 * Stores a Base64 SHA-256 hash of the passcode and watches every screen of the app once enable
 * registers it with the Application. Pausing a screen stamps lastActive. Resuming one compares the
 * time since then with LOCK_TIMEOUT_MS and, when it is longer or lastActive is 0, starts
 * MyPasscodeUnlockActivity for a result. A correct passcode, a newly set passcode and
 * forcePasswordLock all move lastActive, the only state besides the stored hash.
 */
package com.sellevex.estorage.appLock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The app's passcode lock: keeps a hash of the passcode in its own preferences and, while one is
 * set, shows MyPasscodeUnlockActivity when a screen that is not exempt comes back to the front
 * after the app has been away longer than the timeout.
 */
public class WpPasscodeLock extends PasscodeLock implements Application.ActivityLifecycleCallbacks {
    /**
     * Example: a screen paused at 10000 ms of elapsed time and one resumed at 11500 ms is 1500 ms
     * apart, so nothing asks; resumed at 12500 ms it is 2500 ms apart, so the unlock screen opens.
     */
    public static final long LOCK_TIMEOUT_MS = 2000;
    private static final String KEY_PASSCODE = "passcode";

    private final Application app;
    private final SharedPreferences prefs;
    /** When the last screen of the app was paused; 0 makes the next screen ask. */
    private long lastActive = 0;

    public WpPasscodeLock(Application app) {
        this.app = app;
        this.prefs = app.getSharedPreferences("passcode_lock", Application.MODE_PRIVATE);
    }

    /**
     * The digest has no random part, so the same passcode always gives the same string;
     * verifyPassword depends on this to compare.
     */
    private static String hash(String passcode) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            // A failure to get the digest becomes an unchecked exception rather than a missing
            // hash.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void enable() {
        // Unregistering first keeps a second enable call from registering the callbacks twice,
        // which would run every check twice.
        app.unregisterActivityLifecycleCallbacks(this);
        app.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public boolean verifyPassword(String password) {
        String stored = prefs.getString(KEY_PASSCODE, null);
        // False when no passcode is stored or the input is null; the input is hashed the same way
        // setPassword hashes it.
        boolean verified = stored != null && password != null && stored.equals(hash(password));
        // The right passcode opens the app again, so the screen it returns to does not ask.
        if (verified) lastActive = SystemClock.elapsedRealtime();
        return verified;
    }

    @Override
    public void setPassword(String password) {
        if (password == null) {
            // Null clears the passcode, so isPasswordLocked turns false and resumes stop asking.
            // commit writes before it returns, so the next check already sees the change.
            prefs.edit().remove(KEY_PASSCODE).commit();
        } else {
            prefs.edit().putString(KEY_PASSCODE, hash(password)).commit();
            // Stamping the time keeps the screen that set the passcode from asking for it at once.
            lastActive = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public boolean isPasswordLocked() {
        return prefs.contains(KEY_PASSCODE);
    }

    @Override
    public void forcePasswordLock() {
        // onActivityResumed reads 0 as "ask now", whatever time has passed.
        lastActive = 0;
    }

    @Override
    public void onPasscodeFailed() {
        forcePasswordLock();
    }

    private boolean isExempt(Activity activity) {
        // The passcode screens must not ask themselves, or showing the unlock screen would start
        // another one.
        return activity instanceof MyAbstractPasscodeKeyboardActivity
                || exemptActivities.contains(activity.getClass().getName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isPasswordLocked() || isExempt(activity)) return;
        // elapsedRealtime counts from boot and includes sleep, so changing the wall clock does not
        // move the timeout.
        if (lastActive == 0 || SystemClock.elapsedRealtime() - lastActive > LOCK_TIMEOUT_MS) {
            Intent intent = new Intent(activity, MyPasscodeUnlockActivity.class);
            activity.startActivityForResult(intent, REQUEST_CODE_CONFIRM);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The passcode screens do not count as use of the app: leaving the lock screen with back
        // keeps the lock.
        if (!(activity instanceof MyAbstractPasscodeKeyboardActivity)) {
            lastActive = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
