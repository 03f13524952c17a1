package com.sellevex.estorage.model;

/**
 * Receive the response from server after we try to request for a file copy
 */
public class CopyFileResponse {
    public boolean status;

    /**
     * These fields stay null unless the reply sets them.
     */
    public String http_status = null;
    public String errmsg = null;
    public String filename = null;
}
