/*
 * Robolectric tests of the contacts screens, run against StandInTest's storage server and the
 * HostContacts provider. ContactAppInfo either offers to install the contacts app or hands off to
 * it. ContactsActivity uploads the selected contacts' vCards to Private. RestoreContactsActivity
 * lists the backups, shows one backup's details and restores one. Background work is awaited with
 * waitFor polling, and every contact read goes through HostContacts.
 */
package com.sellevex.estorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.util.StorageDirs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

/** The contacts jobs: the contacts app tab, backup to and restore from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends StandInTest {

    @Before
    public void setUpContacts() {
        // Setting up the provider creates and starts a fresh HostContacts for each test, and its
        // onCreate empties the deleted list.
        Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
    }

    /** Installs the contacts app on the host, with its launcher screen. */
    private static void installContactsApp() {
        // Gives the contacts app's package an activity that matches MAIN with LAUNCHER, so a
        // launcher query for that package finds it.
        ShadowPackageManager packages = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName launcher = new ComponentName("com.afteroffice.econtact", "com.afteroffice.econtact.main.MainActivity");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void contactsTabOffersInstallOrStartsTheContactsApp() throws Exception {
        // Without the app, the install button starts an ACTION_VIEW intent and the learn-more link
        // starts a Uri that contains econtact.
        ContactAppInfo missing = Robolectric.buildActivity(ContactAppInfo.class).setup().get();
        missing.findViewById(R.id.installContactAppBtn).performClick();
        assertEquals(Intent.ACTION_VIEW, Shadows.shadowOf(missing).getNextStartedActivity().getAction());
        missing.findViewById(R.id.learnMoreEcontact).performClick();
        assertTrue(Shadows.shadowOf(missing).getNextStartedActivity().getData().toString().contains("econtact"));

        installContactsApp();
        signIn();
        // Once the app is installed and the user is signed in, setup alone hands off to the app's
        // ContinueAccountActivity, and the screen finishes itself.
        ContactAppInfo signedIn = Robolectric.buildActivity(ContactAppInfo.class).setup().get();
        assertEquals("com.afteroffice.econtact.main.ContinueAccountActivity",
                Shadows.shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signedIn.isFinishing());

        AccountManager.getInstance().logout();
        // Signed out, the launch button starts the same ContinueAccountActivity.
        ContactAppInfo signedOut = Robolectric.buildActivity(ContactAppInfo.class).setup().get();
        signedOut.findViewById(R.id.launchContactAppBtn).performClick();
        assertEquals("com.afteroffice.econtact.main.ContinueAccountActivity",
                Shadows.shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backupUploadsTheSelectedContactsAsVCards() throws Exception {
        signIn();
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        ListView list = (ListView) contacts.findViewById(R.id.pinnedListView);
        // Letter header rows come before the contacts under them, so the list reads A, Ann, B,
        // Bea, Bob. getSelected indexes only the three contacts: Ann is 0, Bea is 1, Bob is 2.
        assertEquals("A, Ann, B, Bea, Bob", rows(list));

        contacts.findViewById(R.id.btnBackup).performClick();
        assertEquals(contacts.getString(R.string.please_select_one), Shadows.shadowOf(latestAlert()).getMessage().toString());

        // The tags number contacts, not list rows. txtContacts0 is Ann and txtContacts2 is Bob,
        // and clicking a tag checks that contact's radio button.
        list.findViewWithTag("txtContacts0").performClick();
        list.findViewWithTag("txtContacts2").performClick();
        assertTrue(((RadioButton) list.findViewWithTag("rbContacts2")).isChecked());
        // With bob marked deleted, HostContacts throws when his vCard is opened, so this attempt
        // ends with the backup_fail title.
        HostContacts.deleted.add("bob");
        contacts.findViewById(R.id.btnBackup).performClick();
        waitFor(StandInTest::alertShown);
        assertEquals(contacts.getString(R.string.backup_fail), Shadows.shadowOf(latestAlert()).getTitle().toString());
        HostContacts.deleted.clear();
        contacts.findViewById(R.id.btnBackup).performClick();
        // The wait also checks the message, because the earlier failure alert may still be the
        // latest dialog.
        waitFor(() -> alertShown() && contacts.getString(R.string.backup_success).equals(String.valueOf(Shadows.shadowOf(latestAlert()).getMessage())));
        assertEquals(contacts.getString(R.string.backup_success), Shadows.shadowOf(latestAlert()).getMessage().toString());
        // Counts only backups from this upload: the name must end in -backupContacts.vcf, and the
        // fixed-name file that openRestore writes is skipped.
        File[] backups = new File(server.getRoot(), "Private").listFiles((dir, name) -> name.endsWith("-backupContacts.vcf")
                && !name.startsWith("2024-01-02"));
        assertEquals(1, backups.length);
        // The name is digit groups of four, two, two and six before the suffix. The content is
        // Ann's and Bob's vCards joined in list order.
        assertTrue(backups[0].getName(), backups[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d{6}-backupContacts\\.vcf"));
        assertEquals(HostContacts.vCard("ann") + HostContacts.vCard("bob"), new String(Files.readAllBytes(backups[0].toPath())));
        // A successful backup clears both selections.
        assertTrue(!contacts.getSelected()[0] && !contacts.getSelected()[2]);

        // Select all marks all three contacts, and deselect all clears them again; Bea stands in
        // for the check.
        contacts.findViewById(R.id.btnSelectAll).performClick();
        assertTrue(contacts.getSelected()[0] && contacts.getSelected()[1] && contacts.getSelected()[2]);
        contacts.findViewById(R.id.btnDeselectAll).performClick();
        assertTrue(!contacts.getSelected()[1]);
    }

    /**
     * Builds every row view from the adapter and reads its header text if it has one, otherwise
     * its contact name. The texts are joined with commas so a single assertion can check the whole
     * list.
     */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            android.widget.TextView text = row.findViewById(R.id.txtHeader) != null
                    ? (android.widget.TextView) row.findViewById(R.id.txtHeader)
                    : (android.widget.TextView) row.findViewById(R.id.txtContacts);
            out.append(i > 0 ? ", " : "").append(text.getText());
        }
        return out.toString();
    }

    /** Opens the restore screen over one backup on the server, holding that vCard. */
    private static RestoreContactsActivity openRestore(String vCard) throws Exception {
        // Leaves exactly one .vcf on the server, under a fixed name, and deletes any local copy so
        // a restore has to download it again. The screen fills its list in the background, hence
        // the wait for an adapter.
        signIn();
        for (File old : new File(server.getRoot(), "Private").listFiles((dir, name) -> name.endsWith(".vcf"))) old.delete();
        Files.write(new File(server.getRoot(), "Private/2024-01-02-030405-backupContacts.vcf").toPath(), vCard.getBytes("UTF-8"));
        StorageDirs.getLocalFile("2024-01-02-030405-backupContacts.vcf").delete();
        RestoreContactsActivity restore = Robolectric.buildActivity(RestoreContactsActivity.class).setup().get();
        waitFor(() -> restore.getListAdapter() != null);
        assertEquals(1, restore.getListView().getAdapter().getCount());
        return restore;
    }

    @Test
    public void infoButtonShowsTheBackupsDetails() throws Exception {
        RestoreContactsActivity restore = openRestore(HostContacts.vCard("ann"));
        ListView list = restore.getListView();
        // The row's info button starts an activity whose Path extra is the server path, and
        // FileInfo is then built from that same intent.
        list.getAdapter().getView(0, null, list).findViewById(R.id.infoButton).performClick();
        waitFor(() -> Shadows.shadowOf(restore).peekNextStartedActivity() != null);
        Intent started = Shadows.shadowOf(restore).getNextStartedActivity();
        assertEquals("/Private/2024-01-02-030405-backupContacts.vcf", started.getStringExtra("Path"));
        FileInfo info = Robolectric.buildActivity(FileInfo.class, started).setup().get();
        // Waits until the owner field is filled. The size is the vCard's character count, which
        // equals its byte count because the text is ASCII, followed by " B".
        waitFor(() -> ((TextView) info.findViewById(R.id.tvOwnerRight)).length() > 0);
        assertEquals("2024-01-02-030405-backupContacts.vcf", ((TextView) info.findViewById(R.id.editName)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.editDate)).getText().toString().startsWith("Created "));
        assertEquals(HostContacts.vCard("ann").length() + " B", ((TextView) info.findViewById(R.id.tvSizesRight)).getText().toString());
        assertEquals("demo", ((TextView) info.findViewById(R.id.tvOwnerRight)).getText().toString());
    }

    @Test
    public void restoreDownloadsTheBackupDeletesTheContactsAndOpensIt() throws Exception {
        // The non-ASCII name makes the byte-for-byte comparison below check that the download
        // keeps the encoding intact.
        RestoreContactsActivity restore = openRestore(HostContacts.vCard("Zoë"));
        ListView list = restore.getListView();
        // Clicking the backup downloads it before asking anything: when the confirmation alert
        // shows, the local copy already equals the server file.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(StandInTest::alertShown);
        assertEquals(restore.getString(R.string.allContactsWillBeDeleted), Shadows.shadowOf(latestAlert()).getMessage().toString());
        assertArrayEquals(Files.readAllBytes(new File(server.getRoot(), "Private/2024-01-02-030405-backupContacts.vcf").toPath()),
                Files.readAllBytes(StorageDirs.getLocalFile("2024-01-02-030405-backupContacts.vcf").toPath()));
        // Confirming records three delete calls, one per contact, and then opens the local copy as
        // text/x-vcard.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> Shadows.shadowOf(restore).peekNextStartedActivity() != null);
        assertEquals(3, HostContacts.deleted.size());
        Intent open = Shadows.shadowOf(restore).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/x-vcard", open.getType());
        assertEquals(Uri.fromFile(StorageDirs.getLocalFile("2024-01-02-030405-backupContacts.vcf")), open.getData());
    }
}
