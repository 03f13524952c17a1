/*
 * Empty event; MyPasscodeUnlockActivity finishes as unlocked on receiving one.
 */
package com.sellevex.estorage.appLock;

public class PasscodeUnlockedEvent {
}
