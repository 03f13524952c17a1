/*
 * A list of GetDirEntity rows, an item count and a public status flag.
 */
package com.sellevex.estorage.model;

import java.util.List;

public class GetDirOutput {
    public List<GetDirEntity> dir_list;
    public int num_of_items;
    public boolean status;
}
