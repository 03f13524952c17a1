/*
 * Empty activity with no members. All of its behaviour comes from Activity.
 */
package com.sellevex.estorage;

import android.app.Activity;

public class ImageOpener extends Activity{
	
}
