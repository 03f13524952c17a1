package com.sellevex.estorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.db.FolderRepository;
import com.sellevex.estorage.db.RealmProvider;
import com.sellevex.estorage.photos.MultiplePhotosUploader;
import com.sellevex.estorage.photos.PhotosUploader;
import com.sellevex.estorage.photos.UploadFile;
import com.sellevex.estorage.util.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The upload jobs, with the test playing the camera and the file picker. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends StandInTest {

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** An alert other than a progress dialog is showing. */
    private static boolean alertShown() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing();
    }

    /** The next screen of that class that the activity started, skipping the others; null if none. */
    static Intent started(ShadowActivity shadow, Class<?> type) {
        for (Intent next = shadow.getNextStartedActivity(); next != null; next = shadow.getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    private static File localFile(String name, byte[] content) throws Exception {
        StorageDirs.ensureStorageDirs();
        File file = StorageDirs.getLocalFile(name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void photoAsksForTheCameraThenHandsTheCaptureToTheUploader() throws Exception {
        UploadFile upload = Robolectric.buildActivity(UploadFile.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(upload);
        upload.findViewById(R.id.btnPhoto).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(99, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        assertEquals("only the permission screen", 99, shadow.getNextStartedActivityForResult().requestCode);

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        upload.onRequestPermissionsResult(99, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File capture = new File(output.getPath());
        assertEquals(StorageDirs.getLocalFolder(), capture.getParentFile());
        assertTrue(capture.getName(), capture.getName().matches("IMG_\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.jpg"));

        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertNull("no file, no uploader", started(shadow, PhotosUploader.class));

        upload.findViewById(R.id.btnPhoto).performClick();
        camera = shadow.getNextStartedActivityForResult();
        capture = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(capture.toPath(), new byte[]{1, 2, 3});
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent uploader = started(shadow, PhotosUploader.class);
        assertEquals(0, uploader.getIntExtra("type", -1));
        assertEquals(capture.getAbsolutePath(), uploader.getStringExtra("path"));
    }

    @Test
    public void singleUploadSendsTheFileAndRemembersTheFolder() throws Exception {
        signIn();
        File photo = localFile("IMG_1.jpg", "photo bytes".getBytes());
        PhotosUploader uploader = Robolectric.buildActivity(PhotosUploader.class,
                new Intent().putExtra("path", photo.getAbsolutePath()).putExtra("type", 0)).setup().get();
        EditText name = (EditText) uploader.findViewById(R.id.uplFilename);
        assertTrue(name.getText().toString(), name.getText().toString().matches("IMG_\\d{4}-\\d\\d-\\d\\d_\\d{6}"));
        assertEquals("/Private", ((TextView) uploader.findViewById(R.id.browseRecentActionTxt)).getText().toString());

        name.setText("beach");
        uploader.findViewById(R.id.btnUpload).performClick();
        waitFor(UploadTest::alertShown);
        assertEquals(uploader.getString(R.string.file_uploaded_msg), Shadows.shadowOf(latestAlert()).getMessage().toString());
        assertArrayEquals("photo bytes".getBytes(), Files.readAllBytes(new File(server.getRoot(), "Private/beach.jpg").toPath()));

        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UploadFile.class.getName(), Shadows.shadowOf(uploader).getNextStartedActivity().getComponent().getClassName());
        assertEquals("/Private", FolderRepository.getLatestPath(RealmProvider.openRealm(uploader)));
    }

    @Test
    public void singleUploadShowsTheQuotaError() throws Exception {
        signIn();
        server.setQuota(0);
        try {
            File photo = localFile("IMG_2.jpg", "more bytes".getBytes());
            PhotosUploader uploader = Robolectric.buildActivity(PhotosUploader.class,
                    new Intent().putExtra("path", photo.getAbsolutePath()).putExtra("type", 0)).setup().get();
            uploader.findViewById(R.id.btnUpload).performClick();
            waitFor(UploadTest::alertShown);
            assertEquals(uploader.getString(R.string.disk_space_full), Shadows.shadowOf(latestAlert()).getMessage().toString());
        } finally {
            server.setQuota(1000000000);
        }
    }
}
