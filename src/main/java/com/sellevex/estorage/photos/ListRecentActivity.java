/*
 * Shows up to ten recent remote folders from Realm so the user can pick an upload destination for
 * the single photo or video being edited in PhotoVideoFile. A pick comes either from tapping a row
 * or from a result with code 900. openUploader then records the folder and rewrites only the
 * uploadPath of the JSON upload state that came with the launching intent. It restarts
 * PhotoVideoFile with that state and finishes. The Realm opened in onCreate backs the folders list
 * read by the adapter and is closed in onDestroy.
 */
package com.sellevex.estorage.photos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.google.gson.Gson;
import com.sellevex.estorage.db.FolderRepository;
import com.sellevex.estorage.db.RealmProvider;
import com.sellevex.estorage.model.PhotoUploadState;
import com.sellevex.estorage.model.RemoteFolder;

import java.io.File;
import java.util.List;

import io.realm.Realm;

public class ListRecentActivity extends AppCompatActivity {

    ListView folderList;

    private List<RemoteFolder> folders;
    private Realm realm;

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows map one to one onto folders, so the clicked position indexes the same list the
            // adapter drew; the full path, not the display name, is passed on.
            String remoteFolder = folders.get(position).getPath();
            openUploader(remoteFolder);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_cover);

        realm = RealmProvider.openRealm(this);
        // Caps the list at ten entries; getCount and getView both read this same list.
        folders = FolderRepository.getRecentFolders(realm, 10);

        folderList = (ListView) findViewById(R.id.recentFoldersList);
        RecentFolderAdapter pathAdapter = new RecentFolderAdapter();
        folderList.setAdapter(pathAdapter);
        folderList.setOnItemClickListener(itemClickListener);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked; requestCode is ignored, and a 900 result is expected to
        // carry the chosen folder in the "path" extra.
        if (resultCode == 900) {
            final String remoteFolder = data.getStringExtra("path");
            openUploader(remoteFolder);
        }
    }

    private void openUploader(String dest) {
        // The display name is the last path segment, e.g. "/Docs/Trip" gives "Trip".
        File newPath = new File(dest);
        String folderName = newPath.getName();

        RemoteFolder upFolder = new RemoteFolder(folderName, dest);
        FolderRepository.saveFolder(realm, upFolder);

        // The incoming state JSON is the one PhotoVideoFile serialized in openRecent. Only
        // uploadPath is replaced, so the local file, file name and type survive the round trip.
        String stateJson = getIntent().getStringExtra("UPLOAD_STATE");
        PhotoUploadState uploadState = new Gson().fromJson(stateJson, PhotoUploadState.class);
        uploadState.uploadPath = dest;

        String serializedState = new Gson().toJson(uploadState);
        Intent intent = new Intent(this, PhotoVideoFile.class);
        // CLEAR_TOP lets an existing PhotoVideoFile in the back stack be reused instead of
        // stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("UPLOAD_STATE", serializedState);
        startActivity(intent);
        finish();


    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        Intent intent = new Intent(this, PhotoVideoFile.class);

        String stateJson = getIntent().getStringExtra("UPLOAD_STATE");

        // Starts PhotoVideoFile as the only activity of a fresh task. It gets the original,
        // untouched state JSON, so leaving with back keeps the previous destination.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("UPLOAD_STATE",stateJson);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed last, after super.onDestroy, because the adapter and openUploader use this
        // instance for the activity's whole life.
        realm.close();
    }

    private class RecentFolderAdapter extends BaseAdapter {
        public RecentFolderAdapter() {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String folder = folders.get(position).getName();

            // Inflates a row only when the ListView has no recycled view to hand back; the text is
            // set on every call so reused rows show the current folder.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.recent_folder_row, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.rowtext)).setText(folder);

            return convertView;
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
            // Every row reports id 0; the click listener relies on position instead.
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }


}
