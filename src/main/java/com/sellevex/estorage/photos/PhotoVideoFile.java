/*
 * Lets the user name a single photo or video, pick a remote folder, and upload it after a server
 * access check. It starts either from "path" and "type" extras (0 photo, otherwise video) or from
 * an "UPLOAD_STATE" JSON restored by loadUploadState. The folder button serializes the current
 * edits, passes them to ListRecentActivity and finishes, and that activity returns here with a new
 * uploadPath. Uploading first calls FileApi.checkPathAccess and only then FileApi.uploadFile with
 * the path from buildRemotePath. The Realm opened in onCreate is used only to read the latest path
 * and is closed in onDestroy.
 */
package com.sellevex.estorage.photos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.afteroffice.estorage.R;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sellevex.fileapi.FileApi;
import com.sellevex.estorage.db.FolderRepository;
import com.sellevex.estorage.db.RealmProvider;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.PhotoUploadState;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.service.ErrorCodes;
import com.sellevex.estorage.util.Logger;
import com.sellevex.estorage.util.SessionPrefs;

import java.io.File;
import java.util.Date;

import io.realm.Realm;

public class PhotoVideoFile extends Activity {

    EditText fileNameInput;

    private Realm realm;

    private String localPath;
    /**
     * 0 means photo (".jpg", "IMG_" name, "Photo" folder); any other value means video (".mp4").
     */
    private int fileType = 0;

    EditText remotePathInput;

    ImageView thumbnail, selectionButton;

    Button uploadButton;

    private AuthData authData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        realm = RealmProvider.openRealm(this);

        AccountManager accountMgr = AccountManager.getInstance();
        authData = accountMgr.getAuthData();

        Intent intent =  getIntent();
        setContentView(R.layout.photovideo_file);

        localPath = intent.getStringExtra("path");
        fileType = intent.getIntExtra("type", 0);
        fileNameInput = (EditText) findViewById(R.id.etFileName);
        remotePathInput = (EditText) findViewById(R.id.remotePathInput);
        selectionButton = (ImageView) findViewById(R.id.selectionToUpload);

        // This prefill is always overwritten just below, either by loadUploadState or by
        // setDefaultName.
        String latestPath = FolderRepository.getLatestPath(realm);
        remotePathInput.setText(latestPath);

        thumbnail = (ImageView) findViewById(R.id.imageUpload);

        selectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecent();
            }
        });

        // Saved state takes priority and also replaces localPath and fileType, so the thumbnail
        // below loads the restored file.
        if (getIntent().hasExtra("UPLOAD_STATE")) {
            loadUploadState();
        } else {
            setDefaultName();
        }

        Glide.with(this).load(new File(localPath)).skipMemoryCache(true).into(thumbnail);

        final ProgressDialog progress = new ProgressDialog(this);
        uploadButton = (Button) findViewById(R.id.btnUploadPhoto);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progress.setMessage(getString(R.string.Loading) + "...");
                progress.setIndeterminate(false);
                progress.setCancelable(false);
                progress.show();

                FileApi.checkPathAccess(authData.server, authData.session, remotePathInput.getText().toString(), new FileApi.ResultCallback() {
                    @Override
                    public void onComplete(Throwable error, String message, boolean success) {
                        // The progress dialog is dismissed before either branch, so it never stays
                        // up after the check answers.
                        progress.dismiss();

                        if (!success) {
                            Logger.writeLogFile(message);

                            int errorCode = ErrorCodes.toErrorCode(message);
                            boolean fatal = ErrorCodes.isFatal(errorCode);
                            // A non-fatal error re-enters this callback with success true, so it
                            // takes the upload branch below just as a successful check would, and
                            // the message is logged a second time.
                            if (!fatal) {
                                // retry as if the check had succeeded
                                onComplete(null, message, true);
                            } else {
                                //FATAL ERROR
                                String errorMessage = ErrorCodes.getErrorMessage(PhotoVideoFile.this, errorCode);
                                // A fatal error only shows a dialog whose close button does
                                // nothing beyond dismissing it; no upload is started.
                                AlertDialog.Builder upFailedDialog = new AlertDialog.Builder(PhotoVideoFile.this);
                                upFailedDialog.setTitle(R.string.upload_failed)
                                        .setMessage(errorMessage)
                                        .setCancelable(false)
                                        .setNegativeButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        } else {

                            Logger.writeLogFile(message);

                            // Uploads from localPath to the folder and file name currently in the
                            // two inputs.
                            FileApi.uploadFile(PhotoVideoFile.this, authData.server, authData.session, localPath, buildRemotePath(), true);
                        }
                    }
                });

            }
        });
    }

    private void setDefaultName() {
        // The default folder is "/" + upload folder name + "/" + "Photo" or "Video", e.g. name "X"
        // gives "/X/Photo".
        String defPath = "/" + SessionPrefs.getUploadFolder(this).name + "/";

        String userBaseName;
        String defRemoteFolder;

        if (fileType == 0) {
            //PHOTO
            userBaseName = "IMG_" + DateFormat.format("yyyy_MM_dd_hhmmss", new Date());
            defRemoteFolder = defPath + "Photo";
        } else {
            //VIDEO
            userBaseName = "mp4_" + DateFormat.format("yyyy_MM_dd_hhmmss", new Date());
            defRemoteFolder = defPath + "Video";
        }
        fileNameInput.setText(userBaseName);
        remotePathInput.setText(defRemoteFolder);
    }

    private void openRecent() {
        // Captures the unsaved edits so ListRecentActivity can hand them back with only uploadPath
        // changed.
        PhotoUploadState state = new PhotoUploadState(localPath
                , fileNameInput.getText().toString()
                , remotePathInput.getText().toString()
                , fileType);

        String serializedState = new Gson().toJson(state);

        Intent intent = new Intent(this, ListRecentActivity.class);

        intent.putExtra("UPLOAD_STATE", serializedState);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Finished before starting, and the new activity clears the task, so this screen is
        // rebuilt from the returned state rather than resumed.
        finish();
        startActivity(intent);
    }

    private void loadUploadState() {

        String serializedState = getIntent().getStringExtra("UPLOAD_STATE");
        if (serializedState != null) {
            PhotoUploadState state = new Gson().fromJson(serializedState, PhotoUploadState.class);
            localPath = state.localpath;
            fileNameInput.setText(state.defaultname);
            fileType = state.filetype;
            remotePathInput.setText(state.uploadPath);
        }
    }

    private String buildRemotePath() {
        String name = fileNameInput.getText().toString();

        // The extension comes from fileType, not from the typed name. For example, "trip" in
        // "/X/Photo" as a photo becomes "/X/Photo/trip.jpg"; a name already ending in ".jpg" gets
        // a second one.
        String fullName = fileType == 0 ? name.concat(".jpg") : name.concat(".mp4");
        return remotePathInput.getText().toString() + "/" + fullName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts a folder only from a 900 result carrying a "path" extra; any other result leaves
        // the input unchanged.
        if (resultCode == 900) {
            if (data.hasExtra("path")) {
                final String newPath = data.getStringExtra("path");
                remotePathInput.setText(newPath);
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // Back restarts UploadFile in a fresh task, discarding this screen's edits.
        Intent intent = new Intent(PhotoVideoFile.this, UploadFile.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
