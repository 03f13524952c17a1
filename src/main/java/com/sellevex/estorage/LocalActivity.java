/*
 * Lists the names of the regular files in the local folder, sorted, and on a tap starts OpenFile
 * with the tapped name in the "Filename" extra. The folder is read once, when the screen is
 * created, so files added later show only when the screen is created again.
 */
package com.sellevex.estorage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.util.StorageDirs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The Local tab: the files in the local folder. A tap opens one through OpenFile by its name, as
 * Explorer.openLocalFile does.
 */
public class LocalActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_files);
        new NavigationBar(this);
        findViewById(R.id.btnLocal).setSelected(true);

        final ArrayList<String> names = new ArrayList<>();
        // listFiles gives null when the folder is missing or cannot be read; the list then stays
        // empty and the localEmpty view shows.
        File[] files = StorageDirs.getLocalFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) names.add(file.getName());
            }
        }
        // String order is case-sensitive, so "B.txt" comes before "a.txt". The click handler reads
        // this same sorted list, so a position always matches the row shown.
        Collections.sort(names);

        ListView list = (ListView) findViewById(R.id.localList);
        list.setEmptyView(findViewById(R.id.localEmpty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(LocalActivity.this, OpenFile.class);
                intent.putExtra("Filename", names.get(position));
                startActivity(intent);
            }
        });
    }
}
