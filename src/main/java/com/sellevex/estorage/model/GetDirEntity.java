/*
 * One directory row: name, date, size, type and path, all strings.
 */
package com.sellevex.estorage.model;

public class GetDirEntity {
    public String name;
    public String date;
    public String size;
    public String type;
    public String path;
}
