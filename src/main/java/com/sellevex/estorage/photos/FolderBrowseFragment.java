/*
 * Lets the user walk the remote folder tree one level at a time and pick a folder other than the
 * root. The chosen folder is handed to the hosting activity through PathListener, and then the
 * fragment removes itself. Each navigation goes through loadFolder, which fetches rows in the
 * background, then showEntries, which fills the list adapter, then, on success, setCurrentPath,
 * which updates the label, the buttons and the back history. The loader callback, the adapter and
 * the click and back handlers share the ready flag, so item taps and back presses are ignored
 * while a listing loads. Back navigation follows pathHistory until the root, where it closes the
 * fragment.
 */
package com.sellevex.estorage.photos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.EditBarHolder;
import com.sellevex.estorage.FileIconResolver;
import com.sellevex.estorage.db.RealmProvider;
import com.sellevex.estorage.model.CompanyData;
import com.sellevex.estorage.model.NewFolderResponse;
import com.sellevex.estorage.tasks.Callback;
import com.sellevex.estorage.tasks.FileListLoader;
import com.sellevex.estorage.tasks.NewFolderDialog;
import com.sellevex.fileapi.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.realm.Realm;

public class FolderBrowseFragment extends Fragment implements BackHandler {

    private ListView listView;
    private Button chooseButton;
    private ImageButton homeButton;
    private ImageButton addFolderButton;
    private TextView pathLabel;

    /**
     * The folder currently shown. Its path has no leading slash except for the root "/", and
     * displayPath stays null until the first successful load.
     */
    private PathEntry currentPath;
    /**
     * Raw rows of the last successful listing, without the status row: column 0 is the name and
     * column 3 the type. Positions line up with the adapter's names.
     */
    private ArrayList<String[]> entries;
    private FolderListAdapter adapter;
    /**
     * Maps a path to the entry that was current when that path was first shown, which back
     * navigation uses as its parent.
     */
    private HashMap<String, PathEntry> pathHistory = new HashMap<>();
    /**
     * False while a listing loads. It is set back by the loader callback and by the adapter's
     * setBusy(false).
     */
    private boolean ready = true;
    private EditBarHolder toolbar;
    private Realm realm;

    private final String rootPath = "/";

    /**
     * Held weakly so the fragment does not keep the host activity alive, so it may be empty when a
     * selection is made.
     */
    private WeakReference<PathListener> listener;

