/*
 * A list of GetDirInfoEntity rows with an item count. Its status field is package-private.
 */
package com.sellevex.estorage.model;

import java.util.List;

public class GetDirInfo {
    public List<GetDirInfoEntity> dir_list;
    public int num_of_items;
    boolean status;
}
