/*
 * Drives the UserSettings screen after signIn: the account and disk usage display, the
 * stay-logged-in switch as the next MainActivity reads it, the language change, logout, deleting
 * local files and the outward links. Dialog buttons are clicked and the main looper idled so that
 * work their handlers post, such as finishing other screens or starting the next one, has run
 * before anything is checked. Effects on other screens are checked on activities built beforehand,
 * such as an Explorer that must be finishing after a language change or logout.
 */
package com.sellevex.estorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.service.LocaleManager;
import com.sellevex.estorage.util.SessionPrefs;
import com.sellevex.estorage.util.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** The Settings tab's jobs against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInTest {

    /**
     * Idling runs what the button's handler posts to the main looper, so its effects can be
     * asserted right after.
     */
    private static void clickAndIdle(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(UserSettings settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Signs in before building the screen, so it shows the signed-in account.
     */
    private static UserSettings openSettings() throws InterruptedException {
        signIn();
        return Robolectric.buildActivity(UserSettings.class).setup().get();
    }

    @Test
    public void settingsShowTheAccountAndTheDiskUsageOfEachRootFolder() throws Exception {
        UserSettings settings = openSettings();
        assertEquals("demo@mail.example", text(settings, R.id.accountUsername));
        assertEquals("1.0", text(settings, R.id.appVersion));
        assertEquals("English", text(settings, R.id.accountLanguage));
        // A width above zero shows the language label was laid out with room rather than
        // collapsed.
        assertTrue("the language's name has room", settings.findViewById(R.id.accountLanguage).getWidth() > 0);
        ViewGroup disk = (ViewGroup) settings.findViewById(R.id.diskStatusCover);
        // Disk usage arrives in the background, one row per root folder, six in all.
        waitFor(() -> disk.getChildCount() == 6);
        assertEquals(6, disk.getChildCount());
        // Rows are joined as "type: size" lines so a failure prints them all, and contains() keeps
        // the checks independent of row order.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < disk.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) disk.getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.folderType)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.folderSize)).getText()).append('\n');
        }
        assertTrue(rows.toString(), rows.toString().contains("Private: 289 B of 1.0 GB"));
        assertTrue(rows.toString(), rows.toString().contains("Network Share: 0 B of 1.0 GB"));
    }

    @Test
    public void stayLoggedInSwitchDecidesTheNextStart() throws Exception {
        UserSettings settings = openSettings();
        ((Switch) settings.findViewById(R.id.switchLoggedIn)).setChecked(true);
        assertTrue(AccountManager.getInstance().isStayLoggedIn());
        // With the switch on, a fresh MainActivity skips login, starts the Explorer and finishes;
        // with it off, it shows the login form.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Explorer.class.getName(), Shadows.shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());

        ((Switch) settings.findViewById(R.id.switchLoggedIn)).setChecked(false);
        MainActivity form = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(form.findViewById(R.id.loginUsername));
    }

    @Test
    public void languageChangeClosesTheScreensAndReopensSettingsInTheNewLanguage() throws Exception {
        UserSettings settings = openSettings();
        Explorer explorer = Robolectric.buildActivity(Explorer.class).setup().get();
        settings.findViewById(R.id.picklanguageAction).performClick();
        AlertDialog picker = latestAlert();
        // Item 1 of the picker is the language the later "Deutsch" checks expect; choosing it
        // shows a warning that must be confirmed.
        Shadows.shadowOf(picker).clickOnItem(1);
        AlertDialog warning = latestAlert();
        clickAndIdle(warning, AlertDialog.BUTTON_POSITIVE);

        // Confirming finishes other open screens and restarts UserSettings in the new language.
        assertTrue(explorer.isFinishing());
        Intent reopened = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(UserSettings.class.getName(), reopened.getComponent().getClassName());
        UserSettings german = Robolectric.buildActivity(UserSettings.class, reopened).setup().get();
        assertEquals("Deutsch", text(german, R.id.accountLanguage));
        assertEquals("Abmelden", text(german, R.id.logoutAction));
        assertTrue(SessionPrefs.isLanguageChanged(german));

        // The next start: resources come up in English until LocaleManager.init applies the choice.
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Resets the app's resources to English as a new start would; init must apply the stored
        // language again.
        Configuration english = new Configuration(resources.getConfiguration());
        english.setLocale(Locale.ENGLISH);
        resources.updateConfiguration(english, resources.getDisplayMetrics());
        assertEquals("Log out", resources.getString(R.string.logout));
        LocaleManager.getInstance().init(RuntimeEnvironment.getApplication());
        assertEquals("Abmelden", resources.getString(R.string.logout));

        german.findViewById(R.id.btnStorage).performClick();
        Intent storage = Shadows.shadowOf(german).getNextStartedActivity();
        // The Storage button starts a clean task and clears the language-changed flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, storage.getFlags());
        assertTrue(!SessionPrefs.isLanguageChanged(german));
    }

    @Test
    public void logoutClearsTheAccountAndShowsTheLoginForm() throws Exception {
        UserSettings settings = openSettings();
        Explorer other = Robolectric.buildActivity(Explorer.class).setup().get();
        settings.findViewById(R.id.logoutAction).performClick();
        clickAndIdle(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        // Logout clears the auth data and finishes other open screens.
        assertNull(AccountManager.getInstance().getAuthData());
        assertTrue(other.isFinishing());

        Intent forward = Shadows.shadowOf(settings).getNextStartedActivity();
        // The started intent carries the "forward" extra, and an Explorer built from it hands over
        // to MainActivity instead of listing.
        assertTrue(forward.hasExtra("forward"));
        Explorer handOver = Robolectric.buildActivity(Explorer.class, forward).setup().get();
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(handOver).getNextStartedActivity().getComponent().getClassName());
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(later.findViewById(R.id.loginUsername));
    }

    @Test
    public void deleteLocalFilesEmptiesTheLocalFolder() throws Exception {
        UserSettings settings = openSettings();
        StorageDirs.ensureStorageDirs();
        File local = StorageDirs.getLocalFile("old.txt");
        Files.write(local.toPath(), new byte[]{1});
        settings.findViewById(R.id.deleteLocalFilesAction).performClick();
        // The file is kept until the confirmation is accepted.
        assertTrue(local.exists());
        clickAndIdle(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(!local.exists());
    }

    @Test
    public void linksOpenTheFaqMailAndUpgradePages() throws Exception {
        UserSettings settings = openSettings();
        // The FAQ screen loads the first entry of faqLinks.
        FAQWebview faq = Robolectric.buildActivity(FAQWebview.class).setup().get();
        assertEquals(settings.getResources().getStringArray(R.array.faqLinks)[0],
                Shadows.shadowOf((WebView) faq.findViewById(R.id.webViewFAQ)).getLastLoadedUrl());

        settings.findViewById(R.id.supportAction).performClick();
        Intent chooser = Shadows.shadowOf(settings).getNextStartedActivity();
        // Support opens a chooser wrapping a SENDTO intent with a mailto Uri.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        settings.findViewById(R.id.upgradeAccountAction).performClick();
        Uri upgrade = Shadows.shadowOf(settings).getNextStartedActivity().getData();
        // The upgrade page's address carries the current session value.
        assertTrue(upgrade.toString(), upgrade.toString().contains(AccountManager.getInstance().getAuthData().session));
    }
}
