/*
 * Signs in through MainActivity's form against StandInTest's StorageServer, then follows the
 * started Explorer to check the root listing and the session AccountManager keeps. Restarting the
 * server on the same data folder makes the saved session fail, and one test also edits
 * accounts.properties to change the password. submit fills the form and waits until an activity is
 * started or a non-progress alert shows, so each test can then read the outcome directly.
 */
package com.sellevex.estorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.service.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import storageserver.StorageServer;

/** Signing in from the login form against the storage server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTest {

    private MainActivity submit(String user, String password) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.loginUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        // ProgressDialog is itself an AlertDialog, so it is excluded; otherwise the wait would end
        // while the request is still running.
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return activity;
    }

    private static String alertText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void rightDetailsOpenTheStorageWithTheRootFolders() throws Exception {
        MainActivity activity = submit("demo", "demo123");
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Explorer.class.getName(), next.getComponent().getClassName());
        assertNotNull(AccountManager.getInstance().getAuthData().session);
        assertEquals("estorage", AccountManager.getInstance().getAuthData().service);

        Explorer explorer = Robolectric.buildActivity(Explorer.class, next).setup().get();
        ListView list = explorer.getListView();
        // Waits for six root rows, among which the three named folders must appear.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.rowtext)).getText().toString());
        }
        assertTrue(names.toString(), names.contains("Company HomePage") && names.contains("Public Share") && names.contains("Private"));
    }

    @Test
    public void expiredSessionLogsInAgainWithTheSavedDetails() throws Exception {
        submit("demo", "demo123");
        String oldSession = AccountManager.getInstance().getAuthData().session;
        server.stop();
        // After the restart Explorer has to sign in again with the saved details; the new session
        // and the cleared expired flag below show that it did.
        server = new StorageServer(80, server.getRoot().getParentFile()).start();

        Explorer explorer = Robolectric.buildActivity(Explorer.class).setup().get();
        ListView list = explorer.getListView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        assertEquals(6, list.getAdapter().getCount());
        assertTrue(!oldSession.equals(AccountManager.getInstance().getAuthData().session));
        assertTrue(!AccountManager.getInstance().isExpired());
    }

    @Test
    public void changedPasswordSendsTheUserToLoginAndTheNewOneIsKept() throws Exception {
        Shadows.shadowOf(submit("demo", "demo123")).getNextStartedActivity();
        File data = server.getRoot().getParentFile();
        Path accounts = new File(data, "accounts.properties").toPath();
        // The original bytes are written back in finally, so demo123 works again after this test.
        byte[] original = Files.readAllBytes(accounts);
        try {
            server.stop();
            // The server is stopped before the edit and started again after it, so the new
            // password takes effect on start.
            Files.write(accounts, new String(original, StandardCharsets.UTF_8).replace("demo123", "changed").getBytes(StandardCharsets.UTF_8));
            server = new StorageServer(80, data).start();

            Explorer explorer = Robolectric.buildActivity(Explorer.class).setup().get();
            // With the saved password now wrong, Explorer sends the user to MainActivity and
            // finishes itself.
            waitFor(() -> Shadows.shadowOf(explorer).peekNextStartedActivity() != null);
            Intent next = Shadows.shadowOf(explorer).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(explorer.isFinishing());

            // Signing in with the new password saves it. After one more restart, Explorer signs in
            // again on its own and starts no activity.
            Shadows.shadowOf(submit("demo", "changed")).getNextStartedActivity();
            server.stop();
            server = new StorageServer(80, data).start();
            Explorer again = Robolectric.buildActivity(Explorer.class).setup().get();
            waitFor(() -> again.getListView().getAdapter() != null && again.getListView().getAdapter().getCount() == 6);
            assertNull(Shadows.shadowOf(again).getNextStartedActivity());
            assertEquals(6, again.getListView().getAdapter().getCount());
        } finally {
            // Restores the account file and a running server even when an assertion fails.
            server.stop();
            Files.write(accounts, original);
            server = new StorageServer(80, data).start();
        }
    }

    @Test
    public void wrongPasswordShowsTheServersDescription() throws Exception {
        MainActivity activity = submit("demo", "wrong");
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        // The alert shows the server's own error text, not an app string.
        assertEquals("Wrong user name or password.", alertText());
    }

    @Test
    public void emptyPasswordAsksForBothFields() throws Exception {
        MainActivity activity = submit("demo", "");
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.login_fields_required), alertText());
    }
}
