/*
 * Drives the Explorer, OpenFile, FileInfo, CopyFile, RenameFile and DropFile screens through
 * Robolectric against the file tree under server.getRoot(), checking both what the screens show
 * and what ends up on disk. Each test signs in, builds an Explorer whose root listing must reach
 * six entries, and moves around by clicking rows found by item name rather than by fixed index.
 * Server calls finish in the background, so each check after an action is preceded by a waitFor on
 * the same condition. Screens are never started by Robolectric on their own: the test takes the
 * next started Intent and builds the target activity from it.
 */
package com.sellevex.estorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.util.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The storage browser's jobs, on the stand-in's sample folders and folders made here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloadManager.class)
public class RemoteFilesTest extends StandInTest {

    /**
     * Signs in first, then waits until the adapter exists and holds the six root entries, so
     * callers can tap a root folder straight away.
     */
    private Explorer openExplorer() throws InterruptedException {
        signIn();
        Explorer explorer = Robolectric.buildActivity(Explorer.class).setup().get();
        waitFor(() -> explorer.getListAdapter() != null && explorer.getListAdapter().getCount() == 6);
        return explorer;
    }

    /**
     * Builds a fresh row view from the adapter instead of taking a ListView child, so it works for
     * any position whether or not it is laid out; the thumbnail test later polls the ImageView
     * bound into this detached view.
     */
    private static View row(Explorer explorer, int position) {
        ListView list = explorer.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    /** The row of the item of that name, or -1. */
    private static int position(Explorer explorer, String name) {
        // Items are compared with equals against the name, so adapter items are expected to be the
        // display names; with duplicate names the lowest row wins.
        for (int i = 0; i < explorer.getListAdapter().getCount(); i++) {
            if (name.equals(explorer.getListAdapter().getItem(i))) return i;
        }
        return -1;
    }

    private static boolean listed(Explorer explorer, String name) {
        return position(explorer, name) >= 0;
    }

    /**
     * Asserting first makes a missing row fail with its name in the message instead of clicking
     * position -1.
     */
    private static void tap(Explorer explorer, String name) throws InterruptedException {
        int at = position(explorer, name);
        assertTrue(name + " is listed", at >= 0);
        explorer.getListView().performItemClick(row(explorer, at), at, 0);
    }

    /**
     * The breadcrumb joins folder names with " > ", for example "Storage > Private > Photos" two
     * levels down.
     */
    private static String path(Explorer explorer) {
        return ((TextView) explorer.findViewById(R.id.path)).getText().toString();
    }

    @Test
    public void browseWalksDownAndBackUp() throws Exception {
        // Made on disk before the Explorer lists Private, so the empty folder appears in that
        // listing and its empty view can be reached later.
        new File(server.getRoot(), "Private/Empty").mkdirs();
        Explorer explorer = openExplorer();
        assertEquals("Storage", path(explorer));
        // The add-folder button is hidden at the root and only appears once a folder has been
        // entered.
        assertEquals(View.GONE, explorer.findViewById(R.id.addFolderBtn).getVisibility());

        tap(explorer, "Private");
        // The assertion after each wait repeats the wait's condition, so the test still fails here
        // if the wait ended without it.
        waitFor(() -> path(explorer).equals("Storage > Private"));
        assertEquals("Storage > Private", path(explorer));
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.addFolderBtn).getVisibility());
        tap(explorer, "Photos");
        waitFor(() -> path(explorer).equals("Storage > Private > Photos"));
        assertEquals(1, explorer.getListAdapter().getCount());
        ImageView thumbnail = (ImageView) row(explorer, 0).findViewById(R.id.icon);
        // Photos holds a single image whose thumbnail arrives in the background; the test polls
        // until the row's drawable is a bitmap of the expected width.
        waitFor(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 64);
        assertEquals(64, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        // goBack pops one level; the breadcrumb changing is the sign that the parent listing has
        // been reloaded.
        explorer.goBack();
        waitFor(() -> path(explorer).equals("Storage > Private"));
        tap(explorer, "Empty");
        waitFor(() -> path(explorer).equals("Storage > Private > Empty"));
        // Child 1 of contentFlipper is what an empty folder displays.
        assertEquals(1, ((ViewFlipper) explorer.findViewById(R.id.contentFlipper)).getDisplayedChild());

        explorer.goBack();
        waitFor(() -> path(explorer).equals("Storage > Private"));
        explorer.goBack();
        waitFor(() -> path(explorer).equals("Storage"));
        // The folder is renamed on disk while its row is still on screen, so tapping "Public
        // Share" asks the server for a folder that no longer exists and must end in the "Folder
        // not found" alert.
        new File(server.getRoot(), "Public Share").renameTo(new File(server.getRoot(), "Moved"));
        tap(explorer, "Public Share");
        // ProgressDialog is a subclass of AlertDialog, so the instanceof check alone would match
        // the loading spinner; excluding it waits for the real error alert.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Folder not found", Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Back at the root does not just finish; it starts an intent with the home category.
        explorer.goBack();
        Intent home = Shadows.shadowOf(explorer).getNextStartedActivity();
        assertNotNull(home);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Points the account at a small local HTTP server whose reply changes each round, to check
     * that both an empty body and "false\n" end in the generic unknown-error alert.
     */
    @Test
    public void listingReplyWithoutAMessageShowsAnError() throws Exception {
        Explorer explorer = openExplorer();
        // A one-element array lets the handler lambda, which can only capture effectively final
        // locals, read the reply the loop sets for each round.
        String[] reply = {""};
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort().
        HttpServer replies = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        replies.createContext("/", exchange -> {
            byte[] body = reply[0].getBytes();
            // For HttpExchange a length of 0 means a chunked body and -1 means no body, so an
            // empty reply must send -1.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        replies.start();
        // Changes the shared AuthData in place, so every later request from the open Explorer goes
        // to this server; the value is host and port with no scheme.
        AccountManager.getInstance().getAuthData().server = "127.0.0.1:" + replies.getAddress().getPort();
        for (String answer : new String[]{"", "false\n"}) {
            reply[0] = answer;
            // Clearing the latest dialog keeps alertShown from being satisfied by the previous
            // round's alert.
            ShadowDialog.reset();
            explorer.reloadFolder();
            waitFor(StandInTest::alertShown);
            assertEquals(explorer.getString(R.string.error_unknown), Shadows.shadowOf(latestAlert()).getMessage().toString());
        }
        replies.stop(0);
    }

    /**
     * Denies storage access, lets the request be answered with a denial, then takes the screen
     * through a full background and foreground cycle; back must still be consumed and lead home.
     */
    @Test
    public void deniedStoragePermissionLeavesBackAndReturnWorking() throws Exception {
        signIn();
        // Denied before the activity is built, so the Explorer finds the permission missing during
        // setup and asks for it; getLastRequestedPermission reads that request.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<Explorer> screen = Robolectric.buildActivity(Explorer.class).setup();
        Explorer explorer = screen.get();
        String[] asked = Shadows.shadowOf(explorer).getLastRequestedPermission().requestedPermissions;
        // Answers the request the way the system would, echoing the asked permissions with a
        // denied result for each.
        explorer.onRequestPermissionsResult(126, asked, new int[]{PackageManager.PERMISSION_DENIED});
        screen.pause().stop().restart().start().resume();
        assertTrue(explorer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(Shadows.shadowOf(explorer).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * setup drives OpenFile to resumed, and the tests read what it started or showed right after.
     */
    private static OpenFile openFile(Intent intent) {
        return Robolectric.buildActivity(OpenFile.class, intent).setup().get();
    }

    /** Plays the host's DownloadManager: fetches the request's URL, stores it, reports it done. */
    private static void completeDownloads(OpenFile activity) throws Exception {
        // Request ids are taken as 0 to getRequestCount() - 1, the numbering the shadow gives
        // enqueued requests.
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadows.shadowOf(manager);
        for (long id = 0; id < shadow.getRequestCount(); id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            ShadowDownloadManager.ShadowRequest shadowRequest = Shadows.shadowOf(request);
            // Fetches the recorded URI with a plain URL stream, so the content comes from the test
            // server, and overwrites any earlier file at the destination.
            try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
                Files.copy(in, new File(shadowRequest.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Status and byte count are set before the broadcast so that a receiver querying the
            // manager on ACTION_DOWNLOAD_COMPLETE sees a finished download of the stored size.
            shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            shadowRequest.setBytesSoFar(new File(shadowRequest.getDestination().getPath()).length());
            activity.getApplicationContext().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Idling the main looper delivers the broadcast and runs what its receiver posts, so the
        // viewer intent has been started by the time this returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openFileDownloadsOnceThenOpensTheLocalCopy() throws Exception {
        Explorer explorer = openExplorer();
        tap(explorer, "Private");
        waitFor(() -> path(explorer).equals("Storage > Private"));
        // Removes any local copy left from earlier, so this first open has to download.
        StorageDirs.getLocalFile("readme.txt").delete();
        tap(explorer, "readme.txt");
        // Tapping a file in the Explorer only starts OpenFile with the file's details; the test
        // builds OpenFile itself from that intent.
        Intent open = Shadows.shadowOf(explorer).getNextStartedActivity();
        assertEquals(OpenFile.class.getName(), open.getComponent().getClassName());

        OpenFile downloading = openFile(open);
        completeDownloads(downloading);
        Intent viewer = Shadows.shadowOf(downloading).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        // The local copy must match the server file byte for byte.
        assertEquals("Hello from the storage.\n", new String(Files.readAllBytes(StorageDirs.getLocalFile("readme.txt").toPath())));

        // This time only Filename is given and the local copy exists, so OpenFile starts the
        // viewer at once on a file Uri of that copy, with no download.
        OpenFile local = openFile(new Intent().putExtra("Filename", "readme.txt"));
        Intent again = Shadows.shadowOf(local).getNextStartedActivity();
        assertEquals(Uri.fromFile(StorageDirs.getLocalFile("readme.txt")), again.getData());
    }

    @Test
    public void openFileRefusesUnknownTypesAndNamesOutsideTheLocalFolder() throws Exception {
        signIn();
        // The local folder has to exist before a file is written into it directly.
        StorageDirs.ensureStorageDirs();
        Files.write(StorageDirs.getLocalFile("data.unknownext").toPath(), new byte[]{1});
        OpenFile unknown = openFile(new Intent().putExtra("Filename", "data.unknownext"));
        // An unknown extension starts no viewer and leaves a dialog showing instead.
        assertNull(Shadows.shadowOf(unknown).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A name with "../" points outside the local folder; even with a valid FileUrl, OpenFile
        // must show a dialog and enqueue no download.
        OpenFile outside = openFile(new Intent().putExtra("Filename", "../secret.txt").putExtra("FileUrl", "/Private/readme.txt"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, Shadows.shadowOf((DownloadManager) outside.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertTrue(dialog.isShowing());
    }

    /**
     * Uses the row's info button rather than the row itself, builds FileInfo from the intent that
     * click starts, and waits until the owner field is filled, the sign that the details have
     * arrived.
     */
    private FileInfo openInfo(Explorer explorer, String name) throws InterruptedException {
        row(explorer, position(explorer, name)).findViewById(R.id.infoButton).performClick();
        FileInfo info = Robolectric.buildActivity(FileInfo.class, Shadows.shadowOf(explorer).getNextStartedActivity()).setup().get();
        waitFor(() -> ((TextView) info.findViewById(R.id.tvOwnerRight)).length() > 0);
        return info;
    }

    private static String text(FileInfo info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void fileInfoShowsDetailsAndSavesTheDescription() throws Exception {
        Explorer explorer = openExplorer();
        FileInfo root = openInfo(explorer, "Private");
        // Root folders show the system owner, and their edit button is INVISIBLE, so their
        // description cannot be edited.
        assertEquals("[System]", text(root, R.id.tvOwnerRight));
        assertEquals(View.INVISIBLE, root.findViewById(R.id.editButton).getVisibility());

        tap(explorer, "Private");
        waitFor(() -> path(explorer).equals("Storage > Private"));
        FileInfo info = openInfo(explorer, "readme.txt");
        assertEquals("readme.txt", text(info, R.id.editName));
        // Expects two-digit day, three-letter month, four-digit year, then twelve-hour time with
        // AM or PM; the actual text is the failure message.
        assertTrue(text(info, R.id.editDate), text(info, R.id.editDate).matches("Created \\d\\d-[A-Z][a-z]{2}-\\d{4}, \\d\\d:\\d\\d [AP]M"));
        // readme.txt holds "Hello from the storage.\n": 5 + 1 + 4 + 1 + 3 + 1 + 8 + 1 = 24
        // characters, shown as "24 B".
        assertEquals("24 B", text(info, R.id.tvSizesRight));
        assertEquals("demo", text(info, R.id.tvOwnerRight));
        assertEquals(info.getString(R.string.edit), text(info, R.id.txtEdit));

        // Edit makes the description editable and Done sends it to the server, which answers with
        // the success alert.
        info.findViewById(R.id.editButton).performClick();
        ((TextView) info.findViewById(R.id.etDescRight)).setText("Notes for the trip");
        info.findViewById(R.id.doneButton).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(info.getString(R.string.success_msg_edit_desc), Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Reopening reads the description back from the server, proving it was stored and not only
        // kept on the screen.
        FileInfo again = openInfo(explorer, "readme.txt");
        assertEquals("Notes for the trip", text(again, R.id.etDescRight));
        AuthData account = AccountManager.getInstance().getAuthData();
        // Points the shared account at a different host so the next save cannot reach the server;
        // it is set back afterwards so the rest of this test talks to the server again.
        account.server = "127.0.0.2";
        again.findViewById(R.id.editButton).performClick();
        again.findViewById(R.id.doneButton).performClick();
        // String.valueOf keeps a null message from throwing inside the wait while older alerts are
        // still the latest.
        waitFor(() -> alertShown() && again.getString(R.string.connection_error_mess).equals(String.valueOf(Shadows.shadowOf(latestAlert()).getMessage())));
        assertEquals(again.getString(R.string.connection_error_mess), Shadows.shadowOf(latestAlert()).getMessage().toString());
        account.server = "127.0.0.1";

        // Opens the info screen again and recreates it as a configuration change would; the
        // recreated screen must reload its details and keep the edit button visible for a non-root
        // item.
        row(explorer, position(explorer, "readme.txt")).findViewById(R.id.infoButton).performClick();
        ActivityController<FileInfo> turning = Robolectric.buildActivity(FileInfo.class, Shadows.shadowOf(explorer).getNextStartedActivity()).setup();
        FileInfo turned = turning.recreate().get();
        waitFor(() -> text(turned, R.id.tvOwnerRight).length() > 0);
        assertEquals("readme.txt", text(turned, R.id.editName));
        assertEquals(View.VISIBLE, turned.findViewById(R.id.editButton).getVisibility());
    }

    @Test
    public void newFolderIsMadeAndAnExistingNameIsRefused() throws Exception {
        Explorer explorer = openExplorer();
        tap(explorer, "Private");
        waitFor(() -> path(explorer).equals("Storage > Private"));

        explorer.findViewById(R.id.addFolderBtn).performClick();
        AlertDialog dialog = latestAlert();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK starts disabled with an empty name and is enabled as soon as text is typed.
        assertTrue(!ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.myInput)).setText("Trips");
        assertTrue(ok.isEnabled());
        ok.performClick();
        waitFor(() -> listed(explorer, "Trips"));
        assertTrue(listed(explorer, "Trips"));
        // The new folder must exist on disk under Private, not only in the listing.
        assertTrue(new File(server.getRoot(), "Private/Trips").isDirectory());

        explorer.findViewById(R.id.addFolderBtn).performClick();
        AlertDialog again = latestAlert();
        ((EditText) again.findViewById(R.id.myInput)).setText("Trips");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Comparing with the input dialog waits for a new alert, since the dialog itself would
        // otherwise satisfy alertShown.
        waitFor(() -> alertShown() && latestAlert() != again);
        assertEquals("The folder already exists.", Shadows.shadowOf(latestAlert()).getMessage().toString());
    }

    /** Opens a folder below Private holding the given new files, in edit mode with them selected. */
    private Explorer selectNewFiles(String folder, String... names) throws Exception {
        // Each file's content is its own name, so the files are small and distinct.
        File made = new File(server.getRoot(), "Private/" + folder);
        made.mkdirs();
        for (String name : names) Files.write(new File(made, name).toPath(), name.getBytes());
        Explorer explorer = openExplorer();
        tap(explorer, "Private");
        // tap fails if the row is absent, so this waits for Private's listing to include the new
        // folder first.
        waitFor(() -> listed(explorer, folder));
        tap(explorer, folder);
        waitFor(() -> listed(explorer, names[0]));
        // The edit button switches the list into selection mode, where a click toggles an item
        // instead of opening it.
        explorer.findViewById(R.id.editButton).performClick();
        ListView list = explorer.getListView();
        for (String name : names) {
            int at = position(explorer, name);
            // Converts the adapter position into a child index of the visible rows; getChildAt
            // returns null for a row that is not laid out.
            list.performItemClick(list.getChildAt(at - list.getFirstVisiblePosition()), at, 0);
        }
        return explorer;
    }

    @Test
    public void selectAndDeleteRemovesTheSelectedItems() throws Exception {
        Explorer explorer = selectNewFiles("ToDelete", "a.txt", "b.txt", "c.txt");
        Button delete = (Button) explorer.findViewById(R.id.btnDelete);
        // The label counts the selection: three files give "Delete(3)", and clicking c.txt again
        // deselects it, giving "Delete(2)".
        assertEquals("Delete(3)", delete.getText().toString());
        assertTrue(delete.isEnabled());
        ListView list = explorer.getListView();
        int c = position(explorer, "c.txt");
        list.performItemClick(list.getChildAt(c - list.getFirstVisiblePosition()), c, 0);
        assertEquals("Delete(2)", delete.getText().toString());

        delete.performClick();
        // Delete asks for confirmation; only the positive button carries it out.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !listed(explorer, "a.txt") && !listed(explorer, "b.txt"));
        // Only the deselected c.txt remains, on screen and on disk.
        assertEquals(1, explorer.getListAdapter().getCount());
        assertTrue(!new File(server.getRoot(), "Private/ToDelete/a.txt").exists());
        assertTrue(new File(server.getRoot(), "Private/ToDelete/c.txt").exists());
    }

    /**
     * Clicks every row whose item equals the name and asserts nothing, so a missing folder shows
     * up as the following wait failing.
     */
    private static void tapFolder(CopyFile copy, String name) {
        ListView list = copy.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        }
    }

    @Test
    public void copyPutsTheSelectedItemsIntoTheChosenFolder() throws Exception {
        Explorer explorer = selectNewFiles("ToCopy", "a.txt", "b.txt");
        // Copy reveals a choose-folder bar whose button starts CopyFile for the chosen target.
        explorer.findViewById(R.id.btnCopy).performClick();
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.layout_chooseFolder).getVisibility());
        explorer.findViewById(R.id.btn_chooseFolder).performClick();

        CopyFile copy = Robolectric.buildActivity(CopyFile.class, Shadows.shadowOf(explorer).getNextStartedActivity()).setup().get();
        // The folder chooser opens on the same six root entries, with its choose button disabled
        // until a folder has been entered.
        waitFor(() -> copy.getListAdapter() != null && copy.getListAdapter().getCount() == 6);
        assertTrue(!copy.findViewById(R.id.btn_chooseFolder).isEnabled());
        tapFolder(copy, "Company Share");
        waitFor(() -> copy.getListAdapter().getCount() == 1);
        tapFolder(copy, "Reports");
        // Company Share holds only Reports, and Reports holds only q1.txt, so the count and item
        // together show that Reports is now open.
        waitFor(() -> copy.getListAdapter().getCount() == 1 && "q1.txt".equals(copy.getListAdapter().getItem(0)));
        AuthData account = AccountManager.getInstance().getAuthData();
        // With the account logged out, the copy fails at once and the alert title names the first
        // file; saving the kept AuthData restores the session for the retry.
        AccountManager.getInstance().logout();
        copy.findViewById(R.id.btn_chooseFolder).performClick();
        assertEquals(copy.getString(R.string.copy_failed, "a.txt"), Shadows.shadowOf(latestAlert()).getTitle().toString());
        AccountManager.getInstance().saveAuthData(account);
        copy.findViewById(R.id.btn_chooseFolder).performClick();
        waitFor(() -> alertShown() && copy.getString(R.string.success_copy).equals(String.valueOf(Shadows.shadowOf(latestAlert()).getMessage())));
        // Dismissing the success alert leads back to the Explorer; idling lets the posted work
        // start it before the check.
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Explorer.class.getName(), Shadows.shadowOf(copy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(server.getRoot(), "Company Share/Reports/a.txt").isFile());
        assertTrue(new File(server.getRoot(), "Company Share/Reports/b.txt").isFile());
    }

    @Test
    public void renameChangesTheEditedNamesAndShowsARefusal() throws Exception {
        // All three files are selected, then c.txt is deselected, leaving two items to rename.
        Explorer explorer = selectNewFiles("ToRename", "a.txt", "b.txt", "c.txt");
        ListView list = explorer.getListView();
        int c = position(explorer, "c.txt");
        list.performItemClick(list.getChildAt(c - list.getFirstVisiblePosition()), c, 0);
        explorer.findViewById(R.id.btnRename).performClick();
        Intent renameIntent = Shadows.shadowOf(explorer).getNextStartedActivity();

        RenameFile rename = Robolectric.buildActivity(RenameFile.class, renameIntent).setup().get();
        // The rename screen builds one EditText per selected item, tagged edit_item0, edit_item1
        // and so on.
        EditText first = (EditText) rename.findViewById(R.id.editFields).findViewWithTag("edit_item0");
        EditText second = (EditText) rename.findViewById(R.id.editFields).findViewWithTag("edit_item1");
        // Focus is moved away and back so the first field gains focus; it then selects the name up
        // to the dot, for "a.txt" from 0 to 1, leaving the extension out.
        second.requestFocus();
        first.requestFocus();
        assertEquals(first.getText().toString().indexOf('.'), first.getSelectionEnd());
        assertEquals(0, first.getSelectionStart());
        // The first field's name is kept before it is overwritten, to check later that the old
        // file is gone.
        String firstName = first.getText().toString();
        first.setText("renamed.txt");
        rename.findViewById(R.id.btnRenameOK).performClick();
        // The screen finishes only after the renames went through.
        waitFor(rename::isFinishing);
        assertTrue(rename.isFinishing());
        File folder = new File(server.getRoot(), "Private/ToRename");
        assertTrue(new File(folder, "renamed.txt").isFile());
        assertTrue(!new File(folder, firstName).exists());

        // Reuses the same intent; renaming the second item to c.txt, which still exists in the
        // folder, must be refused with an alert naming it while the screen stays open.
        RenameFile refused = Robolectric.buildActivity(RenameFile.class, renameIntent).setup().get();
        ((EditText) refused.findViewById(R.id.editFields).findViewWithTag("edit_item1")).setText("c.txt");
        refused.findViewById(R.id.btnRenameOK).performClick();
        waitFor(() -> alertShown() && String.valueOf(Shadows.shadowOf(latestAlert()).getMessage()).contains("c.txt"));
        assertEquals("An item named c.txt already exists.", Shadows.shadowOf(latestAlert()).getMessage().toString());
        assertTrue(!refused.isFinishing());
    }

    @Test
    public void dropSendsTheSelectedFilesAndRecordsThemInTheOutbox() throws Exception {
        // Registers HostContacts under the contacts authority so the picked contact resolves to
        // HostContacts.EMAIL.
        Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
        Explorer explorer = selectNewFiles("ToDrop", "a.txt", "b.txt");
        explorer.findViewById(R.id.btnDrop).performClick();
        ActivityController<DropFile> dropScreen = Robolectric.buildActivity(DropFile.class, Shadows.shadowOf(explorer).getNextStartedActivity()).setup();
        DropFile drop = dropScreen.get();
        // The header lists the selected names joined by ", ".
        assertEquals("Drop: a.txt, b.txt", ((TextView) drop.findViewById(R.id.path)).getText().toString());

        drop.findViewById(R.id.btnDropOK).performClick();
        // Sending with the fields empty shows the empty_field alert and sends nothing.
        assertEquals(drop.getString(R.string.empty_field), Shadows.shadowOf(latestAlert()).getMessage().toString());

        EditText mail = (EditText) drop.findViewById(R.id.etMailRight);
        mail.setText("x@mail.example,y@mail.example");
        drop.findViewById(R.id.btnPickContact).performClick();
        // The contact picker is started for a result; receiveResult hands back the Uri of contact
        // 7.
        Intent pick = Shadows.shadowOf(drop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Shadows.shadowOf(drop).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // The picked address is appended to the existing text after ", ".
        assertEquals("x@mail.example,y@mail.example, " + HostContacts.EMAIL, mail.getText().toString());

        ((EditText) drop.findViewById(R.id.etSubjectRight)).setText("Files");
        ((EditText) drop.findViewById(R.id.etMsgRight)).setText("Here they are");
        ((Spinner) drop.findViewById(R.id.spinnerDaysRight)).setSelection(2);
        ((Switch) drop.findViewById(R.id.toggleNotify)).setChecked(true);
        // Idles the main looper so work posted by setSelection and setChecked has run before the
        // send.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        drop.findViewById(R.id.btnDropOK).performClick();
        waitFor(() -> alertShown() && drop.getString(R.string.success_msg_drop).equals(String.valueOf(Shadows.shadowOf(latestAlert()).getMessage())));

        String outbox = new String(Files.readAllBytes(server.getOutbox().toPath()));
        // The outbox records each sent request; the comma-separated text is split into separate
        // addresses, with the picked contact last.
        assertTrue(outbox, outbox.contains("\"recipients\":{\"email_list\" :[\"x@mail.example\",\"y@mail.example\",\"" + HostContacts.EMAIL + "\"]}"));
        assertTrue(outbox, outbox.contains("[\"/Private/ToDrop/a.txt\",\"/Private/ToDrop/b.txt\"]"));
        // Spinner position 2 is sent as "days":"7", and the notify switch turned on is sent as
        // "pickup":"1".
        assertTrue(outbox, outbox.contains("\"subject\":\"Files\",\"message\":\"Here they are\",\"days\":\"7\",\"pickup\":\"1\""));

        // Without a comma, spaces separate the addresses.
        mail.setText(" p@mail.example   q@mail.example ");
        ((Switch) drop.findViewById(R.id.toggleNotify)).setChecked(false);
        // Kept so the wait below can tell the reply to this send from the earlier alert.
        AlertDialog firstReply = latestAlert();
        drop.findViewById(R.id.btnDropOK).performClick();
        waitFor(() -> alertShown() && latestAlert() != firstReply);
        assertEquals(drop.getString(R.string.success_msg_drop), String.valueOf(Shadows.shadowOf(latestAlert()).getMessage()));
        // The outbox is appended to, so cutting off the first request's text leaves only the
        // second one.
        String second = new String(Files.readAllBytes(server.getOutbox().toPath())).substring(outbox.length());
        // Runs of spaces separate the addresses and leading or trailing spaces are dropped; the
        // switch turned off gives "pickup":"0".
        assertTrue(second, second.contains("[\"p@mail.example\",\"q@mail.example\"]") && second.contains("\"pickup\":\"0\""));

        // Turning the screen while a drop is under way takes its progress dialog away with it.
        drop.findViewById(R.id.btnDropOK).performClick();
        // The progress dialog is the latest dialog right after the click, before any reply;
        // destroying the activity must dismiss it.
        ProgressDialog sending = (ProgressDialog) ShadowDialog.getLatestDialog();
        dropScreen.pause().stop().destroy();
        assertTrue(!sending.isShowing());
    }
}
