/*
 * Lets the user pick a destination folder and copies into it the items passed in through the
 * launching intent. The screen starts at the root listing. Each tap on a folder pushes its name
 * onto folderStack and a label onto breadcrumbs, then loadFolder fetches that path and
 * displayEntries fills the list; the back key pops both lists together. Choosing a folder queues
 * one CopyFileTask per selected item in copyBatch, and copyCallback reports each result, showing a
 * summary once the queue is empty. The add-folder button creates a subfolder in the current folder
 * and reloads the listing.
 */
package com.sellevex.estorage;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.CompanyData;
import com.sellevex.estorage.model.CopyFileEntity;
import com.sellevex.estorage.model.CopyFileResponse;
import com.sellevex.estorage.model.DestroyActivity;
import com.sellevex.estorage.model.NewFolderResponse;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.service.ErrorCodes;
import com.sellevex.estorage.tasks.Callback;
import com.sellevex.estorage.tasks.CopyFileTask;
import com.sellevex.estorage.tasks.FileListLoader;
import com.sellevex.estorage.tasks.NewFolderDialog;
import com.sellevex.estorage.tasks.TaskQueue;
import com.sellevex.estorage.util.Logger;
import com.sellevex.fileapi.AppUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CopyFile extends ListActivity {

    private String sourcePath;
    /**
     * Rows handed over by the caller; the name is read from index 0 and the type from index 3,
     * where "folder" marks a directory.
     */
    private List<String[]> selectedItems;
    private TextView pathView;
    /**
     * Rows of the folder currently shown, in list order; entryNames holds their names at the same
     * positions, so one list position indexes both.
     */
    private ArrayList<String[]> entries;
    private List<String> entryNames = null;
    /**
     * Folder names from the root down to the current folder; an empty list means the root. It is
     * kept in step with breadcrumbs, one label per pushed name.
     */
    private List<String> folderStack = new ArrayList<String>();
    /**
     * Labels joined, with no separator, into the path header; element 0 is a heading rather than a
     * folder name.
     */
    private List<String> breadcrumbs = new ArrayList<String>();
    private AuthData authData;
    private ProgressDialog progressDialog;
    private String rootPath = "/";
    private Button chooseFolderButton;
    /**
     * Copy requests for one confirmed selection; copyCallback treats an empty queue as the sign
     * that the last request has reported.
     */
    private TaskQueue<CopyFileResponse> copyBatch;
    private EditBarHolder pathHeader;
    private ImageButton cancelButton;
    /**
     * Comma-joined file names of the copies that succeeded in the current batch; reset each time a
     * destination is chosen.
     */
    private String copiedNames = "";
    private ImageButton addFolderButton;
    /**
     * Creates a folder under the folder being viewed. On success it reloads the same path so the
     * new folder appears; on failure it shows the server's errmsg only while the activity is still
     * active.
     */
    private View.OnClickListener addFolderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NewFolderDialog dialog = new NewFolderDialog(
                    CopyFile.this,
                    buildCurrentPath());

            dialog.setCallback(new Callback<NewFolderResponse>() {
                @Override
                public void onResult(
                        String errorCode,
                        Exception exception,
                        NewFolderResponse response) {
                    if (response.status) {
                        loadFolder(buildCurrentPath());
                    }
                    else {
                        AppUtils.showAlertIfActive(
                                CopyFile.this,
                                "",
                                response.errmsg);
                    }
                }
            });
            dialog.showDialog();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explorer_list);

        Bundle bExtras = getIntent().getExtras();
        sourcePath = bExtras.getString("Path");
        // The cast is unchecked, so every element must be a String[] with at least four entries,
        // because index 3 is read when copying.
        selectedItems = (List<String[]>) bExtras.getSerializable("SelectedItems");
        authData = AccountManager.getInstance().getAuthData();

        setupViews();
    }

    /**
     * Reuses the explorer's list layout, so its edit buttons are disabled and its footer hidden.
     * The choose button starts dimmed and disabled until a folder has been opened.
     */
    public void setupViews() {
        RelativeLayout chooseFolderLayout = (RelativeLayout) findViewById(R.id.layout_chooseFolder);
        chooseFolderLayout.setVisibility(View.VISIBLE);
        chooseFolderLayout.setBackgroundColor(Color.BLACK);

        Button btnDrop = (Button) findViewById(R.id.btnDrop);
        Button btnCopy = (Button) findViewById(R.id.btnCopy);
        Button btnRename = (Button) findViewById(R.id.btnRename);
        Button btnDelete = (Button) findViewById(R.id.btnDelete);
        addFolderButton = (ImageButton) findViewById(R.id.addFolderBtn);
        pathHeader = new EditBarHolder(this);
        cancelButton = pathHeader.getCancelButton();
        pathHeader.showCancelMode();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToExplorer();
            }
        });
        addFolderButton.setOnClickListener(addFolderListener);

        btnDrop.setEnabled(false);
        btnCopy.setEnabled(false);
        btnRename.setEnabled(false);
        btnDelete.setEnabled(false);

        chooseFolderButton = (Button) findViewById(R.id.btn_chooseFolder);
        chooseFolderButton.setEnabled(false);
        chooseFolderButton.setAlpha(0.5f);
        // The queue is built before the click listener below can enqueue anything, and it routes
        // every result to copyCallback.
        copyBatch = new TaskQueue<CopyFileResponse>(copyCallback);

        chooseFolderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // copy destination selected, build copy file request
                copiedNames = "";
                progressDialog = new ProgressDialog(CopyFile.this);
                progressDialog.setMessage(getString(R.string.Loading) + "...");
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(true);
                progressDialog.show();
                String destinationPath = "";
                // Builds the destination with a trailing slash. For folderStack
                // ["Docs","Reports"], the first pass gives "/Docs/" and the second gives
                // "/Docs//Reports/", which the replace turns into "/Docs/Reports/".
                for (int i = 0; i < folderStack.size(); i++) {
                    String tempPath = "/" + folderStack.get(i);
                    destinationPath = (destinationPath + tempPath + "/").replace("//", "/");
                }
                List<String> fileNames = new ArrayList<String>();
                for (int i = 0; i < selectedItems.size(); i++) {
                    // Folders are sent with a trailing slash, so "Photos" becomes "Photos/", which
                    // separates them from files in the request. fileNames grows by one on each
                    // pass, so get(i) returns the name just added.
                    if (selectedItems.get(i)[3].equalsIgnoreCase("folder")) {
                        fileNames.add(selectedItems.get(i)[0] + "/");
                    } else {
                        fileNames.add(selectedItems.get(i)[0]);
                    }
                    copyBatch.enqueue(
                            new CopyFileTask(
                                    CopyFile.this,
                                    new CopyFileEntity(fileNames.get(i), destinationPath, sourcePath)
                            )
                    );
                }
                // Only starts the queue; each task's outcome arrives later through copyCallback.
                copyBatch.runNext();
            }
        });

        ViewFlipper vfFooter = (ViewFlipper) findViewById(R.id.footerFlipper);
        vfFooter.setVisibility(View.INVISIBLE);

        breadcrumbs.clear();
        folderStack.clear();

        breadcrumbs.add(getResources().getText(R.string.copy_instruction).toString());

        loadFolder(rootPath);
        pathView = (TextView) findViewById(R.id.path);
    }

    /**
     * Produces the same trailing-slash form as the destination path, for example "/Docs/" for
     * ["Docs"]. With an empty stack it returns "", not "/".
     */
    private String buildCurrentPath() {
        String path = "";

        for (int i = 0; i < folderStack.size(); i++) {
            String subPath = "/" + folderStack.get(i);
            path = (path + subPath + "/").replace("//", "/");
        }

        return path;
    }

    /**
     * The progress dialog cannot be cancelled, which blocks further taps while a listing loads. It
     * is dismissed before any outcome is checked. An exception shows a generic message, an error
     * code is shown as given, and a null listing changes nothing.
     */
    private void loadFolder(final String tempPath) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.Loading) + "...");
        progress.setIndeterminate(false);
        progress.setCancelable(false);
        progress.show();
        new FileListLoader(this, tempPath, new Callback<ArrayList<String[]>>() {
            @Override
            public void onResult(
                    String errorCode,
                    Exception exception,
                    ArrayList<String[]> folderItems) {
                progress.dismiss();

                if (exception != null) {
                    AppUtils.showAlert(
                            CopyFile.this,
                            "",
                            getString(R.string.error_unknown));
                }
                else if (errorCode != null) {
                    AppUtils.showAlert(
                            CopyFile.this,
                            "",
                            errorCode);
                }
                else if (folderItems != null) {
                    displayEntries(tempPath, folderItems);
                }
            }
        }).loadFiles();
    }

    /**
     * Does nothing once the activity is finishing. The first row of folderItems is a header:
     * "true" at index 0 means the rest are entries, while anything else puts an error message at
     * index 1 and leaves the list empty.
     */
    private void displayEntries(String tempPath, ArrayList<String[]> folderItems) {
        if (!isFinishing()) {
            // list of file names
            entryNames = new ArrayList<String>();
            String shownPath = "";
            int folderItemsLength = 0;
            for (int j = 0; j < breadcrumbs.size(); j++) {
                shownPath = shownPath + breadcrumbs.get(j);
            }

            pathView.setText(shownPath);

            // Adding a folder is offered only below the root.
            if (tempPath.equals(rootPath)) {
                addFolderButton.setVisibility(View.GONE);
            }
            else {
                addFolderButton.setVisibility(View.VISIBLE);
            }

            if (folderItems.size() > 0) {
                entries = new ArrayList<String[]>();

                if (folderItems.get(0)[0].equals("true")) {
                    folderItemsLength = folderItems.size();
                    for (int i = 1; i < folderItemsLength; i++) {
                        entries.add(folderItems.get(i));
                        entryNames.add(folderItems.get(i)[0]);
                    }
                } else {
                    String errorMsg = folderItems.get(0)[1];
                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.icon_whatistorage)
                            .setTitle(errorMsg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
            try {
                // Names are localized only at the root, where top-level folders get display names
                // from CompanyData.
                setListAdapter(new ExplorerAdapter(
                        this,
                        tempPath.equals(rootPath),
                        R.layout.explorer_list_row,
                        entryNames,
                        shownPath));
            } catch (Exception ex) {
                Logger.log(ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Only folder rows react. The tapped name is pushed and the listing for the new path is
     * loaded. Entering any folder enables the choose button, so the root itself can never be
     * chosen as a destination.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (entries.size() != 0) {
            // if selection is a folder , navigate to folder
            String fileType = entries.get(position)[3];
            if (fileType != null && fileType.equals("folder")) {
                boolean isRoot = folderStack.size() == 0;
                String folderName = entryNames.get(position);

                String shownFolder = " > ";

                if (isRoot) {
                    shownFolder += CompanyData.localizedFolderName(folderName, this);
                }
                else {
                    shownFolder += folderName;
                }

                if (folderStack.size() < 0) {
                    breadcrumbs.clear();
                    breadcrumbs.add(getString(R.string.choose_folder_to_copy));
                } else if (folderStack.size() == 0) {
                    breadcrumbs.clear();
                    breadcrumbs.add(getString(R.string.upload_destination));
                }
                folderStack.add(folderName);
                breadcrumbs.add(shownFolder);

                // Unlike buildCurrentPath, this form has no trailing slash: ["Docs","Reports"]
                // gives "/Docs/Reports".
                String newPath = "";
                for (int k = 0; k < folderStack.size(); k++) {
                    String tempPath = "/" + folderStack.get(k);
                    Log.d("tempPath", tempPath);
                    newPath = newPath + tempPath;
                    Log.d("newPath", newPath);
                }
                loadFolder(newPath);
                chooseFolderButton.setEnabled(true);
                chooseFolderButton.setAlpha(1.0f);
                chooseFolderButton.setText(R.string.choose_btn);
            }
        }

    }

    /**
     * Shows entryNames but looks up each row's type in the outer entries list at the same
     * position, so the two lists must stay aligned.
     */
    private class ExplorerAdapter extends ArrayAdapter<String> {
        private WeakReference<Context> contextRef = null;
        private List<String> items = null;
        private int rowLayout = 0;
        private String pathPrefix = null;
        private boolean localizeNames = false;

        public ExplorerAdapter(Context context,
                               boolean localizeNames,
                               int rowLayout,
                               List<String> objects,
                               String shownPath) {

            super(context, rowLayout, objects);

            this.localizeNames = localizeNames;
            contextRef = new WeakReference<Context>(context);
            items = objects;
            this.rowLayout = rowLayout;
            pathPrefix = shownPath + " > ";
        }

        /**
         * Rows that are not folders are disabled, so taps on files never reach onListItemClick.
         */
        @Override
        public boolean isEnabled(int position) {
            return isFolderAt(position);
        }

        public boolean isFolderAt(int position) {
            String[] e = entries.get(position);

            return e[3].equals("folder");
        }

        /**
         * Recycled rows are reused; the background, icon and text are set again on every call so
         * no values carry over from an earlier row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            String fileName = items.get(position);

            if (view == null) {
                LayoutInflater inflater =
                        (LayoutInflater) contextRef.get()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(rowLayout, parent, false);
            }

            view.setBackgroundColor(ContextCompat.getColor(contextRef.get(), R.color.white));
            ImageView fileIcon = (ImageView) view.findViewById(R.id.icon);
            FileIconResolver.setSmallFileIcon(
                    fileName,
                    fileIcon,
                    entries,
                    position);

            String rowText = localizeNames ?
                    CompanyData.localizedFolderName(fileName, getContext()) :
                    fileName;

            TextView rowTextView = (TextView) view.findViewById(R.id.rowtext);
            rowTextView.setText(rowText);
            rowTextView.setTag("textView" + position);
            return view;
        }
    }

    /**
     * Back goes up one level by popping both lists. Reaching the root dims the choose button and
     * reloads the root; at the root itself it leaves for the explorer. The key is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (folderStack.size() > 0) {
                    breadcrumbs.remove(breadcrumbs.size() - 1);
                    folderStack.remove(folderStack.size() - 1);
                    if (folderStack.size() == 0) {
                        chooseFolderButton.setEnabled(false);
                        chooseFolderButton.setAlpha(0.5f);
                        chooseFolderButton.setText(R.string.copy_instruction);

                        loadFolder(rootPath);
                    } else {
                        String path = "";
                        for (int i = 0; i < folderStack.size(); i++) {
                            String tempPath = "/" + folderStack.get(i);
                            path = path + tempPath;
                        }
                        loadFolder(path);
                    }
                } else {
                    returnToExplorer();
                }
            } catch (Exception ex) {
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * EventBus calls this for posted DestroyActivity events; it drops the navigation state by
     * replacing the lists with empty ones.
     */
    public void onEvent(DestroyActivity destroyActivity) {
        entryNames = new ArrayList<String>();
        folderStack = new ArrayList<String>();
        breadcrumbs = new ArrayList<String>();
    }

    /**
     * Closes this screen and brings an existing explorer to the front rather than stacking a new
     * one, with no transition animation.
     */
    private void returnToExplorer() {
        Intent explorerIntent = new Intent(this, Explorer.class);
        explorerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        explorerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        finish();
        startActivity(explorerIntent);
    }

    /**
     * Runs once per finished copy. The progress dialog closes only when the queue is empty. A
     * success appends the name, giving "a.txt,Photos/" after two copies, and on the last result a
     * summary leads back to the explorer. A failure shows a dialog naming that file and maps
     * errorCode to a message through ErrorCodes.
     */
    private Callback<CopyFileResponse> copyCallback = new Callback<CopyFileResponse>() {
        @Override
        public void onResult(
                String errorCode,
                Exception exception,
                CopyFileResponse response) {
            if (!isFinishing()) {
                if (copyBatch.isEmpty() && progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (errorCode == null && exception == null) {
                    if (copiedNames.isEmpty()) {
                        copiedNames = copiedNames.concat(response.filename);
                    }
                    else {
                        copiedNames = copiedNames
                                .concat(",")
                                .concat(response.filename);
                    }

                    if (copyBatch.isEmpty()) {
                        String message = getString(R.string.success_copy);

                        new AlertDialog.Builder(CopyFile.this)
                                .setTitle(R.string.success_title_copy_file)
                                .setMessage(message)
                                .setCancelable(false)
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        returnToExplorer();
                                    }
                                })
                                .create()
                                .show();
                    }
                }
                else {
                    int code = ErrorCodes.toErrorCode(errorCode);
                    String message = ErrorCodes.getErrorMessage(CopyFile.this, code);

                    new AlertDialog.Builder(CopyFile.this)
                            .setTitle(getString(R.string.copy_failed, response.filename))
                            .setMessage(message)
                            .setCancelable(false)
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }

                            })
                            .create()
                            .show();
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the screen returns to the foreground, so the check prevents
        // registering twice; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
