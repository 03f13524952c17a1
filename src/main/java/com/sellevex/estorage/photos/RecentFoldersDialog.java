/*
 * Shows a dialog without a title that lists recently used remote folders read from Realm, and
 * reports the tapped one to a FolderPickListener. The constructor loads the folders once, so the
 * list does not change while the dialog is open. The adapter and the click handler index that same
 * list by position. When nothing recent is stored, a private folder is put in the list, and a
 * second, separately created private folder is saved so that later dialogs find one.
 */
package com.sellevex.estorage.photos;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.db.FolderRepository;
import com.sellevex.estorage.model.RemoteFolder;

import java.util.List;

import io.realm.Realm;

public class RecentFoldersDialog extends Dialog {

    ListView recentList;
    private FolderPickListener listener;
    private List<RemoteFolder> folders;

    public RecentFoldersDialog(Context context, Realm realm)  {
        super(context);
        // A window feature must be requested before setContentView, which is called last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Asks the repository for recent folders with a count of 10, using the caller's Realm,
        // which must be open at construction.
        folders = FolderRepository.getRecentFolders(realm, 10);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.recent_cover, null, false);
        if (folders.size() == 0) {
            folders.add(FolderRepository.createPrivateFolder());
            FolderRepository.saveFolder(realm, FolderRepository.createPrivateFolder());
        }
        recentList = (ListView) view.findViewById(R.id.recentFoldersList);
        recentList.setAdapter(new RecentFoldersAdapter());
        recentList.setOnItemClickListener(itemClickListener);
        setContentView(view);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private class RecentFoldersAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Each row shows the folder's path string.
            String folderName = folders.get(position).getPath();

            if (view == null) {
                LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inf.inflate(R.layout.recent_folder_row, parent, false);
            }

            // set the name
            TextView name = (TextView) view.findViewById(R.id.rowtext);
            name.setText(folderName);

            return view;
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The listener is optional, and the dialog dismisses after any tap. A listener set
            // after the pick is never told.
            RemoteFolder folder = folders.get(i);
            if (listener != null) {
                listener.onFolderPicked(folder);
            }
            dismiss();
        }
    };

    public void setListener(FolderPickListener listener) {
        this.listener = listener;
    }

    public interface FolderPickListener {
        void onFolderPicked(RemoteFolder folder);
    }

}
