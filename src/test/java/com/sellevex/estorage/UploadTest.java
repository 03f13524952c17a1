/*
 * Drives the app's upload paths end to end against the StorageServer inherited from StandInTest:
 * camera photo and video, file picking, single and batch upload, destination and recent folders,
 * and the gallery pickers. The test plays the outside apps itself. It registers HostMedia as the
 * MediaStore provider, writes the files a camera would have written, builds the file picker from
 * the intent the app asked for, and feeds results back with receiveResult. Each hop between
 * screens is done by hand: started() takes the next intent from a shadow and Robolectric builds
 * that screen, and batch uploads get their FileUploadService run through runService. Outcomes are
 * checked by reading files under the server's root, and quota changes are undone in finally.
 */
package com.sellevex.estorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.db.FolderRepository;
import com.sellevex.estorage.filepicker.MyFilePickerActivity;
import com.sellevex.estorage.model.RemoteFolder;
import com.sellevex.estorage.db.RealmProvider;
import com.sellevex.estorage.photos.ListRecentActivity;
import com.sellevex.estorage.photos.MultiplePhotosUploader;
import com.sellevex.estorage.photos.PhotoVideoFile;
import com.sellevex.estorage.photos.PhotosUploader;
import com.sellevex.estorage.photos.UploadFile;
import com.sellevex.estorage.service.FileUploadService;
import com.sellevex.estorage.util.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import android.view.KeyEvent;
import android.support.v7.app.AppCompatActivity;
import org.robolectric.android.controller.ActivityController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import io.realm.Realm;

