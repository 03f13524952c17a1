/*
 * Pairs a local path with a remote path for upload. The constructor always sets deleteLocal,
 * overriding its false default.
 */
package com.sellevex.estorage.model;

public class PutFileEntity {
    public PutFileEntity(String aLocalPath, String aRemotePath, boolean aDeleteLocalAfter){
        localPath = aLocalPath;
        remotePath = aRemotePath;
        deleteLocal = aDeleteLocalAfter;
    }
    public String localPath;
    public String remotePath;
    public boolean deleteLocal = false;
}
