/*
 * Upload result flags, error text and a boxed size that starts at 0.
 */
package com.sellevex.estorage.model;

public class UploadEntity {
    public boolean uploaded = false;
    public boolean hasError = false;
    public String errorString;
    public Long size = 0L;
}
