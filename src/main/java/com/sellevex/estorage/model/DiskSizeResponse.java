/*
 * A status flag plus disk usage and quota, both kept as strings.
 */
package com.sellevex.estorage.model;

public class DiskSizeResponse {
    public boolean status;
    public String diskusage;
    public String diskquota;
}
