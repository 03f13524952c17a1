/*
 * Status, error code and message, plus the string list sent_to_list.
 */
package com.sellevex.estorage.model;

import java.util.ArrayList;

public class DropFileError {
    public boolean status;
    public String errcode;
    public String errmsg;
    public ArrayList<String> sent_to_list;
}
