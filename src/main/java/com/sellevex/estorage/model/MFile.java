/*
 * Parcelable record for one local file picked for upload, holding its path, upload destination,
 * type, name, size and progress. The three-argument constructor takes its size from disk once,
 * when it is built. File.length() gives 0 for a missing file, and the size is not refreshed later.
 * writeToParcel and the private Parcel constructor share one field order: int, string, int,
 * string, string, string, string, long. targetPath is not among the parceled fields, so a rebuilt
 * MFile has it null. fileType, filePath and fileName start as empty strings.
 */
package com.sellevex.estorage.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

//This class contain a selected file information

public class MFile implements Parcelable {
    public int id;
    public int progress;
    public String fileType = "";
    public String filePath = "", uploadPath, fileName = "",
            targetPath;
    public long size;
    public String localFolder;

    public MFile() {
    }

    public MFile(int id, String aPath, String aUploadPath) {
        this.id = id;
        this.filePath = aPath;
        this.uploadPath = aUploadPath;
        this.size = new File(this.filePath).length();
    }

    public int getId() {
        return id;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getSize() {
        return size;
    }

    /**
     * Must mirror the write order in writeToParcel field for field.
     */
    private MFile(Parcel in) {
        this.id = in.readInt();
        this.filePath = in.readString();
        this.progress = in.readInt();
        this.fileType = in.readString();
        this.uploadPath = in.readString();
        this.localFolder = in.readString();
        this.fileName = in.readString();
        this.size = in.readLong();
    }

    @Override
    public String toString() {
        // Example: "/sdcard/a.jpg 40 %".
        return this.filePath + " " + this.progress + " %";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeString(this.filePath);
        parcel.writeInt(this.progress);
        parcel.writeString(this.fileType);
        parcel.writeString(this.uploadPath);
        parcel.writeString(this.localFolder);
        parcel.writeString(this.fileName);
        parcel.writeLong(this.size);
    }

    public static final Parcelable.Creator<MFile> CREATOR = new Parcelable.Creator<MFile>() {
        //return new MFile from the parcel
        public MFile createFromParcel(Parcel in) {
            return new MFile(in);
        }

        public MFile[] newArray(int size) {
            return new MFile[size];
        }
    };
}
