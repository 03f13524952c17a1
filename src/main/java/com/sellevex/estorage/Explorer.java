/*
 * Browses folders of remote storage through a FileNavigator and adds a selection mode for checking
 * rows. onCreate either forwards to MainActivity when the intent carries "forward", or builds the
 * toolbar, selection footer and navigation bar and asks for any missing permissions. setupViews
 * runs only once permissions are in place. setupViews wires the buttons, attaches a listener to
 * the navigator and loads the root. Every listing then goes through refreshList, which swaps
 * between the empty view and the list, resets selection mode and updates the path bar. Row taps
 * toggle selection flags, open a subfolder, or open a file in OpenFile. The activity registers
 * with EventBus and finishes when a DestroyActivity event arrives.
 */
package com.sellevex.estorage;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.koushikdutta.ion.Ion;
import com.afteroffice.estorage.R;
import com.squareup.picasso.Picasso;
import com.sellevex.estorage.filepicker.FileNavigator;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.CompanyData;
import com.sellevex.estorage.model.DestroyActivity;
import com.sellevex.estorage.model.NewFolderResponse;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.service.PermissionHelper;
import com.sellevex.estorage.tasks.Callback;
import com.sellevex.estorage.tasks.FileUrlHelper;
import com.sellevex.estorage.tasks.NewFolderDialog;
import com.sellevex.estorage.util.Logger;
import com.sellevex.estorage.widgets.ToolbarHelper;
import com.sellevex.fileapi.AppUtils;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

