package com.sellevex.estorage.model;

import java.util.HashMap;

//Information model about a file
public class FileInfoModel {
    public boolean status;
    /**
     * String key/value pairs; null until assigned.
     */
    public HashMap<String, String> item_info;
}
