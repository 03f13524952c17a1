package com.sellevex.estorage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.support.v4.content.ContextCompat;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.fileapi.AppUtils;
import com.sellevex.fileapi.FileApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Drives the edit-mode footer of a file list. It tracks selected rows by list position and runs
 * drop, delete, copy and rename on them against the current folder.
 */
public class SelectionFooter {

    private Button dropButton, deleteButton, copyButton, renameButton;
    private EditBarHolder footerController;
    private ImageButton toggleButton;
    private ViewFlipper footerFlipper;
    /**
     * Keyed by list position, with the fileList rows at those positions as values. HashMap
     * iteration does not follow list order.
     */
    private HashMap<Integer, String[]> selectedItems = new HashMap<Integer, String[]>();
    private TextView pathText;
    private String currentPath;
    private Activity activity;
    private ProgressDialog progressDialog;
    private int pendingCount = 0;
    private ArrayList<String[]> fileList;

    /**
     * populates the fields needed by the selection footer to function
     *
     * @param activity the activity hosting the listView
     */
    public SelectionFooter(Activity activity) {
        this.activity = activity;

        // gets header holder
        footerController = new EditBarHolder(this.activity);
        // refers to the cancelButton and toggle button
        toggleButton = footerController.getCancelButton();
        footerFlipper = (ViewFlipper) this.activity.findViewById(R.id.footerFlipper);
        // This class shows child 1 while selecting; leaveSelection switches back to child 0.
        footerFlipper.setDisplayedChild(1);

        dropButton = (Button) this.activity.findViewById(R.id.btnDrop);
        deleteButton = (Button) this.activity.findViewById(R.id.btnDelete);
        copyButton = (Button) this.activity.findViewById(R.id.btnCopy);
        renameButton = (Button) this.activity.findViewById(R.id.btnRename);

        // Buttons start disabled; updateCounts enables them once at least one row is selected.
        disableButtons();
        bindListeners();
    }

