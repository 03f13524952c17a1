/*
 * Tests PasscodeManager's lock through its screens. UserSettings' switch opens WpPassCodeActivity.
 * Its preferences start MyPasscodeManagePasswordActivity to set, change or remove the passcode. A
 * screen that comes back from the background starts MyPasscodeUnlockActivity. signIn saves a
 * session and grants storage permission before every test. Entering a PIN means setting the pin
 * field's text, and each setText counts as one complete entry.
 */
package com.sellevex.estorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.appLock.MyPasscodeManagePasswordActivity;
import com.sellevex.estorage.appLock.MyPasscodeUnlockActivity;
import com.sellevex.estorage.appLock.PasscodeLock;
import com.sellevex.estorage.appLock.PasscodeManager;
import com.sellevex.estorage.appLock.PasscodeSettingsFragment;
import com.sellevex.estorage.appLock.WpPassCodeActivity;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.service.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Setting, changing and removing the passcode, and the lock it puts on the app. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    @Before
    public void signIn() {
        AuthData auth = new AuthData();
        auth.email = "demo@mail.example";
        auth.server = "127.0.0.1";
        auth.session = "s1";
        AccountManager.getInstance().saveAuthData(auth);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static PasscodeLock lock() {
        return PasscodeManager.getInstance().getPasscodeLock();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void enter(Activity keyboard, String pin) {
        ((EditText) keyboard.findViewById(R.id.passcodelock_pin)).setText(pin);
    }

    private static Preference preference(WpPassCodeActivity settings, int key) {
        // The settings fragment sits in the content frame, and preferences are found by the string
        // behind a key resource.
        PasscodeSettingsFragment fragment = (PasscodeSettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(settings.getString(key));
    }

    /** Clicks a passcode setting and opens the screen it starts. */
    private static MyPasscodeManagePasswordActivity click(WpPassCodeActivity settings, int key) {
        Preference preference = preference(settings, key);
        // Calls the listener directly, which starts the manage screen for a result; that screen is
        // then built from the started intent.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        return open(MyPasscodeManagePasswordActivity.class, started.intent);
    }

    @Test
    public void passcodeIsSetChangedAndRemovedFromItsSettings() {
        UserSettings userSettings = Robolectric.buildActivity(UserSettings.class).setup().get();
        ((Switch) userSettings.findViewById(R.id.passlockSwitch)).setChecked(true);
        Intent passcodeSettings = Shadows.shadowOf(userSettings).getNextStartedActivity();
        assertEquals(WpPassCodeActivity.class.getName(), passcodeSettings.getComponent().getClassName());
        WpPassCodeActivity settings = open(WpPassCodeActivity.class, passcodeSettings);
        assertEquals("Turn passcode on", preference(settings, R.string.pref_key_passcode_toggle).getTitle().toString());
        assertTrue(!preference(settings, R.string.pref_key_change_passcode).isEnabled());

        MyPasscodeManagePasswordActivity add = click(settings, R.string.pref_key_passcode_toggle);
        // Setting a passcode takes two matching entries: after the first, the prompt asks to
        // re-enter it. A mismatch shows a toast and sets no password.
        enter(add, "1234");
        assertEquals(add.getString(R.string.passcode_re_enter_passcode), ((TextView) add.findViewById(R.id.passcodelock_prompt)).getText().toString());
        enter(add, "9999");
        assertEquals(add.getString(R.string.passcode_doesnmatch), ShadowToast.getTextOfLatestToast());
        assertTrue(!lock().isPasswordLocked());
        // After the mismatch the screen starts over, so 1234 has to be entered twice more.
        enter(add, "1234");
        enter(add, "1234");
        assertTrue(add.isFinishing());
        assertTrue(lock().isPasswordLocked());
        // Robolectric does not return activity results by itself, so the manage screen's result is
        // handed to settings here. The toggle title and the change option update from it.
        Shadows.shadowOf(settings).receiveResult(add.getIntent(), Shadows.shadowOf(add).getResultCode(), null);
        assertEquals("Turn passcode off", preference(settings, R.string.pref_key_passcode_toggle).getTitle().toString());
        assertTrue(preference(settings, R.string.pref_key_change_passcode).isEnabled());

        // A new settings screen reads the saved lock state, independent of the result handed over
        // above.
        WpPassCodeActivity again = open(WpPassCodeActivity.class, passcodeSettings);
        assertEquals("Turn passcode off", preference(again, R.string.pref_key_passcode_toggle).getTitle().toString());
        assertTrue(preference(again, R.string.pref_key_change_passcode).isEnabled());

        MyPasscodeManagePasswordActivity change = click(again, R.string.pref_key_change_passcode);
        // Changing asks for the old passcode first, then the new one twice.
        enter(change, "1234");
        enter(change, "5678");
        enter(change, "5678");
        assertTrue(change.isFinishing());
        assertTrue(lock().verifyPassword("5678"));

        MyPasscodeManagePasswordActivity off = click(again, R.string.pref_key_passcode_toggle);
        // Turning the lock off needs the current passcode. A wrong one counts as failed attempt 1
        // and keeps the lock.
        enter(off, "0000");
        assertEquals("1 " + off.getString(R.string.fail_pass_attempt), ShadowToast.getTextOfLatestToast());
        assertTrue(lock().isPasswordLocked());
        enter(off, "5678");
        assertTrue(!lock().isPasswordLocked());
    }

    /** Puts a screen in the background for longer than the lock's timeout and back to the front. */
    private static MyPasscodeUnlockActivity comeBack(ActivityController<? extends Activity> screen) {
        // Stops the screen, advances the main looper by 3 s and resumes it. The unlock screen is
        // built from the matching started intent, or null is returned if none was started.
        screen.pause().stop();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.restart().start().resume();
        Intent next = StandInTest.started(Shadows.shadowOf(screen.get()), MyPasscodeUnlockActivity.class);
        return next == null ? null : open(MyPasscodeUnlockActivity.class, next);
    }

    @Test
    public void lockAsksForThePasscodeWhenAScreenComesBack() {
        lock().setPassword("1234");
        ActivityController<Explorer> explorer = Robolectric.buildActivity(Explorer.class).setup();
        MyPasscodeUnlockActivity unlock = comeBack(explorer);
        enter(unlock, "1111");
        assertEquals("1 " + unlock.getString(R.string.fail_pass_attempt), ShadowToast.getTextOfLatestToast());
        enter(unlock, "1234");
        assertTrue(unlock.isFinishing());
        assertEquals(PasscodeLock.RESULT_UNLOCKED, Shadows.shadowOf(unlock).getResultCode());

        assertNull("settings are exempt", comeBack(Robolectric.buildActivity(UserSettings.class).setup()));

        MyPasscodeUnlockActivity leaving = comeBack(explorer);
        // Backing out of the unlock screen goes to the home screen instead of into the app.
        leaving.onBackPressed();
        assertTrue(Shadows.shadowOf(leaving).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void fifthWrongPasscodeLogsOut() {
        lock().setPassword("1234");
        MyPasscodeUnlockActivity unlock = comeBack(Robolectric.buildActivity(Explorer.class).setup());
        // Five wrong entries clear the saved auth data and show the exceeded_attempts alert. Its
        // negative button leads to MainActivity once the posted work has run.
        for (int i = 0; i < 5; i++) enter(unlock, "0000");
        assertNull(AccountManager.getInstance().getAuthData());
        AlertDialog lockout = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(unlock.getString(R.string.exceeded_attempts), Shadows.shadowOf(lockout).getMessage().toString());
        lockout.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
    }
}
