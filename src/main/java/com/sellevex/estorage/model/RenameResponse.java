package com.sellevex.estorage.model;

//The response after renaming a file

public class RenameResponse {
    public boolean status;
    /**
     * These fields stay null until assigned.
     */
    public String http_status;
    public String errmsg;
}
