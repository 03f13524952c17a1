/*
 * Callback through which the chosen folder path reaches the hosting activity.
 */
package com.sellevex.estorage.photos;

public interface PathListener {
    void onPathSelected(String foldername);
}
