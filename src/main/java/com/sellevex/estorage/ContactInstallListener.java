/*
 * Callbacks a host activity implements to receive the contact fragments' install, learn-more and
 * launch taps.
 */
package com.sellevex.estorage;

public interface ContactInstallListener {
    void onInstallApp();
    void onLearnMore();
    void onLaunchApp();
}
