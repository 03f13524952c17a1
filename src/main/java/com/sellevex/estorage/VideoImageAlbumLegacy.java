/*
 * Builds an album list from the MediaStore images and videos. Both tables are walked to collect,
 * per file, its bucket name, path and parent folder into comma-joined strings, skipping the bucket
 * "local". The strings are split, folders are made unique, and each distinct bucket becomes a row
 * "name, (count)". AlbumAdapter links each row to the folder path whose last segment equals the
 * bucket name, and a tap opens VideoImageView for that folder.
 */
package com.sellevex.estorage;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.sellevex.fileapi.AppUtils;
import com.sellevex.estorage.photos.UploadFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VideoImageAlbumLegacy extends ListActivity{

	/**
	 * Distinct parent folders of all media files, in HashSet order.
	 */
	String[] folderNames;
	/**
	 * Set from the adapter's holder list each time a row is drawn.
	 */
	String[] folderPaths;
	/**
	 * Image bucket names then video bucket names, one per file, comma-joined.
	 */
	private String bucketNames;
	private SharedPreferences preferences;

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galleryvideoitem);
        //Get all the Images and videos folder ( for Images and videos)
        preferences = AppUtils.getPreferences(this);
        
        Uri image_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Uri video_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        
		// The same projection serves both queries, so the column indexes match in the image and
		// video cursors.
		String[] projection = { MediaStore.Video.Media._ID,  
				MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Video.Media.DATE_TAKEN,
				MediaStore.Images.Media.DATA,};          

		// Each value is written followed by a comma; String.split drops the trailing empty piece,
		// so "Camera,Camera,Screenshots," yields three names.
		String vBuckets = "", vPaths = "", vFolders = "";
		String iBuckets = "", iPaths = "", iFolders = "";
		
		// Empty selection and sort order: every external image row, in the provider's default
		// order.
		Cursor imagecursor = getContentResolver().query(image_uri, projection, "", null, ""); 
		if (imagecursor.moveToFirst()) {			
			int bucketColumn = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);        
	        int pathColumn = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
	        
	        do { 
		        // Get the field values
		        final String bucket = imagecursor.getString(bucketColumn);
		        final String path = imagecursor.getString(pathColumn);
		        // The bucket, path and folder are appended together, so the three strings stay
		        // aligned file by file.
		        if (!bucket.equals("local")) {
                    iBuckets += bucket + ",";
                    iPaths += path + ",";
                    
		        	// The parent folder of, say, ".../DCIM/Camera/a.jpg" is ".../DCIM/Camera".
		        	String mdir = new File(path).getParent();
                    iFolders += mdir + ",";
                }
                      
			} while (imagecursor.moveToNext());
		
        }
		Cursor videocursor = getContentResolver().query(video_uri, projection, "", null, "");
		if (videocursor.moveToFirst()) {
			int bucketColumn = videocursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);        
	        // Index taken from the image cursor; with the shared projection it is the same data
	        // column in the video cursor.
	        int pathColumn = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
	        do { 
		        // Get the field values
                final String bucket = videocursor.getString(bucketColumn);
                final String path = videocursor.getString(pathColumn);
                if (!bucket.equals("local")) {
                    vBuckets += bucket + ",";
                    vPaths += path + ",";

                    String mdir = new File(path).getParent();

                    vFolders += mdir + ",";
		        }
		        
			} while (videocursor.moveToNext());
	        
        }
		bucketNames = iBuckets + vBuckets;
		int cursorCounts = imagecursor.getCount() + videocursor.getCount();
		imagecursor.close();
		videocursor.close();
		String folderCounts = iFolders + vFolders;
        String filePaths = iPaths + vPaths;

        String[] values = bucketNames.split(","); 


        List allFolders = new ArrayList(Arrays.asList(folderCounts.split(",")));
        List<String> folderList = new ArrayList(); 

        // The HashSet removes repeated folders, so a folder holding twenty files appears once; it
        // does not keep any order.
        Set<String> uniqueFolders = new HashSet(allFolders); 

        for (String folder : uniqueFolders) { 
        	folderList.add(folder);
        } 
        folderNames = folderList.toArray(new String[folderList.size()]);
        
        
        
        
          List allBuckets = new ArrayList(Arrays.asList(values));

          Set<String> uniqueBuckets = new HashSet(allBuckets);
          List<String> bucketRows = new ArrayList();


        // The number of rows is the number of distinct buckets; a bucket seen 12 times gives
        // "Camera, (12)", and the same count is printed to standard output.
        for (String bucketName : uniqueBuckets) {
            System.out.println(bucketName + ": " + Collections.frequency(allBuckets, bucketName));
            bucketRows.add(bucketName+", ("+Collections.frequency(allBuckets, bucketName)+")");
        }
        
        String[] rows = bucketRows.toArray(new String[bucketRows.size()]);
        
      // The rows drive the list; folderNames is what each row's folder path is looked up in.
      setListAdapter(new AlbumAdapter(this, R.layout.galleryvideoitem_list, rows, folderNames));
	}

	/**
	 * Array adapter over the bucket rows that also looks up a folder path for each row as it is
	 * drawn.
	 */
	class AlbumAdapter extends ArrayAdapter<String>{

	    private Context context = null;
	    private String[] rowValues = null;
	    private String[] allpaths = null;
	    private int rowLayout = 0;
	    
	    public AlbumAdapter(Context context, int rowLayoutId, String[] rowValues, String[] allpaths) {
	        super(context, rowLayoutId, rowValues);
	        this.context = context;
	        this.rowValues = rowValues;
	        this.rowLayout = rowLayoutId;
	        this.allpaths = allpaths;
	    }
	    
	    /**
	     * Grows by one path every time a row is drawn, including when a row is drawn again on
	     * scroll.
	     */
	    ArrayList<String> holder = new ArrayList<String>();
	    
	    public View getView(int pos, View convertView, ViewGroup parent) {
	    	
	    	// Row "Camera, (12)" splits into label "Camera" and count " (12)", which are joined
	    	// again for display.
	    	String[] values = rowValues[pos].split(",");
	    	String bucketLabel = values[0];
	    	String countLabel = values[1];

	    	// last folder path whose name matches the bucket name
	    	String matchingPath = "";
	    	// The last folder whose final segment equals the label wins; if none matches, the path
	    	// stays empty. For example, ".../DCIM/Camera" matches "Camera".
	    	for (String folderEntry: allpaths)
	    	{
	    		 String[] entryParts = folderEntry.split(","); 
	    		 String entryPath = entryParts[0];
	    		String filename = entryPath.substring(entryPath.lastIndexOf("/")+1); 
	    		if (filename.equals(bucketLabel)) {
					matchingPath = entryPath;
				}
	    	}
	    		
	    	holder.add(matchingPath);
	    	
	    	folderPaths = holder.toArray(new String[holder.size()]);
	    	//render row using explicit inflation
	        if(convertView == null) {
	            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(rowLayout, parent, false);
	        }
	        ((TextView) convertView.findViewById(R.id.album_rowtext)).setText(bucketLabel+countLabel);
	        ((TextView) convertView.findViewById(R.id.album_rowtextinv)).setText(matchingPath);
	        
	        return convertView;
	    }
	}
    /**
     * Reads the folder path from the row's view and passes it as "FolderPath", with its last
     * segment as "filename".
     */
    @Override 
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	Intent intent = new Intent(this, VideoImageView.class);
    	String folderPath = ((TextView) v.findViewById(R.id.album_rowtextinv)).getText().toString();
    	intent.putExtra("FolderPath",folderPath);
    	intent.putExtra("filename", folderPath.substring(folderPath.lastIndexOf("/") +1));
    	startActivity(intent); 
    }    
 
	/**
	 * Back finishes this list, opens UploadFile and consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = true;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent intent = new Intent(this, UploadFile.class);
	    	finish();
	    	startActivity(intent);
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	   
	}
}