    /**
     * binds the footer button handlers
     */
    public void bindListeners() {

        dropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every action checks connectivity first and only shows an alert when offline.
                if (AppUtils.hasConnectivity(activity)) {
                    Intent intent = new Intent(activity, DropFile.class);
                    intent.putExtra("Path", currentPath);
                    // The map values are copied into an ArrayList so they can go into the intent
                    // as a Serializable extra.
                    intent.putExtra("SelectedItems", new ArrayList<String[]>(selectedItems.values()));
                    activity.startActivity(intent);
                }
                else {
                    AppUtils.showAlert(activity, (String) activity.getResources().getText(R.string.connection_error_title),
                            (String) activity.getResources().getText(R.string.connection_error_mess));
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.hasConnectivity(activity)) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // Not cancelable, so only Cancel or OK closes the confirmation.
                        builder.setMessage((String) activity.getResources().getText(R.string.delete_selected_file))
                                .setCancelable(false)
                                .setNegativeButton((String) activity.getResources().getText(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        builder.setPositiveButton((String) activity.getResources().getText(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        int size = selectedItems.size();
                                        // One progress dialog and the total count are shared by
                                        // every deleteItem call. There is one call per selected
                                        // row, using the row's first element.
                                        progressDialog = new ProgressDialog(activity);
                                        AuthData authData = AccountManager.getInstance()
                                                .getAuthData();
                                        Iterator iter = selectedItems.entrySet().iterator();
                                        while (iter.hasNext()) {
                                            Map.Entry entry = (Map.Entry) iter.next();
                                            String[] value = (String[]) entry.getValue();

                                            // deletes items
                                            FileApi.deleteItem(authData.server, authData.session, currentPath,
                                                    value[0], progressDialog, activity,
                                                    size, footerFlipper);
                                        }
                                    }
                                });
                        builder.create().show();
                    } catch (Resources.NotFoundException e) {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    AppUtils.showAlert(activity,
                            (String) activity.getResources().getText(R.string.connection_error_title),
                            (String) activity.getResources().getText(R.string.connection_error_mess));
                }
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.hasConnectivity(activity)) {
                    // displays picker
                    RelativeLayout copyRelativeLayout = (RelativeLayout) activity.findViewById(R.id.layout_chooseFolder);
                    // Copy takes two steps: this shows the folder picker and disables the footer,
                    // and the picker button then starts CopyFile.
                    copyRelativeLayout.setVisibility(View.VISIBLE);

                    // disables footer selection buttons
                    disableButtons();

                    Button pickCopyFolder = (Button) activity.findViewById(R.id.btn_chooseFolder);
                    // The listener is replaced on each copy tap. selectedItems is read when the
                    // picker button is tapped, not now.
                    pickCopyFolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, CopyFile.class);
                            intent.putExtra("Path", currentPath);
                            intent.putExtra("SelectedItems", new ArrayList<String[]>(selectedItems.values()));
                            activity.startActivity(intent);
                        }
                    });
                }
                else {

                    AppUtils.showAlert(activity,
                            (String) activity.getResources().getText(R.string.connection_error_title),
                            (String) activity.getResources().getText(R.string.connection_error_mess));
                }
            }
        });

        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.hasConnectivity(activity)) {
                    Intent intent = new Intent(activity, RenameFile.class);
                    intent.putExtra("Path", currentPath);
                    // Rename passes the same data under "RenameItems" rather than "SelectedItems".
                    intent.putExtra("RenameItems", new ArrayList<String[]>(selectedItems.values()));
                    activity.startActivity(intent);
                }
                else {
                    AppUtils.showAlert(activity,
                            (String) activity.getResources().getText(R.string.connection_error_title),
                            (String) activity.getResources().getText(R.string.connection_error_mess));
                }
            }
        });
    }


    /**
     * displays the footer according to the current folder
     *
     * @param currentFolderListView the currently viewed list of folders and files
     * @param currentFolderPath     the current path being viewed
     * @param fileList              an ArrayList containing filenames and file paths of files in the current folder
     */
    public void loadFolder(ListView currentFolderListView, String currentFolderPath, ArrayList<String[]> fileList) {
        this.fileList = fileList;

        footerFlipper = (ViewFlipper) activity.findViewById(R.id.footerFlipper);
        footerFlipper.setDisplayedChild(1);

        // shows the checkboxes and hides the row menu buttons
        int childCount = currentFolderListView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            LinearLayout currentListLayout = (LinearLayout) currentFolderListView.getChildAt(i);
            currentListLayout.setBackgroundColor(Color.WHITE);
            // The row layout is fixed: child 0 must be the CheckBox and child 3 the row-menu
            // ImageButton, or these casts throw.
            CheckBox checkBox = (CheckBox) currentListLayout.getChildAt(0);
            checkBox.setEnabled(true);
            checkBox.setChecked(false);
            checkBox.setVisibility(View.VISIBLE);
            ImageButton imageButton = (ImageButton) currentListLayout.getChildAt(3);
            imageButton.setEnabled(false);
            imageButton.setVisibility(View.INVISIBLE);

        }

        pathText = footerController.getCancelText();
        footerController.showButton(toggleButton, pathText);

        currentPath = currentFolderPath;
        // Selection always starts empty for a newly loaded folder.
        selectedItems.clear();
    }


    /**
     * updates relevant UI when no files are selected
     *
     * @param activity                 the currently active activity
     * @param currentFolderListView    the ListView containing the currently viewed folder
     * @param explorerSelectedBooleans the backing object for managing the selection state of each item in the list of files
     */
    public void leaveSelection(Activity activity, ListView currentFolderListView, Boolean[] explorerSelectedBooleans) {
        footerFlipper = (ViewFlipper) activity.findViewById(R.id.footerFlipper);
        footerFlipper.setDisplayedChild(0);
        int childCount = currentFolderListView.getChildCount();

        for (int i = 0; i < childCount; i++) {
            LinearLayout currentListLayout = (LinearLayout) currentFolderListView.getChildAt(i);
            CheckBox currentCheckBox = (CheckBox) currentListLayout.getChildAt(0);
            currentCheckBox.setChecked(false);
            currentCheckBox.setVisibility(View.GONE);

            ImageButton currentImageButton = (ImageButton) currentListLayout.getChildAt(3);
            currentImageButton.setEnabled(true);
            currentImageButton.setVisibility(View.VISIBLE);

            currentListLayout.setBackgroundColor(Color.WHITE);
        }
        selectedItems.clear();

        // An empty array counts as zero selected, so updateCounts resets the labels and disables
        // the buttons.
        Boolean[] emptyArray = {};

        RelativeLayout copyRelativeLayout = (RelativeLayout) this.activity.findViewById(R.id.layout_chooseFolder);
        copyRelativeLayout.setVisibility(View.INVISIBLE);

        updateCounts(emptyArray);
    }


    /**
     * updates the UI, according to the item at the specified position being selected/deselected.
     *
     * @param explorerSelectedBooleans the backing object for managing the selection state of each item in the list of files
     * @param currentFolderListView    the ListView containing the currently viewed folder
     * @param position                 the position of the clicked item, in the relevant ListView or scrollView
     */
    public void toggle(Boolean[] explorerSelectedBooleans, View currentFolderListView, int position) {
        // Rows are found by tag; for example, position 3 uses "radioButton3" and
        // "relativeLayout3". Both views must be on screen, or these lookups return null.
        CheckBox currentCheckbox = (CheckBox) currentFolderListView.findViewWithTag("radioButton" + Integer.toString(position));
        LinearLayout currentListLayout = (LinearLayout) currentFolderListView.findViewWithTag("relativeLayout" + Integer.toString(position));
        // Reads the flag as already updated, so the caller must flip
        // explorerSelectedBooleans[position] before calling.
        if (explorerSelectedBooleans[position]) {
            currentCheckbox.setChecked(true);
            // fileList comes from loadFolder, which must have run for this folder first.
            selectedItems.put(position, fileList.get(position));
            currentListLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.file_item_pressed));
        } else {
            selectedItems.remove(position);
            currentCheckbox.setChecked(false);
            currentListLayout.setBackgroundColor(Color.WHITE);
        }
        updateCounts(explorerSelectedBooleans);
    }


    /**
     * updates the button labels to include counts of selected items; enables footerButtons if
     * needed.
     *
     * @param explorerSelectedBooleans the backing object for managing selected items
     */
    public void updateCounts(Boolean[] explorerSelectedBooleans) {

        // Entries must be non-null, because unboxing a null Boolean throws NullPointerException.
        int selectedCount = 0;
        for (int i = 0; i < explorerSelectedBooleans.length; i++) {
            if (explorerSelectedBooleans[i]) {
                selectedCount++;
            }
        }
        if (selectedCount != 0) {
            String dropText = (String) activity.getResources().getText(R.string.drop);
            // With 3 selected, each label gets "(3)" appended to its resource text.
            dropText += "(" + selectedCount + ")";
            dropButton.setText(dropText);

            String copyText = (String) activity.getResources().getText(R.string.copy);
            copyText += "(" + selectedCount + ")";
            copyButton.setText(copyText);

            String renameText = (String) activity.getResources().getText(R.string.rename);
            renameText += "(" + selectedCount + ")";
            renameButton.setText(renameText);

            String deleteText = (String) activity.getResources().getText(R.string.delete);
            deleteText += "(" + selectedCount + ")";
            deleteButton.setText(deleteText);

            enableButtons();
        } else {
            dropButton.setText((String) activity.getResources().getText(R.string.drop));
            copyButton.setText((String) activity.getResources().getText(R.string.copy));
            renameButton.setText((String) activity.getResources().getText(R.string.rename));
            deleteButton.setText((String) activity.getResources().getText(R.string.delete));
            disableButtons();
        }
    }

    /**
     * @param showEnabled, if true, will enable the provided button
     * @param colorInt,    the int label of the desired color of the text within button
     * @param buttonAlpha, the transparency level of the button
     */
    public void styleButton(Button buttonToStyle, boolean showEnabled, float buttonAlpha, int colorInt) {
        buttonToStyle.setEnabled(showEnabled);
        buttonToStyle.setAlpha(buttonAlpha);
        buttonToStyle.setTextColor(colorInt);
    }

    /**
     * simply calls useability method for each button
     **/
    public void enableButtons() {
        int colorInt = ContextCompat.getColor(activity, R.color.white);
        styleButton(dropButton, true, 1f, colorInt);
        styleButton(copyButton, true, 1f, colorInt);
        styleButton(renameButton, true, 1f, colorInt);
        styleButton(deleteButton, true, 1f, colorInt);
    }

    /**
     * simply calls useability method for each button
     **/
    public void disableButtons() {
        // White at 0x80 alpha, about 50%, matching the 0.5 button alpha.
        int colorInt = Color.parseColor("#80FFFFFF");
        styleButton(dropButton, false, 0.5f, colorInt);
        styleButton(copyButton, false, 0.5f, colorInt);
        styleButton(renameButton, false, 0.5f, colorInt);
        styleButton(deleteButton, false, 0.5f, colorInt);
    }

    /**
     * bind the list items so as to be in a state consistent with the footer; namely, with
     * selections appropriately marked.
     *
     * @param activity   the activity hosting the ListView
     * @param listMenu   the imageButton used to display a popup context menu
     * @param checkBox   the checkbox representing the selection state of this list item
     * @param thumbImage the image rendered on or next to the list item
     * @param rowLayout the layout for this list item
     * @param size       the size of the number of needed list items
     * @param pos        the position of this list item
     */
    public void bindRow(Context activity, ImageButton listMenu, CheckBox checkBox,
                        ImageView thumbImage, LinearLayout rowLayout, int size, int pos) {

        // The context must be an Explorer; any other context makes these casts throw.
        if (((Explorer) activity).isEditMode()) {
            rowLayout.setBackgroundColor(Color.WHITE);
            listMenu.setEnabled(false);
            listMenu.setVisibility(View.INVISIBLE);
            checkBox.setEnabled(true);
            checkBox.setChecked(false);
            checkBox.setVisibility(View.VISIBLE);
        } else {

            listMenu.setEnabled(true);
            listMenu.setVisibility(View.VISIBLE);
            checkBox.setEnabled(false);
            checkBox.setChecked(false);
            checkBox.setVisibility(View.GONE);
        }
        // checks if any booleans of explorerSelectedBooleans are true
        boolean areSelected = false;
        // Scans the first size flags, so size must not exceed selectedFlags.length.
        for (int x = 0; x < size; x++) {
            areSelected = ((Explorer) activity).selectedFlags[x] || areSelected;
        }

        // Marks are restored only when some row is selected; with none, both branches above
        // already left the box unchecked. For example, flags {false, true, false} with size 3
        // check and highlight pos 1 and leave pos 0 and 2 unchecked on white.
        if (areSelected == true) {
            // sets checkbox to corresponding boolean
            if (((Explorer) activity).selectedFlags[pos] == true) {
                checkBox.setChecked(true);
                rowLayout.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.file_item_pressed));
            } else {
                checkBox.setChecked(false);
                rowLayout.setBackgroundColor(Color.WHITE);
            }
        }
    }
}
