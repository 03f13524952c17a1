package com.sellevex.estorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's media provider as tests play it: a scanned path gets a content URI, which the camera
 * writes through; files maps each URI back to its file.
 */
public class HostMedia extends ContentProvider {
    static final Map<Uri, File> files = new HashMap<>();

    @Override
    public boolean onCreate() {
        files.clear();
        return true;
    }

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        Uri uri = MediaStore.Files.getContentUri("external", files.size() + 1);
        files.put(uri, new File(path));
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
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
