package com.sellevex.estorage.model;

//from the responding entity, which contain information about upload

public class UploadFileResponse {
    public boolean status;

    public String http_status;
    public String errmsg;
    /**
     * No initializers; the defaults are null and 0.
     */
    public String autorenamed_to;
    public long current_size;
}
