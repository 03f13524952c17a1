/*
 * Parcelable description of one file copy, with an id, full source path, target folder and file
 * name. The four-argument constructor joins folder and name into sourcePath, so ("/Docs", "a.txt")
 * gives "/Docs/a.txt", while targetPath stays a folder. The no-argument constructor leaves the
 * strings null and the id 0. writeToParcel writes id, source, target, filename, and the private
 * Parcel constructor reads them back in that same order, which CREATOR relies on to rebuild
 * instances.
 */
package com.sellevex.estorage.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MCopyFile implements Parcelable {
    public String sourcePath, targetPath, filename;
    public int id;

    public MCopyFile(int id, String aSourcePath, String fileName, String aTargetPath) {
        this.id = id;
        this.sourcePath = aSourcePath + "/" + fileName;
        this.targetPath = aTargetPath;
        this.filename = fileName;
    }

    public MCopyFile(){
    }

    public int getId() {
        return id;
    }

    /**
     * The read order must match writeToParcel exactly, or the strings land in the wrong fields.
     */
    private MCopyFile(Parcel in) {
        this.id = in.readInt();
        this.sourcePath = in.readString();
        this.targetPath = in.readString();
        this.filename = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeString(this.sourcePath);
        parcel.writeString(this.targetPath);
        parcel.writeString(this.filename);
    }

    //Declare the Parcelable Creator to be used by the Android
    public static final Parcelable.Creator<MCopyFile> CREATOR = new Parcelable.Creator<MCopyFile>() {
        //return new MCopyFile from the parcel
        public MCopyFile createFromParcel(Parcel in) {
            return new MCopyFile(in);
        }

        public MCopyFile[] newArray(int size) {
            return new MCopyFile[size];
        }
    };
}
