/*
 * One directory row with name, date, size and type, but no path.
 */
package com.sellevex.estorage.model;

public class GetDirInfoEntity {
    public String name;
    public String date;
    public String size;
    public String type;
}
