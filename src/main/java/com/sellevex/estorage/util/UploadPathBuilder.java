/*
 * Builds an MFile from a file's absolute path, name, extension and parent folder.
 */
package com.sellevex.estorage.util;

import com.sellevex.estorage.model.MFile;

import org.apache.commons.io.FilenameUtils;

import java.io.File;

/**
 * Makes the upload record of one local file for the batch upload.
 */
public class UploadPathBuilder {

    /** The index becomes the file's id; the upload path is the server folder, e.g. "/Private". */
    public static MFile createMFile(File file, int index, String uploadFolder) {
        MFile mFile = new MFile(index, file.getAbsolutePath(), "/" + uploadFolder);
        mFile.fileName = file.getName();
        // The extension has no dot and keeps its case; a name without a dot gives "".
        mFile.fileType = FilenameUtils.getExtension(file.getName());
        mFile.localFolder = file.getParent();
        return mFile;
    }
}
