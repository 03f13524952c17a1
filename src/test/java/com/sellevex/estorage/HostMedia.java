/*
 * Maps paths to content Uris and back. Code under test can get a Uri for a path from call and
 * later resolve it with a DATA query. The external images Uri lists pictures. Both static
 * collections are shared by every instance and emptied in onCreate. call ignores its method name
 * and extras, and query returns rows only for the images Uri or a known file Uri, with an empty
 * cursor otherwise.
 */
package com.sellevex.estorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's media provider as tests play it: a scanned path gets a content URI, which the camera
 * writes through; files maps each URI back to its file (none while it is pending). The store's images are pictures, each in
 * the bucket named after its folder; it holds no videos.
 */
public class HostMedia extends ContentProvider {
    static final Map<Uri, File> files = new HashMap<>();
    static final List<File> pictures = new ArrayList<>();

    @Override
    public boolean onCreate() {
        files.clear();
        pictures.clear();
        return true;
    }

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        // Ids are numbered from the map's size, so they run 1, 2, 3 as entries are added, and a
        // path scanned twice gets a second Uri.
        Uri uri = MediaStore.Files.getContentUri("external", files.size() + 1);
        files.put(uri, new File(path));
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Columns follow the caller's projection; RowBuilder.add drops values for columns the
        // projection lacks.
        MatrixCursor rows = new MatrixCursor(projection);
        if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            for (File picture : pictures) {
                // getCount is read after newRow has already counted the new row, so pictures get
                // ids 1, 2, 3 in list order.
                rows.newRow().add(MediaStore.Images.Media._ID, rows.getCount())
                        .add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, picture.getParentFile().getName())
                        .add(MediaStore.Images.Media.DATA, picture.getPath());
            }
        } else if (files.containsKey(uri)) {
            File file = files.get(uri);
            // A Uri mapped to null, meaning a pending item, yields one row whose DATA is null.
            // UriPathResolver then returns that null instead of falling back to the Uri's path. An
            // unknown Uri yields no row at all.
            rows.newRow().add(MediaStore.MediaColumns.DATA, file == null ? null : file.getPath());
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
