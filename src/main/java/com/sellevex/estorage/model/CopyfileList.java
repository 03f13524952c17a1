/*
 * A Parcelable that declares a sourceList array, but writeToParcel writes nothing, so no field
 * travels in a parcel.
 */
package com.sellevex.estorage.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CopyfileList implements Parcelable {
    private String[] sourceList;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
