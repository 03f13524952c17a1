package com.sellevex.estorage;

import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;

import com.sellevex.estorage.appLock.MyPasscodeManagePasswordActivity;
import com.sellevex.estorage.appLock.MyPasscodeUnlockActivity;
import com.sellevex.estorage.appLock.WpPassCodeActivity;
import com.sellevex.estorage.filepicker.MyFilePickerActivity;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.photos.ListRecentActivity;
import com.sellevex.estorage.photos.MultiplePhotosUploader;
import com.sellevex.estorage.photos.PhotoVideoFile;
import com.sellevex.estorage.photos.PhotosUploader;
import com.sellevex.estorage.photos.UploadFile;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.util.StorageDirs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Every screen opens, with the extras its callers send, while an account is signed in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private String photo;

    @Before
    public void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AuthData auth = new AuthData();
        auth.fullname = "demo";
        auth.email = "demo@mail.example";
        auth.session = "s1";
        auth.server = "127.0.0.1";
        auth.service = "estorage";
        AccountManager.getInstance().saveAuthData(auth);
        StorageDirs.ensureStorageDirs();
        File file = StorageDirs.getLocalFile("IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        photo = file.getAbsolutePath();
    }

    private void open(Class<? extends Activity> type, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (extras != null) intent.putExtras(extras);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        assertFalse(type.getSimpleName(), activity == null);
    }

    @Test
    public void everyScreenOpens() {
        ArrayList<String[]> items = new ArrayList<>(Arrays.asList(new String[][]{{"a.txt", "20240101120000", "3", "file"}}));
        open(Explorer.class, null);
        open(Explorer.class, new Intent().putExtra("forward", true));
        open(UserSettings.class, null);
        open(UploadFile.class, null);
        open(LocalActivity.class, null);
        open(ContactAppInfo.class, null);
        Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
        open(ContactsActivity.class, null);
        open(RestoreContactsActivity.class, null);
        open(InfoActivity.class, null);
        open(FAQWebview.class, null);
        open(OpenFile.class, new Intent().putExtra("Filename", "IMG_1.jpg"));
        open(OpenFileProxy.class, null);
        open(ImageOpener.class, null);
        FileInfo.setFileList(items);
        open(FileInfo.class, new Intent().putExtra("BreadCrumb", "Storage > a.txt").putExtra("ListPosition", 0)
                .putExtra("Path", "/Private/a.txt").putExtra("Filename", "a.txt"));
        open(DropFile.class, new Intent().putExtra("Path", "/Private").putExtra("SelectedItems", items));
        open(CopyFile.class, new Intent().putExtra("Path", "/Private").putExtra("SelectedItems", items));
        open(RenameFile.class, new Intent().putExtra("Path", "/Private").putExtra("RenameItems", items));
        open(PhotosUploader.class, new Intent().putExtra("path", photo).putExtra("type", 0));
        open(MultiplePhotosUploader.class, new Intent().putStringArrayListExtra("pathList", new ArrayList<>(Arrays.asList(photo))));
        open(UploadMultiple.class, new Intent().putStringArrayListExtra("pathList", new ArrayList<>(Arrays.asList(photo)))
                .putExtra("uploadPath", "/Private"));
        open(PhotoVideoFile.class, new Intent().putExtra("path", photo).putExtra("type", 0));
        open(ListRecentActivity.class, new Intent().putExtra("path", photo).putExtra("type", 0));
        open(VideoImageAlbum.class, null);
        open(VideoImageAlbumLegacy.class, null);
        open(VideoImageView.class, null);
        open(MyFilePickerActivity.class, null);
        open(WpPassCodeActivity.class, null);
        open(MyPasscodeManagePasswordActivity.class, new Intent().putExtra("type", 0));
        open(MyPasscodeUnlockActivity.class, null);
    }
}
