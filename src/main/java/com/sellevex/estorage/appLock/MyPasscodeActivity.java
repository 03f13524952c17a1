/*
 * Concrete passcode screen that adds nothing to WpPassCodeActivity.
 */
package com.sellevex.estorage.appLock;

public class MyPasscodeActivity extends WpPassCodeActivity {

}
