/*
 * Holds a folder path and its label form, where displayPath may be null.
 */
package com.sellevex.estorage.photos;

public class PathEntry {
    public String path;
    public String displayPath;

    public PathEntry(String fullPath, String displayPath) {
        this.path = fullPath;
        this.displayPath = displayPath;
    }
}
