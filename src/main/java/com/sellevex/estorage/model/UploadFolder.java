/*
 * Pairs a folder name with an int position.
 */
package com.sellevex.estorage.model;

public class UploadFolder {

    public String name;
    public int pos;

    public UploadFolder(String aName, int aPos){
        name = aName;
        pos = aPos;
    }

}
