/*
 * Start screen of the upload flow: three buttons take a photo, record a video or pick files from
 * the library, each first asking for any missing permissions. A capture is written to a file in
 * the local folder kept in captureFile. onActivityResult passes that file's path and type to
 * PhotosUploader, while library picks go as a list of paths to MultiplePhotosUploader. Permission
 * results rerun the action that asked for them.
 */
package com.sellevex.estorage.photos;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.NavigationBar;
import com.sellevex.estorage.filepicker.MyFilePickerActivity;
import com.sellevex.fileapi.AppUtils;
import com.sellevex.estorage.service.PermissionHelper;
import com.sellevex.estorage.util.Logger;
import com.sellevex.estorage.util.StorageDirs;

import java.io.File;
import java.util.ArrayList;

public class UploadFile extends AppCompatActivity {
    Button photoButton, videoButton;
    /**
     * Set just before a capture starts and read when its result returns; onSaveInstanceState keeps
     * it across recreation.
     */
    private File captureFile;
    /**
     * Request codes that tell onActivityResult which capture returned; the library picker uses
     * 195.
     */
    private final int captureImageRequest = 888;
    private final int captureVideoRequest = 222;

    private SharedPreferences preferences;
    private String savedText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_file);
        // Creates the storage folders before any capture or picker uses them.
        StorageDirs.ensureStorageDirs();

        preferences = AppUtils.getPreferences(this);
        new NavigationBar(this);

        findViewById(R.id.btnUpload).setSelected(true);

        photoButton = (Button) findViewById(R.id.btnPhoto);
        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String[] missing = PermissionHelper.getMissingPermissions(UploadFile.this,
                        PermissionHelper.photoPermissions);

                // getMissingPermissions returns null when nothing is missing; otherwise the action
                // reruns from onRequestPermissionsResult once the permissions are granted.
                if (missing != null) {
                    // Code 99 leads onRequestPermissionsResult back to launchCamera, as 100 does
                    // to recordVideo and 101 to pickFromLibrary.
                    ActivityCompat.requestPermissions(UploadFile.this, missing, 99);

                } else {
                    launchCamera();
                }
            }
        });

        videoButton = (Button) findViewById(R.id.btnVideo);
        videoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String[] missing = PermissionHelper.getMissingPermissions(UploadFile.this,
                        PermissionHelper.videoPermissions);

                if (missing != null) {
                    ActivityCompat.requestPermissions(UploadFile.this, missing, 100);

                } else {
                    recordVideo();
                }
            }
        });

        Button libButton = (Button) findViewById(R.id.btnLibrary);
        libButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String[] missing = PermissionHelper.getMissingPermissions(UploadFile.this,
                        PermissionHelper.libraryPermissions);

                if (missing != null) {
                    ActivityCompat.requestPermissions(UploadFile.this, missing, 101);

                } else {
                    pickFromLibrary();
                }
            }
        });
    }

    /**
     * Asks a camera app to save the image to a new file with a generated type-0 name in the local
     * folder; onActivityResult later checks that the file exists.
     */
    void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String picName = AppUtils.createMediaFileName(0);
        captureFile = new File(StorageDirs.getLocalFolder(), picName);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
        startActivityForResult(intent, captureImageRequest);
    }


    /**
     * Like launchCamera but for video, with a type-1 name. It first checks that external storage
     * is mounted and otherwise only shows a message.
     */
    void recordVideo() {
        boolean storageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (!storageMounted) {
            AppUtils.showMessageDialog(UploadFile.this, getString(R.string.SDCard_Not_Found));

        } else {
            String videoName = AppUtils.createMediaFileName(1);
            captureFile = new File(StorageDirs.getLocalFolder(), videoName);

            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
            startActivityForResult(intent, captureVideoRequest);
        }
    }

    /**
     * Opens the app's file picker with multiple selection and its mode extra set to 0, under
     * request code 195; without mounted storage it only shows a message.
     */
    private void pickFromLibrary() {
        boolean storageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (!storageMounted) {
            AppUtils.showMessageDialog(UploadFile.this, getString(R.string.SDCard_Not_Found));

        } else {
            Intent i = new Intent(this, MyFilePickerActivity.class);
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            i.putExtra("nononsense.intent.MODE", 0);
            startActivityForResult(i, 195);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // savedText and captureFile survive recreation, as the camera may outlive this screen.
        outState.putString("TEXT", savedText);
        if (captureFile != null) outState.putString("CAPTURE", captureFile.getPath());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedText = savedInstanceState.getString("TEXT");
            if (savedInstanceState.getString("CAPTURE") != null) captureFile = new File(savedInstanceState.getString("CAPTURE"));
        }
    }

    private void notifyMediaScanner() {
        // Asks the media scanner to scan the new capture so it shows up in galleries. Older
        // releases rescan the storage root through the mounted broadcast for the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + captureFile)));

        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * Both capture cases send the scanner broadcast, then check captureFile before handing its
     * absolute path to PhotosUploader with type 0 for photo or 1 for video. A capture whose result
     * is not OK does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case captureImageRequest:
                if (resultCode == RESULT_OK) {
                    notifyMediaScanner();

                    // Null when no capture was started from this screen or its saved state.
                    if (captureFile == null) {
                        Toast.makeText(this, getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // If the file was not written, nothing is opened and only a log line is
                    // written.
                    if (!captureFile.exists()) {
                        Logger.log("File Not Found!");
                        break;
                    }

                    Intent intent = new Intent(this, PhotosUploader.class);
                    intent.putExtra("type", 0);
                    intent.putExtra("path", captureFile.getAbsolutePath());
                    startActivity(intent);
                }

                break;
            case captureVideoRequest:
                if (resultCode == RESULT_OK) {
                    notifyMediaScanner();

                    if (captureFile == null) {
                        Toast.makeText(this, getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    if (!captureFile.exists()) {
                        Logger.log("File Not Found!");
                        break;
                    }

                    Intent intent = new Intent(this, PhotosUploader.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("path", captureFile.getAbsolutePath());
                    startActivity(intent);
                }

                break;
            case 195:
                // From Jelly Bean on, the selection is read from ClipData, using the path of each
                // item's URI; earlier releases read the picker's path list extra. If neither holds
                // anything, an empty list is still passed on.
                ArrayList<String> paths = new ArrayList<>();
                if (resultCode == RESULT_OK && data != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                paths.add(uri.getPath());
                            }
                        }

                    } else {
                        ArrayList<String> selected = data.getStringArrayListExtra("nononsense.intent.PATHS");
                        if (selected != null) {
                            for (String path : selected) {
                                paths.add(path);
                            }
                        }
                    }

                    Intent intent = new Intent(this, MultiplePhotosUploader.class);
                    intent.putStringArrayListExtra("pathList", paths);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 99:
                // The action reruns when the first requested permission was granted; a denial
                // leaves the screen as it is.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
                break;
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recordVideo();
                }
                break;
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromLibrary();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the user to the home screen instead of closing this activity, and returning
        // true skips the default back handling. A failure to start the home intent is ignored.
        boolean done = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ex) {
            }

            done = true;

        } else {
            done = super.onKeyDown(keyCode, event);
        }

        return done;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
