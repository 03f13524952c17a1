/*
 * Lets the user choose a remote destination for a batch of local files, passed in the "pathList"
 * extra, and hands both to UploadMultiple. A radio group switches sourceMode between two sources.
 * One is a recent folder, shown in recentText and changed through RecentFoldersDialog. The other
 * is a custom root in customText plus a typed subfolder, with the root arriving through
 * onPathSelected from the fragment placed in viewContainer. startUpload builds the destination
 * from whichever mode is active, while onDestroy persists the choice and the custom fields and
 * then closes the Realm opened in onCreate. Back goes to the visible fragment, or else asks
 * whether to cancel, which restarts at UploadFile.
 */
package com.sellevex.estorage.photos;

import android.app.AlertDialog;
import android.support.v4.content.ContextCompat;
import org.apache.commons.io.FilenameUtils;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.sellevex.estorage.UploadMultiple;
import com.sellevex.estorage.FileIconResolver;
import com.sellevex.estorage.db.FolderRepository;
import com.sellevex.estorage.db.RealmProvider;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.RemoteFolder;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.widgets.ToolbarHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

import io.realm.Realm;

public class MultiplePhotosUploader extends AppCompatActivity implements PathListener {

    /**
     * Suffixes are lowercase and include the dot; updateThumbnail matches them with endsWith, so
     * the check is case sensitive and "a.JPG" does not match.
     */
    private static final String[] extensions = new String[]{
        ".jpeg", ".jpg", ".gif", ".png",
        ".avi", ".flv", ".m4v", ".mov", ".mp4", ".mpg", ".wmv", ".mkv"
    };

    private RadioGroup modeGroup;
    private EditText customPathInput;
    private ImageView thumbImage;

    private Realm realm;

    private TextView recentText, customText;

    /**
     * Held weakly so this activity does not keep a replaced fragment alive.
     */
    private WeakReference<BackHandler> fragmentRef; //CALLBACK FROM FRAGMENT

    private ArrayList<String> pathList = new ArrayList<String>();

    private AuthData authData;
    private ToolbarHelper header;
    private String stateKey = "UPLOAD_STATE";

