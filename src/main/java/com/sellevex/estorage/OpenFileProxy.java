/*
 * Finishes at once when recreated from saved state; on a first launch it only creates itself.
 */
package com.sellevex.estorage;

import android.app.Activity;
import android.os.Bundle;

public class OpenFileProxy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState!=null)
            finish();
    }
}