public class Explorer extends ListActivity
   {
      private FileNavigator filePicker;
      /**
       * Compared with the current folder path to tell whether the list shows the root.
       */
      private String rootPath = "/";
      private SelectionFooter rowSelector;

      private ToolbarHelper actionBar;
      private FileListAdapter fileAdapter;
      private TextView headerText;
      private TextView pathView;

      /**
       * One flag per entry, indexed by list position. It is null until the first listing, because
       * initSelection only runs from setEditMode(false), which refreshList calls after each
       * listing.
       */
      public Boolean[] selectedFlags;
      private ImageButton selectButton;
      private ImageButton backButton;
      private ViewFlipper footerFlipper;
      private ViewFlipper contentFlipper;
      private boolean editMode;
      /**
       * Set to false while a folder is loading; onKeyDown then ignores every key.
       */
      private boolean keysEnabled = true;
      private AuthData authData;
      /**
       * A new dialog is created on each onLoading; onListed and onError dismiss that latest one,
       * so onLoading must come first.
       */
      private ProgressDialog progressDialog;
      private ImageButton addFolderButton;

      @Override public void onCreate(Bundle savedInstanceState)
         {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.explorer_list);

            Intent intent = getIntent();
            // With the "forward" extra nothing else is set up; the screen closes at once and
            // MainActivity starts.
            boolean forward = intent != null && intent.hasExtra("forward");
            if (forward)
               {
                  openMainActivity();
               }
            else
               {
                  authData = AccountManager.getInstance().getAuthData();

                  actionBar = new ToolbarHelper(this);
                  rowSelector = new SelectionFooter(this);
                  new NavigationBar(this);

                  findViewById(R.id.btnStorage).setSelected(true);

                  // The missing-permission list is null when nothing is missing. Request code 126
                  // is matched in onRequestPermissionsResult, which calls setupViews only if the
                  // first permission is granted.
                  String[] requested = PermissionHelper.getMissingPermissions(this, PermissionHelper.REQUIRED_PERMISSIONS);

                  if (requested != null)
                     {
                        ActivityCompat.requestPermissions(this, requested, 126);
                     }
                  else
                     {
                        setupViews();
                     }
               }
         }

      void openMainActivity()
         {
            Intent main = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK starts MainActivity as the only activity in a
            // fresh task.
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(main);
         }

      public void setSelectedFlags(Boolean[] selectedFlags)
         {
            this.selectedFlags = selectedFlags;
         }

      public boolean isEditMode()
         {
            return editMode;
         }

      /**
       * Entering selection mode passes the current folder's entries to the footer. Leaving it
       * resets every flag to false, sized to the current item count, and restores the folder
       * toolbar.
       */
      public void setEditMode(boolean edit)
         {
            this.editMode = edit;
            if (edit)
               {
                  rowSelector.loadFolder(getListView(), filePicker.getCurrentFolder().path, filePicker.getEntries());
                  actionBar.enterSelectionMode(selectButton, headerText);
               }
            else
               {
                  rowSelector.leaveSelection(this, getListView(), selectedFlags);
                  initSelection(filePicker.getItemCount());
                  actionBar.exitSelectionMode(this);
                  selectButton = actionBar.getActionButton();
                  headerText = actionBar.getHeaderText();
                  actionBar.showFolderBar();
               }
         }

      public void setupViews()
         {
            pathView = (TextView) findViewById(R.id.path);
            pathView.setText(getString(R.string.storage));

            selectButton = actionBar.getActionButton();
            headerText = actionBar.getHeaderText();

            footerFlipper = (ViewFlipper) findViewById(R.id.footerFlipper);
            contentFlipper = (ViewFlipper) findViewById(R.id.contentFlipper);

            addFolderButton = (ImageButton) findViewById(R.id.addFolderBtn);
            addFolderButton.setOnClickListener(addFolderListener);

            // The footer starts on its first child.
            footerFlipper.setDisplayedChild(0);
            selectButton.setOnClickListener(new OnClickListener()
               {
                  @Override public void onClick(View v)
                     {
                        setEditMode(true);
                     }
               });

            backButton = actionBar.getBackButton();
            backButton.setOnClickListener(new OnClickListener()
               {
                  @Override public void onClick(View v)
                     {
                        goBack();
                     }
               });

            filePicker = new FileNavigator(this);
            // The navigator reports progress through this listener: onLoading shows a blocking
            // dialog, onListed refreshes the list, and onError alerts and re-enables the rows.
            filePicker.setListener(new FileNavigator.NavigationListener()
               {
                  @Override public void onListed(ArrayList<String[]> entries)
                     {
                        progressDialog.dismiss();
                        refreshList();
                     }

                  @Override public void onLoading()
                     {
                        progressDialog = new ProgressDialog(Explorer.this);
                        progressDialog.setMessage(getString(R.string.Loading) + "...");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                     }

                  @Override public void onError(String message)
                     {
                        progressDialog.dismiss();
                        AppUtils.showAlert(Explorer.this, "", message);
                        if (fileAdapter != null)
                           {
                              fileAdapter.setLoading(false);
                           }
                     }
               });

            filePicker.loadFolder(rootPath);
         }

      /**
       * Back has three levels: first leave selection mode, then go up one folder, and at the root
       * send the user to the home screen without finishing this activity.
       */
      public void goBack()
         {
            if (editMode)
               {
                  setEditMode(false);
               }
            else if (filePicker.canGoBack())
               {
                  filePicker.goBack();
               }
            else
               {
                  Intent home = new Intent(Intent.ACTION_MAIN);
                  home.addCategory(Intent.CATEGORY_HOME);
                  home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(home);
               }
         }

      /**
       * OpenFile receives both the display name and the resolved path; openLocalFile below passes
       * only the name.
       */
      public void openFile(String path, String filename)
         {
            Intent intent = new Intent(getBaseContext(), OpenFile.class);
            intent.putExtra("Filename", filename);
            intent.putExtra("FileUrl", path);
            startActivity(intent);
         }

      public void openLocalFile(String path, String filename)
         {
            Intent intent = new Intent(getBaseContext(), OpenFile.class);
            intent.putExtra("Filename", filename);
            startActivity(intent);
         }

      public void showFileInfo(int position, String path, String filename)
         {
            Intent intent = new Intent(this, FileInfo.class);

            // For example, a path bar showing "Storage/Docs" and a file a.pdf give the breadcrumb
            // "Storage/Docs > a.pdf".
            intent.putExtra("BreadCrumb", pathView.getText().toString() + " > " + filename);
            intent.putExtra("ListPosition", position);
            intent.putExtra("Path", path);
            intent.putExtra("Filename", filename);
            startActivity(intent);
            // The static list is set right after startActivity. Because the launch completes
            // asynchronously, the list is already in place when the new screen is created.
            FileInfo.setFileList(filePicker.getEntries());
         }

      private void refreshList()
         {
            // Child 1 of contentFlipper is shown for an empty folder and child 0 for a folder with
            // entries.
            if (filePicker.getItemCount() == 0)
               {
                  contentFlipper.setDisplayedChild(1);
               }
            else
               {
                  contentFlipper.setDisplayedChild(0);
               }

            // The adapter reads straight from filePicker, so after the first listing a notify is
            // enough to show new contents.
            if (fileAdapter == null)
               {
                  fileAdapter = new FileListAdapter();
                  setListAdapter(fileAdapter);
               }
            else
               {
                  fileAdapter.notifyDataSetChanged();
               }

            // Re-enables the rows and the keys that were disabled when a folder was opened.
            fileAdapter.setLoading(false);

            // Every listing leaves selection mode, which also rebuilds selectedFlags to match the
            // new item count.
            setEditMode(false);
            // At the root the path bar shows only the storage label and the add-folder button is
            // hidden, so folders are created only below the root.
            if (!filePicker.canGoBack())
               {
                  pathView.setText(getString(R.string.storage));
                  actionBar.showRootBar();
                  addFolderButton.setVisibility(View.GONE);
               }
            else
               {
                  String newText = getString(R.string.storage) + filePicker.getCurrentFolder().displayPath;
                  pathView.setText(newText);
                  actionBar.showFolderBar();
                  addFolderButton.setVisibility(View.VISIBLE);
               }
         }

      @Override protected void onListItemClick(ListView l, View v, int position, long id)
         {
            int size = filePicker.getNames().size();

            if (isEditMode() == true)
               {
                  // Only the flag at the tapped position is flipped; a position beyond the name
                  // count changes no flag.
                  for (int i = 0; i < size; i++)
                     {
                        if (i == position)
                           {
                              selectedFlags[i] = !selectedFlags[i];
                           }
                     }
                  rowSelector.toggle(selectedFlags, v, position);
               }
            else if (isEditMode() == false)
               {
                  String[] entry = filePicker.getEntries().get(position);
                  String name = entry[0];
                  // Index 0 of an entry holds the name and index 3 the type; only the exact type
                  // "folder" is opened as a folder.
                  String type = entry[3];
                  if (type.equals("folder"))
                     {
                        // Rows and keys stay disabled until the navigator calls onListed or
                        // onError.
                        fileAdapter.setLoading(true);
                        filePicker.loadFolder(name);
                     }
                  else
                     {
                        // Pending Ion requests tied to this activity are cancelled first. The file
                        // is opened only when external storage is mounted; otherwise a message is
                        // shown.
                        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                        Ion.getDefault(Explorer.this).cancelAll(Explorer.this);
                        String path = filePicker.resolvePath(name);
                        if (isSDPresent)
                           {
                              openFile(path, name);
                           }
                        else
                           {
                              AppUtils.showMessageDialog(Explorer.this, getString(R.string.SDCard_Not_Found));
                           }
                     }
                  l.setEnabled(true);
               }
         }

      @Override public boolean onKeyDown(int keyCode, KeyEvent event)
         {
            boolean handled = false;
            // While a folder loads, every key returns false without the superclass being called,
            // so back does nothing until loading ends.
            if (keysEnabled)
               {
                  switch (keyCode)
                     {
                        case KeyEvent.KEYCODE_BACK:
                           Ion.getDefault(Explorer.this).cancelAll(Explorer.this);
                           if (isEditMode() == true)
                              {
                                 setEditMode(false);
                                 rowSelector.leaveSelection(this, getListView(), selectedFlags);
                                 actionBar.exitSelectionMode(this);
                              }
                           else if (filePicker != null && filePicker.canGoBack())
                              {
                                 filePicker.goBack();
                              }
                           else
                              {
                                 Intent home = new Intent(Intent.ACTION_MAIN);
                                 home.addCategory(Intent.CATEGORY_HOME);
                                 home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                 startActivity(home);
                              }
                           handled = true;
                           break;
                        default:
                           handled = super.onKeyDown(keyCode, event);
                     }
               }
            return handled;
         }

      private OnClickListener addFolderListener = new OnClickListener()
         {
            @Override public void onClick(View v)
               {
                  // The new folder is created in the folder currently shown. On success the
                  // listing is reloaded; otherwise the server's errmsg is shown.
                  NewFolderDialog dialog = new NewFolderDialog(Explorer.this, filePicker.getCurrentFolder().path);
                  dialog.setCallback(new Callback<NewFolderResponse>()
                     {
                        @Override public void onResult(String result, Exception error, NewFolderResponse response)
                           {
                              if (response.status)
                                 {
                                    filePicker.refresh();
                                 }
                              else
                                 {
                                    AppUtils.showAlertIfActive(Explorer.this, "", response.errmsg);
                                 }
                           }
                     });
                  dialog.showDialog();
               }
         };

      /**
       * Rows come from the navigator's current names, and while loading is true every row is
       * reported as disabled.
       */
      private class FileListAdapter extends BaseAdapter
         {
            private boolean loading;

            @Override public View getView(final int position, View convertView, ViewGroup parent)
               {
                  final String name = filePicker.getNames().get(position);

                  if (convertView == null)
                     {
                        LayoutInflater inflater = (LayoutInflater) Explorer.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.explorer_list_row, parent, false);
                     }

                  LinearLayout rowLayout = (LinearLayout) convertView.findViewById(R.id.rowLayout);

                  // The tags carry the current position, so a recycled row is relabelled each time
                  // it is bound.
                  rowLayout.setTag("relativeLayout" + position);

                  ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
                  // The icon is cleared first so that a recycled row does not show the previous
                  // entry's image while the new icon or thumbnail loads.
                  imgIcon.setImageDrawable(null);

                  FileIconResolver.setSmallFileIcon(name, imgIcon, filePicker.getEntries(), position);

                  TextView txtTitle = (TextView) convertView.findViewById(R.id.rowtext);
                  // At the root, names are shown in localized form and no thumbnails are fetched.
                  // Below the root, every entry whose type does not contain "folder" gets a
                  // Picasso thumbnail, with the current icon as placeholder, when a thumbnail URL
                  // exists.
                  boolean atRoot = filePicker.getCurrentFolder().path.equals(rootPath);
                  if (!atRoot)
                     {
                        String[] entry = filePicker.getEntries().get(position);
                        if (!entry[3].contains("folder"))
                           {
                              String fileName = filePicker.getEntries().get(position)[0];
                              String filePath = filePicker.resolvePath(fileName);
                              String thumbUrl = FileUrlHelper.getThumbnailUrl(filePath);
                              if (thumbUrl != null)
                                 {
                                    Picasso.with(Explorer.this).load(thumbUrl).placeholder(imgIcon.getDrawable()).into(imgIcon);
                                 }
                           }
                     }
                  String nameToShow = atRoot ? CompanyData.localizedFolderName(name, Explorer.this) : name;
                  txtTitle.setText(nameToShow);
                  txtTitle.setTag("textView" + position);

                  final ImageButton infoButton = (ImageButton) convertView.findViewById(R.id.infoButton);
                  // The position stored here is read back from the tag when the info button is
                  // tapped.
                  infoButton.setTag(position);

                  infoButton.setOnClickListener(new OnClickListener()
                     {
                        @Override public void onClick(View v)
                           {
                              String clickedRowName = filePicker.getNames().get(position);
                              String clickedRowPath = filePicker.resolvePath(clickedRowName);
                              int clickedRowIndex = (Integer) v.getTag();
                              showFileInfo(clickedRowIndex, clickedRowPath, clickedRowName);
                           }
                     });

                  CheckBox fileCheck = (CheckBox) convertView.findViewById(R.id.fileCheckBox);
                  fileCheck.setTag("radioButton" + position);

                  // Ticking the checkbox flips the same flag a row tap does in selection mode and
                  // lets the footer update the list.
                  fileCheck.setOnClickListener(new OnClickListener()
                     {
                        @Override public void onClick(View v)
                           {
                              for (int i = 0; i < filePicker.getItemCount(); i++)
                                 {
                                    if (i == position)
                                       {
                                          selectedFlags[i] = !selectedFlags[i];
                                       }
                                 }
                              rowSelector.toggle(selectedFlags, getListView(), position);
                           }
                     });

                  rowSelector.bindRow(Explorer.this, infoButton, fileCheck , imgIcon, rowLayout, filePicker.getItemCount(), position);

                  return convertView;
               }

            @Override public int getCount()
               {
                  return filePicker.getNames().size();
               }

            @Override public Object getItem(int position)
               {
                  return filePicker.getNames().get(position);
               }

            @Override public long getItemId(int position)
               {
                  // Every row reports id 0; rows are told apart only by position.
                  return 0;
               }

            public void setLoading(boolean loading)
               {
                  this.loading = loading;
                  // Loading state and key handling are tied together, so the key state never
                  // differs from the row state.
                  keysEnabled = !loading;
               }

            @Override public boolean isEnabled(int position)
               {
                  return !loading;
               }
         }

      @Override protected void onResume()
         {
            super.onResume();
         }

      /**
       * onStart runs each time the screen returns to view; the isRegistered check keeps the
       * activity from being registered twice.
       */
      @Override protected void onStart()
         {
            super.onStart();

            if (!EventBus.getDefault().isRegistered(this))
               {
                  EventBus.getDefault().register(this);
               }
         }

      public void initSelection(int itemCount)
         {
            // A new Boolean array holds nulls, so each slot is set to false before code unboxes it
            // with "!".
            setSelectedFlags(new Boolean[itemCount]);
            for (int i = 0; i < itemCount; i++)
               {
                  selectedFlags[i] = false;
               }
         }

      @Override public void onBackPressed()
         {
            super.onBackPressed();
         }

      /**
       * Every activity result is ignored, and the superclass is not called.
       */
      @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
         {
         }

      @Override public void onSaveInstanceState(Bundle outState)
         {
            super.onSaveInstanceState(outState);
         }

      /**
       * Called by EventBus for each posted DestroyActivity event while this activity is
       * registered; it closes the screen.
       */
      public void onEvent(DestroyActivity event)
         {
            Logger.log("Destroy Explorer activity!");
            finish();
         }

      @Override protected void onDestroy()
         {
            super.onDestroy();
            // Cancels any Ion requests still tied to this activity, then drops the EventBus
            // registration made in onStart.
            Ion.getDefault(this).cancelAll(this);

            Logger.log("Destroy Explorer activity!");
            EventBus.getDefault().unregister(this);
         }

      @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
         {
            switch (requestCode)
               {
                  case 126:
                     // Only the first grant result is checked. If it is denied, setupViews never
                     // runs and the list stays empty.
                     if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        {
                           setupViews();
                        }
                     break;
               }
         }

      /**
       * Asks the navigator to list the current folder again; the result comes back through
       * onListed.
       */
      public void reloadFolder()
         {
            filePicker.refresh();
         }

      @Override protected void onRestart()
         {
            super.onRestart();

            // Re-lists only when a folder has already been loaded. Before the first listing, or
            // when the storage permission was denied and no views were set up, nothing happens.
            if (filePicker != null && filePicker.isLoaded())
               {
                  reloadFolder();
               }
         }
   }
