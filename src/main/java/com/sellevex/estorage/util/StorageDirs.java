/*
 * Resolves the local folder through FileApi and names files inside it; ensureStorageDirs creates
 * the folder on demand.
 */
package com.sellevex.estorage.util;

import com.sellevex.fileapi.FileApi;

import java.io.File;

/**
 * The app's folder on external storage: downloaded files and new captures live in FileApi's local
 * folder.
 */
public class StorageDirs {

    public static File getLocalFolder() {
        return FileApi.getLocalDirectory();
    }

    public static File getLocalFile(String fileName) {
        return new File(getLocalFolder(), fileName);
    }

    /** True when the local folder exists, made here if it was missing. */
    public static boolean ensureStorageDirs() {
        File folder = getLocalFolder();
        // False when creation fails or a plain file already holds that name, since then neither
        // test succeeds.
        return folder.isDirectory() || folder.mkdirs();
    }
}