    /**
     * Starts as RECENT to match the initial clickable states set at the end of onCreate; the radio
     * listener is the only place that changes it.
     */
    private SourceMode sourceMode = SourceMode.RECENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiple_photo_upload);

        // Cleared before filling so pathList holds exactly the intent's list.
        pathList.clear();
        pathList.addAll(getIntent().getStringArrayListExtra("pathList"));

        authData = AccountManager.getInstance().getAuthData();

        header = new ToolbarHelper(this);
        header.setupToolbar();
        header.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MultiplePhotosUploader.this);
                builder.setMessage(getString(R.string.cancel_upl_q)).setCancelable(false)
                .setNegativeButton(getString(R.string.answ_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.signout_answer_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        cancelUpload();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        header.getMenuButton().setVisibility(View.GONE);
        header.getActionButton().setVisibility(View.INVISIBLE);


        realm = RealmProvider.openRealm(this);

        modeGroup = (RadioGroup) findViewById(R.id.radioBtnList);

        recentText = (TextView) modeGroup.findViewById(R.id.browseRecentActionTxt);
        customText = (TextView) modeGroup.findViewById(R.id.chooseBrowseTxt);

        customPathInput = (EditText) findViewById(R.id.uplAltPathInput);

        TextView filesNumber = (TextView) findViewById(R.id.fileCounter);
        // The counter shows how many files were passed in.
        filesNumber.setText(String.valueOf(pathList.size()));

        Button uploadButton = (Button) findViewById(R.id.btnUpload);

        thumbImage = (ImageView) findViewById(R.id.imageThumb);

        TextView title = header.getTitleView();
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.upload_navtitle);

        // When no recent folder is known, the path of the folder returned by createPrivateFolder
        // is shown instead, so recentText always holds a destination for RECENT mode.
        String recent = FolderRepository.getLatestPath(realm);
        if (recent.isEmpty()) {
            recent = FolderRepository.createPrivateFolder().getPath();
        }
        recentText.setText(recent);

        // Restores the custom root and subfolder that onDestroy stored the last time this screen
        // closed.
        String customPath = FolderRepository.getCustomPath(MultiplePhotosUploader.this);
        customText.setText(customPath);
        customPathInput.setText(FolderRepository.getCustomFolder(MultiplePhotosUploader.this));

        final RelativeLayout saveRecentCover = (RelativeLayout) findViewById(R.id.saveRecentCover);
        final RelativeLayout chooseCustomCover = (RelativeLayout) findViewById(R.id.chooseCustomCover);

        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedRadio = (RadioButton) group.findViewById(checkedId);
                // Each radio button is expected to carry a numeric tag, since parseInt throws
                // otherwise. Tag 0 selects RECENT and any other number selects CUSTOM.
                int typeId = Integer.parseInt(checkedRadio.getTag().toString());

                if (typeId == 0) {
                    recentText.setTextColor(ContextCompat.getColor(MultiplePhotosUploader.this, R.color.black));
                    customText.setTextColor(ContextCompat.getColor(MultiplePhotosUploader.this, R.color.light_gray));

                    sourceMode = SourceMode.RECENT;

                    // Only the active source's row can be tapped and the subfolder field is
                    // editable only in CUSTOM mode, so the inactive source cannot be changed.
                    saveRecentCover.setClickable(true);
                    chooseCustomCover.setClickable(false);
                    customPathInput.setEnabled(false);
                }
                else {
                    recentText.setTextColor(ContextCompat.getColor(MultiplePhotosUploader.this, R.color.light_gray));
                    customText.setTextColor(ContextCompat.getColor(MultiplePhotosUploader.this, R.color.black));

                    sourceMode = SourceMode.CUSTOM;

                    saveRecentCover.setClickable(false);
                    chooseCustomCover.setClickable(true);
                    customPathInput.setEnabled(true);
                }
            }
        });

        saveRecentCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecentFoldersDialog recentsDialog = new RecentFoldersDialog(MultiplePhotosUploader.this, realm);
                recentsDialog.setListener(new RecentFoldersDialog.FolderPickListener() {
                    @Override
                    public void onFolderPicked(RemoteFolder folder) {
                        // A picked recent folder only updates the displayed text; startUpload and
                        // saveRemoteFolder read it back from recentText.
                        recentText.setText(folder.getPath());
                    }
                });
                recentsDialog.setCanceledOnTouchOutside(true);
                recentsDialog.show();
            }
        });

        chooseCustomCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FolderBrowseFragment fragment = new FolderBrowseFragment();
                // The fragment replaces whatever occupies viewContainer, which is how onKeyDown
                // later finds it to route back presses.
                fragmentRef = new WeakReference<BackHandler>(fragment);

                MultiplePhotosUploader.this.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.viewContainer, fragment)
                        .commit();
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpload();
            }
        });

        // Matches the default RECENT mode until the radio listener runs.
        chooseCustomCover.setClickable(false);

        updateThumbnail();
    }

    /**
     * Same confirmation as the toolbar back button: "no" just closes the dialog, "yes" calls
     * cancelUpload.
     */
    private void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MultiplePhotosUploader.this);
        builder.setMessage(getString(R.string.cancel_upl_q)).setCancelable(false)
        .setNegativeButton(getString(R.string.answ_negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        })
        .setPositiveButton(getString(R.string.signout_answer_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                cancelUpload();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void startUpload() {
        // RECENT uses the recent path as is; CUSTOM joins root, "/" and the untrimmed subfolder
        // text. For example, root "/Docs" with subfolder "Trip" gives "/Docs/Trip".
        String rootPath = sourceMode == SourceMode.RECENT ? recentText.getText().toString() : customText.getText().toString().concat("/").concat(customPathInput.getText().toString());
        // Strips one trailing slash, so an empty subfolder turns "/Docs/" into "/Docs"; "/Docs//"
        // would keep one slash.
        final String destPath = rootPath.replaceAll("/$", "");

        Intent intent = new Intent(MultiplePhotosUploader.this, UploadMultiple.class);
        intent.putStringArrayListExtra("pathList", pathList);
        intent.putExtra("uploadPath", destPath);
        startActivity(intent);
        // Finishing triggers onDestroy, which saves the chosen folder after the upload screen has
        // been started.
        MultiplePhotosUploader.this.finish();
    }

    /**
     * Called from onDestroy, so the folder is stored whenever the activity is destroyed, including
     * after a cancel. It is saved with an empty name.
     */
    private void saveRemoteFolder() {
        if (sourceMode == SourceMode.RECENT) {
            RemoteFolder recentFolder = new RemoteFolder("", recentText.getText().toString());
            FolderRepository.saveFolder(realm, recentFolder);
        }
        else {
            String customFolder = customPathInput.getText().toString().trim();
            String customRoot = customText.getText().toString();
            String customFull = customRoot;
            // Unlike startUpload, the subfolder is trimmed here and the slash is added only when
            // it is non-empty, so root "/Docs" with subfolder "  " is saved as "/Docs".
            if (!customFolder.isEmpty()) {
                customFull = customRoot.concat("/").concat(customFolder);
            }
            RemoteFolder chosenFolder = new RemoteFolder("", customFull);
            FolderRepository.saveFolder(realm, chosenFolder);
        }
    }

    /**
     * The first path ending in a known media extension becomes a 100x100 Glide thumbnail and ends
     * the method. Otherwise the icon depends on how many distinct extensions were seen.
     */
    private void updateThumbnail() {
        HashSet<String> foundExtensions = new HashSet<>();
        for (String path : pathList) {
            for (String ext : extensions) {
                if (path.endsWith(ext)) {
                    Glide.with(this).load(new File(path)).override(100, 100).skipMemoryCache(true).into(thumbImage);
                    return;
                }
                // Recorded once per extension tried, but the set keeps one entry per distinct
                // extension.
                String extension = FilenameUtils.getExtension(new File(path).getName());
                if (extension != null) foundExtensions.add(extension);
            }
        }
        // Two or more different extensions, e.g. "a.pdf" and "b.doc", show the generic multi-file
        // icon.
        if (foundExtensions.size() > 1) thumbImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.big_file_files2));
        else {
            // Reached only when no path matched a media extension and at most one distinct
            // extension was seen; relies on pathList holding at least one entry.
            File firstFile = new File(pathList.get(0));
            thumbImage.setImageDrawable(ContextCompat.getDrawable(this, FileIconResolver.getBigFileIconRes(firstFile.getName())));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Persisting happens before realm.close() because saveRemoteFolder writes through this
        // Realm.
        saveRemoteFolder();
        FolderRepository.setCustomPath(this, customText.getText().toString().trim());
        FolderRepository.setCustomFolder(this, customPathInput.getText().toString().trim());

        realm.close();
    }

    /**
     * Returns to UploadFile as the only activity of a new task; finish runs first so this screen
     * is removed either way.
     */
    private void cancelUpload() {
        Intent intent = new Intent(MultiplePhotosUploader.this, UploadFile.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MultiplePhotosUploader.this.finish();
        startActivity(intent);
    }

    enum SourceMode {
        RECENT, CUSTOM
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key goes to the fragment in viewContainer when one is present, which must
            // implement BackHandler for the cast. Otherwise the cancel dialog is shown. The event
            // is not passed to super, so the default back handling does not run from here.
            if (getSupportFragmentManager().findFragmentById(R.id.viewContainer) != null) ((BackHandler) getSupportFragmentManager().findFragmentById(R.id.viewContainer)).handleBack();
            else showCancelDialog();
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }

        return returnValue;
    }

    @Override
    public void onPathSelected(String rootPath) {
        // Only the custom root changes here; the typed subfolder is kept and appended later.
        customText.setText(rootPath);
    }

}
