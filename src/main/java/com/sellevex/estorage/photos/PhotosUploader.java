/*
 * Lets the user name a captured photo or video, choose a remote folder and upload the file there.
 * onCreate reads the file path and media type from the launching intent, fills the two destination
 * choices and wires the controls. The choices are the latest saved folder, or a custom root plus a
 * typed subfolder. startUpload first runs a NewFolderTask for the chosen folder and, from its
 * callback, starts a multipart upload whose progress and outcome arrive at uploadReceiver. The
 * progress dialog and upload id are shared by these steps; after a successful upload the folder is
 * saved as the recent one and the task restarts at UploadFile.
 */
package com.sellevex.estorage.photos;

import android.app.AlertDialog;
import net.gotev.uploadservice.MultipartUploadRequest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sellevex.estorage.db.FolderRepository;
import com.sellevex.estorage.db.RealmProvider;
import com.sellevex.fileapi.AppUtils;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.NewFolderResponse;
import com.sellevex.estorage.model.PutFileEntity;
import com.sellevex.estorage.model.PutFileResponse;
import com.sellevex.estorage.model.RemoteFolder;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.service.ErrorCodes;
import com.sellevex.estorage.tasks.Callback;
import com.sellevex.estorage.tasks.NewFolderTask;
import com.sellevex.estorage.tasks.PutFileTask;
import com.sellevex.estorage.util.Logger;
import com.sellevex.estorage.widgets.ToolbarHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import io.realm.Realm;

/**
 * Implements PathListener so the folder browser can hand back a chosen custom root through
 * onPathSelected.
 */
public class PhotosUploader extends AppCompatActivity implements PathListener {
    private EditText fileNameInput;
    private RadioGroup radioGroup;
    private TextView recentLabel, customLabel;
    private EditText customPathInput;
    private ProgressDialog progressDialog;

    /**
     * Local file to upload, from the "path" intent extra; it also feeds the thumbnail preview.
     */
    private String filePath;
    /**
     * 0 means photo and any other value video; it selects the generated base name and the .jpg or
     * .mp4 suffix.
     */
    private int uploadType = 0;
    /**
     * Active radio choice; startUpload and saveRecentFolder build the folder path from it. It
     * starts as RECENT, matching the custom cover being made unclickable at the end of onCreate.
     */
    private UploadDestination destination = UploadDestination.RECENT;
    /**
     * Null until the upload service accepts the request; the dialog's cancel button and onDestroy
     * use it to stop a running upload.
     */
    private String uploadId = null;

    private ToolbarHelper toolbar;
    /**
     * Opened in onCreate and closed in onDestroy; used to read the latest folder, to back the
     * recent folders dialog and to save the folder used.
     */
    private Realm realm;
    private AuthData authData;
    private WeakReference<BackHandler> pickerFragmentRef;

    enum UploadDestination {
        RECENT, CUSTOM
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_upload_browser);
        // Registered first, so upload events reach uploadReceiver for the whole life of the
        // activity; onDestroy unregisters it.
        uploadReceiver.register(this);

        filePath = getIntent().getStringExtra("path");
        // A missing "type" extra defaults to 0, so the file is treated as a photo.
        uploadType = getIntent().getIntExtra("type", 0);
        authData = AccountManager.getInstance().getAuthData();

