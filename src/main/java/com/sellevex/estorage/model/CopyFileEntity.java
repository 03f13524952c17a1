/*
 * Describes one copy job: file name, target directory and source path. The constructor takes them
 * in the order name, target, source.
 */
package com.sellevex.estorage.model;

public class CopyFileEntity {
    public CopyFileEntity(String aFileName, String aTargetDir, String aSourcePath){
        filename = aFileName;
        targetPath = aTargetDir;
        sourcePath = aSourcePath;
    }
    public String sourcePath;
    public String filename;
    public String targetPath;
}
