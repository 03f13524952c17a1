/*
 * Opens the system document picker as soon as it starts, turns each picked document into a file
 * path and passes the list to MultiplePhotosUploader under "pathList". Cancelling the picker
 * finishes the screen, and a pick that gives no usable path shows a toast and opens the picker
 * again.
 */
package com.sellevex.estorage;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.photos.MultiplePhotosUploader;
import com.sellevex.estorage.util.UriPathResolver;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class VideoImageAlbum extends ListActivity {
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_image_view);
        
        startFilePicker();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
	    // 234 is the request code that startFilePicker uses; a cancel or any other code finishes
	    // the screen.
	    if (requestCode == 234 && resultCode != RESULT_CANCELED) {
	    	
	    	// several picked documents come as clip data, a single one as the intent's data
	    	if(resultData == null) return;

			ClipData clipData = resultData.getClipData();
	    	Uri uri = resultData.getData();
	    	
			ArrayList<String> selectedArray = new ArrayList<>();
			
			// Multiple picks come as clip data and are preferred; items that yield no path are
			// skipped, so three picks with one unresolved send two paths.
			if(clipData != null){
				for(int i=0; i < clipData.getItemCount(); i++){
					ClipData.Item item = clipData.getItemAt(i);
					
					String path = UriPathResolver.getPathFromUri(this, item.getUri());
					if(path != null){
						selectedArray.add(path);
					}
				}
			}else if(uri != null){
				
				String path = UriPathResolver.getPathFromUri(this, uri);
				
				if(path != null){
					selectedArray.add(path);
				}
			}else{
				// Neither clip data nor a single URI: the picker is opened again without a
				// message.
				startFilePicker();
				return;
			}
			
			if(selectedArray.size() > 0){
				Intent intent = new Intent(this, MultiplePhotosUploader.class);
				intent.putStringArrayListExtra("pathList", selectedArray);
				startActivity(intent);
			}else{
				Toast.makeText(this, R.string.cannot_open_requested_file, Toast.LENGTH_SHORT).show();
				
				startFilePicker();
			}
			
	    }else{
	    	finish();
	    }
	}
	
	/**
	 * Allows any MIME type, several documents at once and only local documents, wrapped in a
	 * chooser with request code 234.
	 */
	private void startFilePicker(){
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

	    intent.setType("*/*");
	    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
	    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
	    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_multiple)), 234);
	}
	    
		
	@Override	
	protected void onRestart()	
	{	
	    super.onRestart();
	}
	
}
