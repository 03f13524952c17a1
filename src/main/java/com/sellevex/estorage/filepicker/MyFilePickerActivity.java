/*
 * Supplies the library's FilePickerActivity with its fragment. The fragment starts at the given
 * path, or at the external storage root when none is given, and gets the other picker options
 * unchanged. Its toUri builds file scheme URIs.
 */
package com.sellevex.estorage.filepicker;

import android.net.Uri;
import android.os.Environment;

import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;

/**
 * The local file picker of the Upload screen's library button: the library's picker of files on
 * storage, declared as the app's own screen. It hands its choices back as file URIs, whose paths
 * UploadFile reads.
 */
public class MyFilePickerActivity extends FilePickerActivity {

    @Override
    protected AbstractFilePickerFragment<File> getFragment(String startPath, int mode, boolean allowMultiple,
            boolean allowCreateDir, boolean allowExistingFile, boolean singleClick) {
        FilePickerFragment fragment = new FileUriPickerFragment();
        fragment.setArgs(startPath != null ? startPath : Environment.getExternalStorageDirectory().getPath(),
                mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
        return fragment;
    }

    public static class FileUriPickerFragment extends FilePickerFragment {
        @Override
        public Uri toUri(File file) {
            // Uri.fromFile gives a file scheme URI, so getPath on it returns the file's path on
            // storage.
            return Uri.fromFile(file);
        }
    }
}
