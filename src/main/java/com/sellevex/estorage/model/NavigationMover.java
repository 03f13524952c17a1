package com.sellevex.estorage.model;

import android.util.SparseArray;

//When user navigate down the server path, we keep track of it.
public class NavigationMover {
    private int navigationId;
    private SparseArray<String> pathSet = new SparseArray<String>();

    public void addToPath(String aPath, int aId) {
        // A repeated id replaces the path stored earlier.
        pathSet.put(aId, aPath);
    }

}