        toolbar = new ToolbarHelper(this);
        toolbar.setupToolbar();
        toolbar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar back button asks before leaving, the same as the hardware back key
                // without a picker shown.
                showCancelDialog();
            }
        });
        toolbar.getMenuButton().setVisibility(View.GONE);
        toolbar.getActionButton().setVisibility(View.INVISIBLE);

        realm = RealmProvider.openRealm(this);
        fileNameInput = (EditText) findViewById(R.id.uplFilename);
        radioGroup = (RadioGroup) findViewById(R.id.radioBtnList);
        recentLabel = (TextView) radioGroup.findViewById(R.id.browseRecentActionTxt);
        customLabel = (TextView) radioGroup.findViewById(R.id.chooseBrowseTxt);
        customPathInput = (EditText) findViewById(R.id.uplAltPathInput);

        Button uploadButton = (Button) findViewById(R.id.btnUpload);
        ImageView thumbImage = (ImageView) findViewById(R.id.imageThumb);
        TextView title = toolbar.getTitleView();
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.upload_navtitle);

        String recentPath = FolderRepository.getLatestPath(realm);
        // An empty latest path means no folder has been saved yet, so a private folder is created
        // and its path offered instead.
        if (recentPath.isEmpty()) {
            recentPath = FolderRepository.createPrivateFolder().getPath();
        }
        recentLabel.setText(recentPath);
        // The custom choice is a root shown in customLabel plus a subfolder typed in
        // customPathInput; both come back from what onDestroy stored last time.
        String customPath = FolderRepository.getCustomPath(this);
        customLabel.setText(customPath);
        customPathInput.setText(FolderRepository.getCustomFolder(this));

        final RelativeLayout recentCover = (RelativeLayout) findViewById(R.id.saveRecentCover);
        final RelativeLayout customCover = (RelativeLayout) findViewById(R.id.chooseCustomCover);
        // Shows the file in the preview, loading a thumbnail at a tenth of the size first and
        // keeping the image out of Glide's memory cache.
        Glide.with(this).load(new File(filePath)).thumbnail(0.1f).skipMemoryCache(true).into(thumbImage);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Each radio button carries a numeric tag: 0 selects the recent folder and any
                // other number the custom one; a tag that is not a number makes parseInt throw.
                // Only the chosen side gets a dark label and a clickable cover, and the subfolder
                // field is enabled only for the custom side.
                RadioButton button = (RadioButton) radioGroup.findViewById(i);
                int id = Integer.parseInt(button.getTag().toString());

                if (id == 0) {
                    recentLabel.setTextColor(ActivityCompat.getColor(PhotosUploader.this, R.color.black));
                    customLabel.setTextColor(ActivityCompat.getColor(PhotosUploader.this, R.color.light_gray));
                    destination = UploadDestination.RECENT;
                    recentCover.setClickable(true);
                    customCover.setClickable(false);
                    customPathInput.setEnabled(false);

                } else {
                    recentLabel.setTextColor(ActivityCompat.getColor(PhotosUploader.this, R.color.light_gray));
                    customLabel.setTextColor(ActivityCompat.getColor(PhotosUploader.this, R.color.black));
                    destination = UploadDestination.CUSTOM;
                    recentCover.setClickable(false);
                    customCover.setClickable(true);
                    customPathInput.setEnabled(true);
                }
            }
        });

        recentCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecentFoldersDialog dialog = new RecentFoldersDialog(PhotosUploader.this, realm);
                dialog.setListener(new RecentFoldersDialog.FolderPickListener() {
                    @Override
                    public void onFolderPicked(RemoteFolder folder) {
                        // Picking a folder only changes the label text; startUpload and
                        // saveRecentFolder read the path back from that label.
                        recentLabel.setText(folder.getPath());
                    }
                });
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        customCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FolderBrowseFragment fragment = new FolderBrowseFragment();
                // The back key reaches the picker through the fragment manager, which also keeps it
                // across a turn of the screen.
                pickerFragmentRef = new WeakReference<BackHandler>(fragment);

                // The picker replaces whatever is in viewContainer; while it is shown, onKeyDown
                // forwards back presses to it.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.viewContainer, fragment)
                        .commit();
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUpload();
            }
        });

        // Prefills a generated base name; buildFileName adds the suffix at upload time.
        resetFileName();
        customCover.setClickable(false);
    }

    private void showCancelDialog() {
        // Not cancelable, so back or an outside touch cannot close it; Yes returns to UploadFile
        // through returnToHome and No just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.cancel_upl_q))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.answ_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.signout_answer_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnToHome();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the folder and file path, then creates the folder before uploading. For the custom
     * choice with root "/Photos" and subfolder "trip", folderPath is "/Photos/trip"; the recent
     * choice takes the recent label as it stands.
     */
    private void startUpload() {
        String folderPath;
        String altPath = customPathInput.getText().toString().trim();
        String customRoot = customLabel.getText().toString();

        if (destination == UploadDestination.RECENT) {
            folderPath = recentLabel.getText().toString();
        } else {
            folderPath = customRoot.concat("/").concat(altPath);
        }

        // With an empty subfolder the custom path is "/Photos/", and this regex strips that one
        // trailing slash to "/Photos"; a photo named "beach" then gives "/Photos/beach.jpg".
        folderPath = folderPath.replaceAll("/$", "");
        String uplPath = folderPath.concat("/").concat(buildFileName());
        final NewFolderTask folderTask = new NewFolderTask(this, folderPath);
        PutFileTask putFileTask = new PutFileTask(this,
                new PutFileEntity(filePath, uplPath, false), null);

        // The request is built here but only started from the folder callback, so no data is sent
        // until the folder step has answered.
        final MultipartUploadRequest uploadRequest = putFileTask.buildUploadService();
        // A horizontal bar driven by uploadReceiver.onProgress; the number format is cleared so
        // only the percentage shows, and it cannot be dismissed except through its cancel button.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.Loading) + "...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setCancelable(false);

        folderTask.setCallback(new Callback<NewFolderResponse>() {
            @Override
            public void onResult(String message, Exception error, NewFolderResponse result) {
                // Results that arrive after the activity began finishing are dropped, and so are
                // cancellations from the dialog's cancel button.
                if (!isFinishing()) {
                    if (error != null && error instanceof CancellationException) {
                        return;
                    }

                    // The message is mapped to an error code once, used both for the go-ahead
                    // check and for the failure text.
                    int errcode = ErrorCodes.toErrorCode(message);
                    String errMsg = ErrorCodes.getErrorMessage(PhotosUploader.this, errcode);

                    // The upload goes ahead when the folder call reports success, or when its
                    // error code is not fatal; only a fatal code ends the flow here.
                    if ((result != null && result.status) || !ErrorCodes.isFatal(errcode)) {
                        try {
                            // The id is kept so the cancel button and onDestroy can stop this
                            // upload.
                            uploadId = uploadRequest.startUpload();

                        } catch (Exception e) {
                            // If the service refuses the request, the progress dialog closes and a
                            // generic failure is shown.
                            Logger.log(e.getLocalizedMessage());
                            progressDialog.dismiss();

                            new AlertDialog.Builder(PhotosUploader.this)
                                    .setTitle(R.string.upload_failed)
                                    .setMessage(getString(R.string.error_unknown))
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    }).create().show();
                        }
                    } else {
                        progressDialog.dismiss();

                        new AlertDialog.Builder(PhotosUploader.this)
                                .setTitle(R.string.upload_failed)
                                .setMessage(errMsg)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                }).create().show();
                    }
                }
            }
        });

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel stops the folder task and, if the upload has already started, the upload
                // itself.
                folderTask.cancel();
                if (uploadId != null) {
                    UploadService.stopUpload(uploadId);
                }
            }
        });

        // The dialog is shown before the task runs, so it is on screen when the callback or upload
        // events arrive.
        progressDialog.show();
        folderTask.execute();
    }

    /**
     * Stores the folder just used so it is offered as the latest path next time. For the custom
     * choice the subfolder is appended only when not empty: root "/Photos" with "trip" saves
     * "/Photos/trip", with an empty subfolder "/Photos".
     */
    private void saveRecentFolder() {
        if (destination == UploadDestination.RECENT) {
            FolderRepository.saveFolder(realm, new RemoteFolder("", recentLabel.getText().toString()));

        } else {
            String path = customPathInput.getText().toString().trim();
            String result = customLabel.getText().toString();

            if (!path.isEmpty()) {
                result = result.concat("/").concat(path);
            }
            FolderRepository.saveFolder(realm, new RemoteFolder("", result));
        }
    }

    /**
     * Turns upload service events into progress updates and result dialogs; every ending closes
     * the progress dialog created in startUpload.
     */
    private final UploadServiceBroadcastReceiver uploadReceiver= new UploadServiceBroadcastReceiver() {
        @Override
        public void onProgress(final String uploadId, final long uploaded, final long total) {
            super.onProgress(uploadId, uploaded, total);
            // Integer division, for example 512 of 2048 bytes gives 51200 / 2048 = 25 percent.
            progressDialog.setProgress((int) ((uploaded * 100) / total));
        }

        @Override
        public void onCompleted(final String uploadId, final int serverResponseCode,
                      final byte[] serverResponseBody) {

            // The reply body is read as JSON into PutFileResponse. A parse failure leaves response
            // null and shows the generic error; status true means success; otherwise errmsg is
            // written to the log file and mapped to a readable message.
            progressDialog.dismiss();
            Logger.log("Upload with ID " + uploadId + " is completed: " + serverResponseCode + ", ");

            PutFileResponse response;
            try {
                Gson gson = new Gson();
                response = gson.fromJson(new String(serverResponseBody), PutFileResponse.class);
            } catch (Exception ex) {
                Logger.log(ex.getLocalizedMessage());
                response = null;
            }

            if (response == null) {
                new AlertDialog.Builder(PhotosUploader.this)
                        .setTitle(R.string.upload_failed)
                        .setMessage(getString(R.string.error_unknown))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).create().show();

            } else if (response.status) {
                new AlertDialog.Builder(PhotosUploader.this)
                        .setTitle(R.string.upload_successful)
                        .setMessage(getString(R.string.file_uploaded_msg))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The folder is saved only once the success dialog is closed, then
                                // UploadFile restarts in a fresh task so back does not return
                                // here.
                                saveRecentFolder();
                                Intent homeActivity = new Intent(PhotosUploader.this, UploadFile.class);
                                homeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                PhotosUploader.this.finish();
                                PhotosUploader.this.startActivity(homeActivity);
                            }
                        }).create().show();

            } else {
                Logger.writeLogFile(response.errmsg);
                int errcode = ErrorCodes.toErrorCode(response.errmsg);
                String msg = ErrorCodes.getErrorMessage(PhotosUploader.this, errcode);

                new AlertDialog.Builder(PhotosUploader.this)
                        .setTitle(R.string.upload_failed)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).create().show();
            }
        }

        @Override
        public void onError(final String uploadId, final Exception exception) {
            // Transport errors end the same way as an unreadable reply, with the generic message.
            Logger.log("Error in upload with ID: " + uploadId + ". " + exception.getLocalizedMessage());
            progressDialog.dismiss();

            new AlertDialog.Builder(PhotosUploader.this)
                    .setTitle(R.string.upload_failed)
                    .setMessage(getString(R.string.error_unknown))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).create().show();

        }

        @Override
        public void onProgress(final String uploadId, final int progress) {
            Logger.log( "Upload progress " + progress);
        }

        @Override
        public void onCancelled(final String uploadId) {
        }
    };

    private void resetFileName() {
        // Passes the media type so the generated base name follows it.
        String filename = AppUtils.createMediaBaseName(uploadType);
        fileNameInput.setText(filename);
    }

    /**
     * Empty input falls back to a full generated name from AppUtils. Otherwise the suffix follows
     * uploadType: "beach" gives "beach.jpg" for type 0 and "beach.mp4" for any other type. The
     * text is not trimmed, so spaces stay in the name.
     */
    private String buildFileName() {
        String result;
        String filename = fileNameInput.getText().toString();

        if (filename.isEmpty()) {
            result = AppUtils.createMediaFileName(uploadType);

        } else {
            if (uploadType == 0) {
                result = filename.concat(".jpg");

            } else {
                result = filename.concat(".mp4");
            }
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both custom fields are stored so the next onCreate shows them again.
        FolderRepository.setCustomPath(this, customLabel.getText().toString().trim());
        FolderRepository.setCustomFolder(this, customPathInput.getText().toString().trim());

        // The dialog is dismissed so it does not outlive the window, and any upload started here
        // is stopped.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (uploadId != null) {
            UploadService.stopUpload(uploadId);
        }
        // The Realm opened in onCreate is closed here, so no Realm work may follow in this
        // activity.
        realm.close();
        uploadReceiver.unregister(this);
    }

    /**
     * NEW_TASK with CLEAR_TASK drops every activity in this task, leaving UploadFile as the only
     * screen.
     */
    private void returnToHome() {
        Intent homeActivity = new Intent(PhotosUploader.this, UploadFile.class);
        homeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PhotosUploader.this.finish();
        PhotosUploader.this.startActivity(homeActivity);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the fragment in viewContainer when one is shown, and that fragment must
        // implement BackHandler for the cast to work. Without a fragment it asks whether to
        // cancel. Other keys get the default handling.
        boolean done = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentById(R.id.viewContainer);

            if (fragment != null) {
                ((BackHandler) fragment).handleBack();

            } else {
                showCancelDialog();
            }

        } else {
            done = super.onKeyDown(keyCode, event);
        }

        return done;
    }

    @Override
    public void onPathSelected(String path) {
        // Called by the folder picker; the new root feeds startUpload and saveRecentFolder, and
        // onDestroy stores it.
        customLabel.setText(path);
    }
}
