/*
 * Upload reply fields. The strings start null, current_size at 0 and status at false.
 */
package com.sellevex.estorage.model;

public class PutFileResponse {
    public boolean status;

    public String http_status = null;
    public String errmsg = null;
    public String filename = null;
    public String autorenamed_to = null;
    public long current_size = 0;
}
