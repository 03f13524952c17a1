package com.sellevex.estorage.appLock;

import org.wordpress.passcodelock.AbstractAppLock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The basic abstraction class for managing the passcode lock.
 */
abstract public class PasscodeLock extends AbstractAppLock {

    public static int REQUEST_CODE_CONFIRM = 999;

    /**
     * The result code set when the passcode was unlocked.
     */
    public static int RESULT_UNLOCKED = 555;

    /**
     * The list of activities exempt from the passcode lock.
     */
    protected List<String> exemptActivities = new ArrayList<String>();


    /**
     * Additional activities exempt from the passcode lock.
     * @param activities activities to exempt
     */
    public void addExemptActivities(String[] activities) {
        // This appends to the list. Duplicates are kept, and a null array throws
        // NullPointerException.
        exemptActivities.addAll(Arrays.asList(activities));
    }

    /**
     * Subclasses decide what happens after a failed unlock.
     */
    abstract public void onPasscodeFailed();
}
