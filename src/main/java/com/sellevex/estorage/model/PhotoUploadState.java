/*
 * Holds a local path, default name, upload path and file type for one upload. The constructor does
 * not set uploadMode, so it stays 0 until assigned.
 */
package com.sellevex.estorage.model;

//This class is to keep the file information
public class PhotoUploadState {
    public String localpath;
    public String defaultname;
    public String uploadPath;
    public int uploadMode;
    public int filetype;

    public PhotoUploadState(String aLocalpath, String aDefaultname, String aUploadPath, int aFileType) {
        localpath = aLocalpath;
        defaultname = aDefaultname;
        uploadPath = aUploadPath;
        filetype = aFileType;
    }
}
