package com.sellevex.estorage.filepicker;

import com.nononsenseapps.filepicker.FilePickerActivity;

/**
 * The local file picker of the Upload screen's library button: the library's picker of files on
 * storage, declared as the app's own screen.
 */
public class MyFilePickerActivity extends FilePickerActivity {
}