/** The upload jobs, with the test playing the camera and the file picker. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends StandInTest {

    /**
     * Makes sure the storage folders exist, then writes the content into the app's local folder
     * under that name, replacing any earlier file.
     */
    private static File localFile(String name, byte[] content) throws Exception {
        StorageDirs.ensureStorageDirs();
        File file = StorageDirs.getLocalFile(name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void photoAsksForTheCameraThenHandsTheCaptureToTheUploader() throws Exception {
        // HostMedia answers for MediaStore here; its files map is used below to turn the camera's
        // output Uri back into the file behind it.
        Robolectric.setupContentProvider(HostMedia.class, MediaStore.AUTHORITY);
        UploadFile upload = Robolectric.buildActivity(UploadFile.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(upload);
        // Without CAMERA the tap only asks for the permission, with request code 99; the only
        // activity started for a result is the permission screen with that code.
        upload.findViewById(R.id.btnPhoto).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(99, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        assertEquals("only the permission screen", 99, shadow.getNextStartedActivityForResult().requestCode);

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer the request on its own, so the test grants the permission
        // and delivers the result; the app then opens the camera.
        upload.onRequestPermissionsResult(99, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File capture = HostMedia.files.get(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(StorageDirs.getLocalFolder(), capture.getParentFile());
        // The capture is named IMG_ followed by four, two and two digits, an underscore and six
        // digits, with a .jpg extension.
        assertTrue(capture.getName(), capture.getName().matches("IMG_\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.jpg"));

        // Deleting the file plays a camera that saved nothing: a RESULT_OK without a file must not
        // open the uploader.
        assertTrue(capture.delete());
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertNull("no file, no uploader", started(shadow, PhotosUploader.class));

        // The permission is already granted, so this tap goes straight to the camera.
        upload.findViewById(R.id.btnPhoto).performClick();
        camera = shadow.getNextStartedActivityForResult();
        capture = HostMedia.files.get(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.write(capture.toPath(), new byte[]{1, 2, 3});
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent uploader = started(shadow, PhotosUploader.class);
        // Type 0 marks a photo; the video test expects 1.
        assertEquals(0, uploader.getIntExtra("type", -1));
        assertEquals(capture.getAbsolutePath(), uploader.getStringExtra("path"));
    }

    @Test
    public void videoHandsTheRecordingToTheUploader() throws Exception {
        Robolectric.setupContentProvider(HostMedia.class, MediaStore.AUTHORITY);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<UploadFile> screen = Robolectric.buildActivity(UploadFile.class).setup();
        screen.get().findViewById(R.id.btnVideo).performClick();
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        File video = HostMedia.files.get(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(video.getName(), video.getName().matches("MP4_\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.mp4"));
        Files.write(video.toPath(), new byte[]{4});
        // The host may rebuild the screen while its camera is open.
        ShadowActivity shadow = Shadows.shadowOf(screen.recreate().get());
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(1, started(shadow, PhotosUploader.class).getIntExtra("type", -1));
    }

    @Test
    public void filesTickedInTheLibraryPickerAreUploaded() throws Exception {
        signIn();
        File a = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        File b = new File(Environment.getExternalStorageDirectory(), "plan.pdf");
        Files.write(a.toPath(), "notes".getBytes());
        Files.write(b.toPath(), "plan".getBytes());
        UploadFile upload = Robolectric.buildActivity(UploadFile.class).setup().get();
        upload.findViewById(R.id.btnLibrary).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(upload).getNextStartedActivityForResult();
        // The picker is built from the app's own request intent, so it starts with the options the
        // app asked for.
        MyFilePickerActivity picker = Robolectric.buildActivity(MyFilePickerActivity.class, pick.intent).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(android.R.id.list);
        // Waits until the listing has filled in beyond two rows before looking for the files.
        waitFor(() -> list.getChildCount() > 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
            // Only rows that exist as children are ticked, so both files must be among the rows
            // laid out.
            if (name.equals(a.getName()) || name.equals(b.getName())) list.getChildAt(i).findViewById(R.id.checkbox).performClick();
        }
        picker.findViewById(R.id.nnf_button_ok).performClick();
        // The picker's result code and intent are handed back to the upload screen as the host
        // would.
        Shadows.shadowOf(upload).receiveResult(pick.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        Intent chosen = started(Shadows.shadowOf(upload), MultiplePhotosUploader.class);
        // The order of the paths is not checked; they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath())), new HashSet<>(chosen.getStringArrayListExtra("pathList")));

        startBatch(chosen, 2);
        waitFor(StandInTest::alertShown);
        // Both files land in Private, the destination startBatch checks the batch was given.
        assertArrayEquals("notes".getBytes(), Files.readAllBytes(new File(server.getRoot(), "Private/notes.txt").toPath()));
        assertArrayEquals("plan".getBytes(), Files.readAllBytes(new File(server.getRoot(), "Private/plan.pdf").toPath()));
    }

    @Test
    public void singleUploadSendsTheFileAndRemembersTheFolder() throws Exception {
        signIn();
        File photo = localFile("IMG_1.jpg", "photo bytes".getBytes());
        PhotosUploader uploader = Robolectric.buildActivity(PhotosUploader.class,
                new Intent().putExtra("path", photo.getAbsolutePath()).putExtra("type", 0)).setup().get();
        EditText name = (EditText) uploader.findViewById(R.id.uplFilename);
        // The default name is IMG_ and digits, without an extension; the server copy below comes
        // out as beach.jpg, so the extension is added to the typed name.
        assertTrue(name.getText().toString(), name.getText().toString().matches("IMG_\\d{4}-\\d\\d-\\d\\d_\\d{6}"));
        assertEquals("/Private", ((TextView) uploader.findViewById(R.id.browseRecentActionTxt)).getText().toString());

        name.setText("beach");
        uploader.findViewById(R.id.btnUpload).performClick();
        waitFor(StandInTest::alertShown);
        assertEquals(uploader.getString(R.string.file_uploaded_msg), Shadows.shadowOf(latestAlert()).getMessage().toString());
        assertArrayEquals("photo bytes".getBytes(), Files.readAllBytes(new File(server.getRoot(), "Private/beach.jpg").toPath()));

        // The negative button returns to UploadFile, and by then the destination has been stored
        // as the latest path.
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UploadFile.class.getName(), Shadows.shadowOf(uploader).getNextStartedActivity().getComponent().getClassName());
        assertEquals("/Private", FolderRepository.getLatestPath(RealmProvider.openRealm(uploader)));
    }

    @Test
    public void cancelStopsTheSingleUpload() throws Exception {
        signIn();
        File photo = localFile("IMG_6.jpg", "cancelled".getBytes());
        PhotosUploader uploader = Robolectric.buildActivity(PhotosUploader.class,
                new Intent().putExtra("path", photo.getAbsolutePath()).putExtra("type", 0)).setup().get();
        ((EditText) uploader.findViewById(R.id.uplFilename)).setText("never");
        uploader.findViewById(R.id.btnUpload).performClick();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        // A fixed wait of about 5 s gives a late upload every chance to land before the checks
        // that nothing arrived and no alert appeared.
        waitFor(() -> false);
        assertTrue(!new File(server.getRoot(), "Private/never.jpg").exists());
        assertTrue(!alertShown());
    }

    @Test
    public void singleUploadShowsTheQuotaError() throws Exception {
        signIn();
        // Quota 0 makes the server refuse the upload; the finally block restores a large quota
        // because the server is shared by the class.
        server.setQuota(0);
        try {
            File photo = localFile("IMG_2.jpg", "more bytes".getBytes());
            PhotosUploader uploader = Robolectric.buildActivity(PhotosUploader.class,
                    new Intent().putExtra("path", photo.getAbsolutePath()).putExtra("type", 0)).setup().get();
            uploader.findViewById(R.id.btnUpload).performClick();
            waitFor(StandInTest::alertShown);
            assertEquals(uploader.getString(R.string.disk_space_full), Shadows.shadowOf(latestAlert()).getMessage().toString());
        } finally {
            server.setQuota(1000000000);
        }
    }

    /**
     * Taps every row whose adapter item equals the name, using equals, so only rows whose item is
     * that string match.
     */
    private static void tapRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        }
    }

    @Test
    public void customDestinationIsPickedFromTheServerFolders() throws Exception {
        signIn();
        File photo = localFile("IMG_3.jpg", "custom".getBytes());
        PhotosUploader uploader = Robolectric.buildActivity(PhotosUploader.class,
                new Intent().putExtra("path", photo.getAbsolutePath()).putExtra("type", 0)).setup().get();
        ((RadioButton) uploader.findViewById(R.id.radioCustom)).setChecked(true);
        uploader.findViewById(R.id.chooseCustomCover).performClick();
        // Runs the queued fragment work, so the folder browser is inside viewContainer before its
        // list is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ListView folders = (ListView) uploader.findViewById(R.id.viewContainer).findViewById(android.R.id.list);
        // Six top-level entries come from the server's sample data; after entering Company Share
        // the list shrinks to one row.
        waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 6);
        tapRow(folders, "Company Share");
        waitFor(() -> folders.getAdapter().getCount() == 1);
        uploader.findViewById(R.id.viewContainer).findViewById(R.id.btn_chooseFolder).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/Company Share", ((TextView) uploader.findViewById(R.id.chooseBrowseTxt)).getText().toString());

        ((EditText) uploader.findViewById(R.id.uplAltPathInput)).setText("Pics");
        ((EditText) uploader.findViewById(R.id.uplFilename)).setText("tree");
        uploader.findViewById(R.id.btnUpload).performClick();
        waitFor(StandInTest::alertShown);
        assertArrayEquals("custom".getBytes(), Files.readAllBytes(new File(server.getRoot(), "Company Share/Pics/tree.jpg").toPath()));
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/Company Share/Pics", FolderRepository.getLatestPath(RealmProvider.openRealm(uploader)));
    }

    @Test
    public void folderPickerTakesTheBackKeyAfterTheScreenTurns() throws Exception {
        signIn();
        File photo = localFile("IMG_5.jpg", new byte[]{5});
        Intent single = new Intent().putExtra("path", photo.getAbsolutePath()).putExtra("type", 0);
        Intent several = new Intent().putStringArrayListExtra("pathList", new ArrayList<>(Arrays.asList(photo.getAbsolutePath())));
        // The same checks run on the single and the multiple uploader, which share the folder
        // browser.
        for (ActivityController<? extends AppCompatActivity> screen : Arrays.asList(
                Robolectric.buildActivity(PhotosUploader.class, single).setup(),
                Robolectric.buildActivity(MultiplePhotosUploader.class, several).setup())) {
            screen.get().findViewById(R.id.chooseCustomCover).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Recreation plays a screen rotation; the browser must come back inside the new
            // instance's container and load again.
            AppCompatActivity turned = screen.recreate().get();
            ListView folders = (ListView) turned.findViewById(R.id.viewContainer).findViewById(android.R.id.list);
            waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 6);
            // After one back key the container holds no fragment.
            turned.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertNull(turned.getSupportFragmentManager().findFragmentById(R.id.viewContainer));
        }
    }

    @Test
    public void recentFoldersListsTheTenNewestFirst() throws Exception {
        signIn();
        Realm realm = RealmProvider.openRealm(RuntimeEnvironment.getApplication());
        // Twelve folders are saved, then F3 again, which makes it the newest entry.
        for (int i = 1; i <= 12; i++) FolderRepository.saveFolder(realm, new RemoteFolder("", "/Private/F" + i));
        FolderRepository.saveFolder(realm, new RemoteFolder("", "/Private/F3"));
        File photo = localFile("IMG_4.jpg", new byte[]{9});
        PhotosUploader uploader = Robolectric.buildActivity(PhotosUploader.class,
                new Intent().putExtra("path", photo.getAbsolutePath()).putExtra("type", 0)).setup().get();
        TextView recent = (TextView) uploader.findViewById(R.id.browseRecentActionTxt);
        assertEquals("/Private/F3", recent.getText().toString());

        uploader.findViewById(R.id.saveRecentCover).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.recentFoldersList);
        // The list is capped at ten rows, newest first: F3, then F12.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("/Private/F3", ((RemoteFolder) list.getAdapter().getItem(0)).getPath());
        assertEquals("/Private/F12", ((RemoteFolder) list.getAdapter().getItem(1)).getPath());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertEquals("/Private/F12", recent.getText().toString());
    }

    /** Plays the host's part for a started IntentService: creates it and hands it the intent. */
    private static void runService(Intent intent) {
        Robolectric.buildService(FileUploadService.class, intent).create().startCommand(0, 1);
    }

    private UploadMultiple startBatch(File... files) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) paths.add(file.getAbsolutePath());
        // The paths go into pathList in the order the files were given.
        return startBatch(new Intent().putStringArrayListExtra("pathList", paths), files.length);
    }

    /**
     * Checks that the counter text contains the file count, taps upload, and expects an
     * UploadMultiple screen targeting /Private. That screen is built before the queued upload
     * service is run.
     */
    private UploadMultiple startBatch(Intent chosen, int count) throws Exception {
        MultiplePhotosUploader chooser = Robolectric.buildActivity(MultiplePhotosUploader.class, chosen).setup().get();
        assertTrue(((TextView) chooser.findViewById(R.id.fileCounter)).getText().toString().contains(String.valueOf(count)));
        chooser.findViewById(R.id.btnUpload).performClick();
        Intent batch = started(Shadows.shadowOf(chooser), UploadMultiple.class);
        assertEquals("/Private", batch.getStringExtra("uploadPath"));
        UploadMultiple upload = Robolectric.buildActivity(UploadMultiple.class, batch).setup().get();
        runService(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        return upload;
    }

    @Test
    public void batchUploadSendsEveryFile() throws Exception {
        signIn();
        UploadMultiple upload = startBatch(localFile("one.jpg", "1".getBytes()), localFile("two.mp4", "22".getBytes()));
        waitFor(StandInTest::alertShown);
        assertEquals(upload.getString(R.string.upload_success_msg), Shadows.shadowOf(latestAlert()).getMessage().toString());
        assertArrayEquals("1".getBytes(), Files.readAllBytes(new File(server.getRoot(), "Private/one.jpg").toPath()));
        assertArrayEquals("22".getBytes(), Files.readAllBytes(new File(server.getRoot(), "Private/two.mp4").toPath()));
        // The first cell's status icon is visible and has an image once the batch finishes.
        View finished = ((GridView) upload.findViewById(R.id.MPhoneImageGrid)).getChildAt(0).findViewById(R.id.statusImage);
        assertTrue(finished.getVisibility() == View.VISIBLE && ((ImageView) finished).getDrawable() != null);
        // The neutral button returns to UploadFile.
        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started(Shadows.shadowOf(upload), UploadFile.class) != null);
    }

    @Test
    public void batchUploadStopsAtTheQuota() throws Exception {
        signIn();
        server.setQuota(0);
        try {
            UploadMultiple upload = startBatch(localFile("three.jpg", "3".getBytes()));
            waitFor(StandInTest::alertShown);
            assertEquals(upload.getString(R.string.disk_space_full), Shadows.shadowOf(latestAlert()).getMessage().toString());
        } finally {
            server.setQuota(1000000000);
        }
    }

    @Test
    public void uploadWithARecentFolderKeepsTheNameAndDeletesTheLocalCopy() throws Exception {
        signIn();
        FolderRepository.saveFolder(RealmProvider.openRealm(RuntimeEnvironment.getApplication()),
                new RemoteFolder("Reports", "/Company Share/Reports"));
        File photo = localFile("IMG_5.jpg", "recent".getBytes());
        PhotoVideoFile first = Robolectric.buildActivity(PhotoVideoFile.class,
                new Intent().putExtra("path", photo.getAbsolutePath()).putExtra("type", 0)).setup().get();
        String name = ((EditText) first.findViewById(R.id.etFileName)).getText().toString();
        // This screen's default name separates the date parts with underscores, unlike the hyphens
        // PhotosUploader uses.
        assertTrue(name, name.matches("IMG_\\d{4}_\\d\\d_\\d\\d_\\d{6}"));
        assertEquals("/Private/Photo", ((EditText) first.findViewById(R.id.remotePathInput)).getText().toString());

        first.findViewById(R.id.selectionToUpload).performClick();
        ListRecentActivity recent = Robolectric.buildActivity(ListRecentActivity.class,
                started(Shadows.shadowOf(first), ListRecentActivity.class)).setup().get();
        ListView list = (ListView) recent.findViewById(R.id.recentFoldersList);
        // Row 0 is the Reports folder saved above; picking it opens a new PhotoVideoFile screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        PhotoVideoFile second = Robolectric.buildActivity(PhotoVideoFile.class,
                started(Shadows.shadowOf(recent), PhotoVideoFile.class)).setup().get();
        // The name shown on the first screen carries over, and the path becomes the chosen folder.
        assertEquals(name, ((EditText) second.findViewById(R.id.etFileName)).getText().toString());
        assertEquals("/Company Share/Reports", ((EditText) second.findViewById(R.id.remotePathInput)).getText().toString());
        second.findViewById(R.id.btnUploadPhoto).performClick();
        waitFor(StandInTest::alertShown);
        assertEquals(second.getString(R.string.file_uploaded_msg), Shadows.shadowOf(latestAlert()).getMessage().toString());
        assertArrayEquals("recent".getBytes(), Files.readAllBytes(new File(server.getRoot(), "Company Share/Reports/" + name + ".jpg").toPath()));
        // A successful upload removes the local copy.
        assertTrue(!photo.exists());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void galleryPickersHandTheirMediaToTheUploader() throws Exception {
        VideoImageAlbum album = Robolectric.buildActivity(VideoImageAlbum.class).setup().get();
        // The album screen asks for a media chooser as soon as it starts.
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(album).getNextStartedActivityForResult();
        File a = localFile("g1.jpg", new byte[]{1});
        File b = localFile("g2.mp4", new byte[]{2});
        Robolectric.setupContentProvider(HostMedia.class, MediaStore.AUTHORITY);
        // A MediaStore Uri that HostMedia maps to no file; the result below keeps only the two
        // file Uris, in their order.
        Uri pending = MediaStore.Files.getContentUri("external", 7);
        HostMedia.files.put(pending, null);
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(a));
        clip.addItem(new ClipData.Item(pending));
        clip.addItem(new ClipData.Item(Uri.fromFile(b)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        Shadows.shadowOf(album).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        assertEquals(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()),
                started(Shadows.shadowOf(album), MultiplePhotosUploader.class).getStringArrayListExtra("pathList"));

        File folder = new File(StorageDirs.getLocalFolder(), "Camera");
        folder.mkdirs();
        // Twelve pictures, p10 to p21, plus a text file; the grid shows twelve, so the text file
        // is left out.
        for (int i = 10; i < 22; i++) Files.write(new File(folder, "p" + i + ".jpg").toPath(), new byte[]{1});
        Files.write(new File(folder, "notes.txt").toPath(), new byte[]{1});
        VideoImageView view = Robolectric.buildActivity(VideoImageView.class,
                new Intent().putExtra("FolderPath", folder.getAbsolutePath()).putExtra("filename", "Camera")).setup().get();
        GridView grid = (GridView) view.findViewById(R.id.PhoneImageGrid);
        assertEquals(12, grid.getAdapter().getCount());
        // With nothing selected, uploading only shows the nothing_upload toast.
        view.findViewById(R.id.uploadButton).performClick();
        assertEquals(view.getString(R.string.nothing_upload), ShadowToast.getTextOfLatestToast());

        // The first pick goes through a real touch on the checkbox; ten thumbnail taps follow,
        // eleven selections in all.
        touch(grid.getChildAt(0).findViewById(R.id.itemCheckBox));
        assertTrue(((CheckBox) grid.getChildAt(0).findViewById(R.id.itemCheckBox)).isChecked());
        for (int i = 1; i < 11; i++) grid.getAdapter().getView(i, null, grid).findViewById(R.id.thumbImage).performClick();
        // The eleventh selection is refused with the maximum-of-ten toast, and only ten paths are
        // uploaded.
        assertEquals(view.getString(R.string.select_max_images, 10), ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.uploadButton).performClick();
        assertEquals(10, started(Shadows.shadowOf(view), MultiplePhotosUploader.class).getStringArrayListExtra("pathList").size());

        File texts = new File(StorageDirs.getLocalFolder(), "Texts");
        texts.mkdirs();
        Files.write(new File(texts, "notes.txt").toPath(), new byte[]{1});
        VideoImageView noMedia = Robolectric.buildActivity(VideoImageView.class,
                new Intent().putExtra("FolderPath", texts.getAbsolutePath()).putExtra("filename", "Texts")).setup().get();
        // A folder holding only a text file gives an empty grid.
        assertEquals(0, ((GridView) noMedia.findViewById(R.id.PhoneImageGrid)).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void albumRowOpensItsOwnFolderAfterTheListScrolls() {
        Robolectric.setupContentProvider(HostMedia.class, MediaStore.AUTHORITY);
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        // Forty albums with one picture each, so the list must scroll to reach its end.
        for (int i = 1; i <= 40; i++) HostMedia.pictures.add(new File(pictures, "Album " + i + "/p.jpg"));
        VideoImageAlbumLegacy albums = Robolectric.buildActivity(VideoImageAlbumLegacy.class).setup().get();
        ListView list = albums.getListView();
        list.setSelection(list.getCount() - 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The second-to-last visible row after scrolling to the end.
        View row = list.getChildAt(list.getChildCount() - 2);
        // The row shows the album name followed by its picture count in brackets; removing " (1)"
        // leaves the name.
        String name = ((TextView) row.findViewById(R.id.album_rowtext)).getText().toString().replace(" (1)", "");
        touch(row);
        Intent opened = started(Shadows.shadowOf(albums), VideoImageView.class);
        // The intent must name this row's own album folder.
        assertEquals(new File(pictures, name).getPath(), opened.getStringExtra("FolderPath"));
        assertEquals(name, opened.getStringExtra("filename"));
    }

    /** A finger's tap in the middle of the view, through the window as the host delivers it. */
    private static void touch(View view) {
        // The tap goes through the root view at the view's centre in window coordinates, so the
        // touch is routed down to the row. Down comes at 0 ms and up at 10 ms, then one second of
        // looper time lets the posted click run.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