    public FolderBrowseFragment() {
        currentPath = new PathEntry(rootPath, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opened here and closed in onDestroy, so the two must stay paired.
        realm = RealmProvider.openRealm(getActivity());
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must implement PathListener, otherwise this cast throws ClassCastException on
        // attach.
        listener = new WeakReference<>((PathListener) activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browse_list_fragment, container, false);

        bindViews(view);

        return view;
    }


    /**
     * Wires the cancel, add-folder and choose buttons to the inflated layout and starts loading
     * the current folder. Choose starts disabled until setCurrentPath enables it for a folder that
     * is not the root.
     */
    public void bindViews(View root) {
        RelativeLayout layout = (RelativeLayout) root.findViewById(R.id.layout_chooseFolder);
        layout.setVisibility(View.VISIBLE);
        layout.setBackgroundColor(Color.BLACK);
        listView = (ListView) root.findViewById(android.R.id.list);
        toolbar = new EditBarHolder(root);
        homeButton = toolbar.getCancelButton();

        toolbar.showCancelMode();

        addFolderButton = (ImageButton) root.findViewById(R.id.addFolderBtn);
        addFolderButton.setOnClickListener(addFolderListener);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel removes the fragment without notifying the listener.
                getActivity().getSupportFragmentManager().beginTransaction().remove(FolderBrowseFragment.this).commit();
            }
        });

        chooseButton = (Button) root.findViewById(R.id.btn_chooseFolder);
        chooseButton.setEnabled(false);
        chooseButton.setAlpha(0.5f);
        chooseButton.setText(R.string.browse_choose_btn);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Root is refused here as well as by the disabled button.
                if (currentPath != null && !currentPath.path.equals("/")) {
                    finishWithPath(currentPath.path);
                }
            }
        });

        pathLabel = (TextView) root.findViewById(R.id.path);

        // For a new fragment this is the root, set in the constructor.
        loadFolder(currentPath.path);
    }

    /**
     * Clears ready and blocks the screen with a non-cancelable progress dialog before the
     * background load. The callback always dismisses it and restores ready, then handles in this
     * order: an exception gives a generic alert, an error message is shown as is, and a list is
     * displayed. With none of these, nothing more happens.
     */
    private void loadFolder(final String path) {
        ready = false;
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.Loading) + "...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new FileListLoader(getActivity(), path, new Callback<ArrayList<String[]>>() {
            @Override
            public void onResult(String errmsg, Exception ex, ArrayList<String[]> list) {
                progressDialog.dismiss();
                ready = true;
                if(ex != null) {
                    AppUtils.showAlert(getActivity(), "", getString(R.string.error_unknown));
                }
                else if(errmsg != null) {
                    AppUtils.showAlert(getActivity(), "", errmsg);
                }
                else if(list != null) {
                    showEntries(path, list);
                }
            }
        }).loadFiles();
    }

    private void showEntries(String path, ArrayList<String[]> result) {

        ArrayList<String> names = new ArrayList<>();
        if (result.size() > 0) {
            entries = new ArrayList<>();
            // the first row carries the status flag and, on failure, the error message
            String[] first = result.get(0);
            // Only a "true" status row makes the remaining rows usable, and only then does the
            // path become current. A failed load keeps the previous folder current while the list
            // is emptied.
            if (first[0].equals("true")) {
                for (int i = 1, il = result.size(); i < il; i++) {
                    entries.add(result.get(i));
                    names.add(result.get(i)[0]);
                }
                setCurrentPath(path);
            }
            else {
                String errorMessage = first[1];
                new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.icon_whatistorage)
                        .setTitle(errorMessage)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        })
                        .show();
            }
        }

        if (adapter == null) {
            // The adapter is built once. Its localize flag comes from the path of this first load
            // and is kept, since later loads only swap the names.
            adapter = new FolderListAdapter(getActivity(), path.equals(rootPath), R.layout.explorer_list_row, names);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
        }
        else {
            adapter.setItems(names);
            adapter.notifyDataSetChanged();
        }
        // This also sets ready back to true through the adapter and redraws the rows.
        adapter.setBusy(false);
    }

    private void setCurrentPath(String path) {
        // For example "Photos/2019" becomes "Photos > 2019".
        String displayPath = path.replaceAll("/", " > ");

        // remember the entry we came from, so back navigation can return to it
        PathEntry hist = pathHistory.get(path);
        // Writing only on the first visit matters when the same folder reloads, as after adding a
        // folder. Overwriting would map the path to itself, and back would no longer leave it.
        if (hist == null) {
            pathHistory.put(path, currentPath);
        }

        currentPath = new PathEntry(path, displayPath);

        // At the root, choose is dimmed and add-folder hidden. Other folders enable both and
        // prefix the label with the root name, e.g. "<root> > Photos > 2019".
        if (path.equals(rootPath)) {
            pathLabel.setText(R.string.upload_choose_folder_path);
            chooseButton.setEnabled(false);
            chooseButton.setAlpha(0.5f);
            addFolderButton.setVisibility(View.GONE);
        }
        else {
            pathLabel.setText(getString(R.string.upload_root) + " > " + displayPath);
            chooseButton.setEnabled(true);
            chooseButton.setAlpha(1f);
            addFolderButton.setVisibility(View.VISIBLE);
        }
    }

    // - - - CALLBACKS - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Taps are ignored while a listing loads.
            if (!ready) {
                return;
            }

            if (adapter.getEntries().size() == 0) {
                return;
            }

            // Column 3 of the raw row holds the type, and only "folder" rows open.
            String type = entries.get(position)[3];
            if (type != null && type.equals("folder")) {
                String fileName = adapter.getItems().get(position);
                // Children of the root get no leading slash. From "/", tapping "Photos" loads
                // "Photos"; from "Photos", tapping "2019" loads "Photos/2019".
                String path = (currentPath.path.equals("/") ? "" : currentPath.path + "/") + fileName;
                loadFolder(path);
            }
        }
    };

    private View.OnClickListener addFolderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The new folder is created inside the folder shown, which cannot be the root because
            // the button is hidden there.
            NewFolderDialog dialog = new NewFolderDialog(getActivity(), currentPath.path);
            dialog.setCallback(new Callback<NewFolderResponse>() {
                @Override
                public void onResult(String errmsg, Exception ex, NewFolderResponse result) {
                    // On success the current folder reloads so the new folder appears. Otherwise
                    // the response's own message is shown.
                    if (result.status) {
                        loadFolder(currentPath.path);
                    }
                    else {
                        AppUtils.showAlert(getActivity(), "", result.errmsg);
                    }
                }
            });
            dialog.showDialog();
        }
    };

    // - - - INTERNAL - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    class FolderListAdapter extends BaseAdapter {
        private Context context = null;
        private List<String> items = null;
        private int layoutId = 0;
        /**
         * When set, names pass through CompanyData.localizedFolderName instead of being shown as
         * is.
         */
        private boolean localizeNames = false;
        /**
         * Set by setBusy. While true, every row is disabled.
         */
        private boolean disabled = false;

        /**
         * Shows the names list but reads types and icons from the fragment's entries by position,
         * so both lists must keep the same length and order.
         */
        public FolderListAdapter(Context context, boolean localizeNames, int resource, List<String> items) {
            this.context = context;
            this.items = items;
            this.layoutId = resource;
            this.localizeNames = localizeNames;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parentView) {
            String curItem = items.get(i);
            View view = convertView;

            // Rows are recycled, so every visual property below is set on each call, not only on
            // inflation.
            if(view == null) {
                LayoutInflater viewInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = viewInflater.inflate(layoutId, parentView, false);
            }

            // Non-folder rows are dimmed to half opacity, and folders are restored to full
            // opacity.
            if (!isFolderAt(i)) {
                view.setAlpha(0.5f);
            }
            else {
                view.setAlpha(1.0f);
            }

            LinearLayout rowLayout = (LinearLayout) view.findViewById(R.id.rowLayout);
            // Tags include the row position, e.g. "relativeLayout3" and "textView3".
            rowLayout.setTag("relativeLayout" + i);

            //Set the icon
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            FileIconResolver.setSmallFileIcon(curItem, imageView, entries, i);

            TextView text = (TextView) view.findViewById(R.id.rowtext);
            text.setText(localizeNames ? CompanyData.localizedFolderName(curItem, context) : curItem);
            text.setTag("textView" + i);

            ImageButton infoButton = (ImageButton) view.findViewById(R.id.infoButton);
            // The info button is hidden in this picker.
            infoButton.setVisibility(View.GONE);

            return(view);
        }

        @Override
        public boolean isEnabled(int position) {
            // Only folders can be tapped, and none while busy.
            return isFolderAt(position) && !disabled;
        }

        /**
         * Reads column 3 of the raw row at the same position.
         */
        public boolean isFolderAt(int index) {
            String type = entries.get(index)[3];
            return type.equals("folder");
        }

        /**
         * Also changes the fragment's ready flag, so setBusy(false) re-enables taps and back
         * navigation.
         */
        public void setBusy(boolean state) {
            disabled = state;
            ready = !state;
            notifyDataSetChanged();
        }

        public void setItems(List<String> newItems) {
            items = newItems;
        }

        public List<String> getItems() {
            return items;
        }

        public ArrayList<String[]> getEntries() {
            return entries;
        }

    }


    /**
     * At the root, back closes the fragment. Elsewhere it loads the entry stored for the current
     * path in pathHistory, and does nothing if no entry was stored.
     */
    private void reloadIfReady() {
        if (ready) {
            if (currentPath.path != null && currentPath.path.equals(rootPath)) {
                // we are on root folder already, close fragment
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            }
            else {
                PathEntry parentData = pathHistory.get(currentPath.path);
                if (parentData != null) {
                    loadFolder(parentData.path);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realm opened in onActivityCreated.
        realm.close();
    }

    /**
     * Prepends a slash for the listener, so "Photos/2019" is delivered as "/Photos/2019". The
     * fragment is removed whether or not a listener is still alive.
     */
    private void finishWithPath(String selectedPath) {
        if (listener != null && listener.get() != null && !selectedPath.equals("/")) {
            listener.get().onPathSelected("/" + selectedPath);
        }
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void handleBack() {
        // Back is ignored while a folder is loading.
        if (ready) {
            reloadIfReady();
        }
    }

}
