/*
 * Lists vCard backups in the server's "/Private" folder and restores a chosen one into the device
 * contacts. onCreate reads session, server and service from shared preferences and removes the
 * explorer's bottom bar. ListFilesTask then fetches the folder listing off the main thread, and
 * showFileList keeps only ".vcf" entries. Tapping a row has FileApi download the file, and an info
 * button triggers per-field info loads that end in openFileInfo. confirmDeleteContacts runs
 * DeleteContactsTask to delete every contact and then hands the local vCard to a viewer for
 * import. One progressDialog field is shared and replaced by each step.
 */
package com.sellevex.estorage;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.sellevex.fileapi.AppUtils;
import com.sellevex.fileapi.FileApi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RestoreContactsActivity extends ListActivity {

    private ProgressDialog progressDialog;
    private List<String> fileNames = null;
    private TextView pathView;
    private SharedPreferences prefs;
    private String server;
    private String session;
    private String service;
    /**
     * Raw rows for the ".vcf" entries, kept in the same order as fileNames, so a list position
     * indexes both.
     */
    private ArrayList<String[]> fileEntries = new ArrayList<String[]>();
    /**
     * Server folder that is listed and prefixed to chosen names, giving paths such as
     * "/Private/contacts.vcf".
     */
    private static String backupDir = "/Private";

      @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.explorer_list);
        
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layout_contentContainer);
        RelativeLayout bottomBar = (RelativeLayout) mainLayout.findViewById(R.id.layout_explorerBtmContainer);
        mainLayout.removeView(bottomBar);
        
        prefs = AppUtils.getPreferences(this);
    	session = prefs.getString("Session", null);
        server = prefs.getString("Server", null);
        service = prefs.getString("Service", null);

        loadBackupList();
    }
    
    public void loadBackupList(){
    	resetView();
    	
    	pathView = (TextView)findViewById(R.id.path);
        pathView.setText(getResources().getText(R.string.choose_backup_file));

        try {
    		new ListFilesTask(backupDir).execute();
        } catch (Exception e) {
        }
    }
    
    
    /**
     * Lists a server folder in the background. doInBackground returns null when listDirectory
     * throws; onPostExecute then shows no list but still dismisses the dialog.
     */
    class ListFilesTask extends AsyncTask<Void,Void,ArrayList<String[]>>{
    	
    	String okStatus = "ok";
    	String errorStatus = "error";
    	String path;
    	
    	public ListFilesTask(String path) {
    		this.path = path;
		}
    	
    	ArrayList<String []>result = null;
    	
    	@Override
		protected void onPreExecute() {
    		super.onPreExecute();
    		progressDialog = new ProgressDialog(RestoreContactsActivity.this);
            progressDialog.setMessage(getString(R.string.Loading)+"...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
		}
    	
    	@Override
		protected ArrayList<String []> doInBackground(Void... params) {
        	try {
				result = FileApi.listDirectory(server,session,path, RestoreContactsActivity.this, getString(R.string.connection_error_title), getString(R.string.connection_error_mess));
			} catch (Exception e) {
		    	e.printStackTrace();
			}
        	return result;
    	}
    	
    	@Override
		protected void onPostExecute(ArrayList<String[]> result) {
    		if (result!=null){
    			super.onPostExecute(result);
				showFileList(path,result);
    		}
    		progressDialog.dismiss();
		}
    }
    
    /**
     * Row 0 of result is a header: ["true", count] on success, or [anything else, error message].
     * With ["true","3"], rows 1 to 3 are read and only names ending in ".vcf", in any case, are
     * kept. If fewer rows exist than count, get throws and the loop stops. An empty result leaves
     * an empty list.
     */
    private void showFileList(String path,ArrayList<String []> result){
    	
    	fileNames = new ArrayList<String>();
    	
    	if (result.size()>0){
    		String [] firstElem = result.get(0);
        	if(firstElem[0].equals("true")){
            	int len = Integer.parseInt(firstElem[1]);
            	
            	int iItem = 1;
            	while (iItem<=len){
            		try {
	            		String[] item = result.get(iItem);
	            		
                		String itemName = item[0];
                		if(itemName.toLowerCase().endsWith(".vcf")){
                			fileNames.add(itemName);
                			fileEntries.add(item);
                    	}
                		iItem++;
            		} catch (Exception e) {
            			break;
            		}
            	}
        	} else {
        		String errMess = firstElem[1];
        		// The server's error text becomes the dialog title; OK only closes the dialog.
        		new AlertDialog.Builder(this)
        	          .setIcon(R.drawable.icon_whatistorage)
        	          .setTitle(errMess)
        	          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	              public void onClick(DialogInterface dialog, int whichButton) {
        	              }
        	          }).show();       		
        	}
    	}
    	
    	try {
	        // The adapter is set even after an error, in which case fileNames is empty.
	        setListAdapter(new BackupFileAdapter(RestoreContactsActivity.this, R.layout.explorer_list_row, fileNames, fileEntries));
    	} catch (Exception err) {
    		err.printStackTrace();
    	}
    }

    /**
     * Row adapter for the backup list. Its info button casts context to RestoreContactsActivity to
     * read server and session, so it must be built with that activity.
     */
    static class BackupFileAdapter extends ArrayAdapter<String>{
    	
    	private Context context = null;
    	private List<String> items = null;
    	private int layoutResId = 0;
    	private ArrayList<String[]> entries = null;
    	private String selectedPath;
    	private ProgressDialog progressDialog;
    	
    	/**
    	 * Five info fields are requested per click; each field's index j is passed along, and
    	 * openFileInfo starts FileInfo only for the last index, 4.
    	 */
    	static String[] fieldNames = new String [] {
    		"name",
    		"date",
    		"size",
    		"owner",
    		"description"
    	};
    	
    	public BackupFileAdapter(Context context, int layoutResId, List<String> items, ArrayList<String[]> entries){
    		super(context, layoutResId, items);
    		this.context = context; this.items = items; this.layoutResId = layoutResId; this.entries = entries;
    	}
    	
    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent){
    		final String fileName = items.get(position);
			if(convertView==null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(layoutResId, parent, false);
			}
			ImageView fileIcon = (ImageView)convertView.findViewById(R.id.icon);
			FileIconResolver.setSmallFileIcon(fileName, fileIcon, entries, position);
			TextView tv = (TextView)convertView.findViewById(R.id.rowtext);
			tv.setText(fileName);
			tv.setTag("textView"+position);
			ImageButton infoButton = (ImageButton)convertView.findViewById(R.id.infoButton);
			infoButton.setTag(position);
			infoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Without connectivity an alert is shown and no request is sent.
					if (!AppUtils.hasConnectivity(context)){
						AppUtils.showAlert(context, (String)context.getResources().getText(R.string.connection_error_title), (String)context.getResources().getText(R.string.connection_error_mess));
						return;
					}
					
					try {
						String [] arr = entries.get(position);
						selectedPath = backupDir + "/" + arr[0];
						int clickedPos = (Integer) v.getTag();
						progressDialog = new ProgressDialog(context);
						// All five loadFileInfo calls share one new ProgressDialog.
						for(int j=0;j<fieldNames.length;j++){
							String server = ((RestoreContactsActivity)context).server;
							FileApi.loadFileInfo(server, ((RestoreContactsActivity)context).session, selectedPath, fieldNames[j], j, context, "", clickedPos, progressDialog, fileName);
						}
					} catch (Exception err) { 
					}
				}
			});
			
			return convertView;
    	}
    	
    	
    }
    
    /**
     * Dismisses the given dialog on every call but starts FileInfo only when currentPageIndex is
     * 4, the last field index, so the earlier field results open nothing. fileEntries is handed to
     * FileInfo through a static setter before the launch.
     */
    public void openFileInfo(String breadcrumb, int listPosition, ProgressDialog progressDialog, int currentPageIndex, String path, String fileName){
		try {
			progressDialog.dismiss();
			Intent callingIntent = new Intent(getBaseContext(), FileInfo.class);
			callingIntent.putExtra("BreadCrumb", breadcrumb);
			callingIntent.putExtra("ListPosition", listPosition);
			callingIntent.putExtra("Path", path);
			callingIntent.putExtra("Filename", fileName);
			FileInfo.setFileList(fileEntries);
    		if (currentPageIndex==(BackupFileAdapter.fieldNames.length-1))
    	    	startActivity(callingIntent);
		} catch (Exception e){
			
		}
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Downloading needs mounted external storage; otherwise a message dialog is shown.
    	boolean externalStorageAvailable = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (externalStorageAvailable) {
    	
	    	try{
	    		if (fileEntries.size()>0){
	    	        // The list position indexes fileEntries directly, which holds because both
	    	        // lists were filled in the same order.
	    	        String filename = fileEntries.get(position)[0];
	    	        String selectedPath = backupDir + "/" + filename;

	                // This dialog stays in progressDialog and is reused later by
	                // DeleteContactsTask and onActivityResult.
	                progressDialog = new ProgressDialog(this);
	                FileApi.downloadFile(server, session, selectedPath, filename, this, progressDialog, getString(R.string.connection_error_title), getString(R.string.connection_error_mess), RestoreContactsActivity.this);
	                l.setEnabled(true);
	    		}
			} catch (Exception err){
				
			}
        } else {
            AppUtils.showMessageDialog(this, getString(R.string.SDCard_Not_Found));
        }
    }
    
    /**
     * Does nothing when overwrite is false. On OK, every contact is deleted before the import;
     * Cancel only closes the dialog.
     */
    public void confirmDeleteContacts(final String fileName, boolean overwrite){
    	if (overwrite){
    		AlertDialog.Builder confirm = new AlertDialog.Builder(RestoreContactsActivity.this);
   	    	confirm.setTitle(getString(R.string.Warning))
   	    	 .setMessage(R.string.allContactsWillBeDeleted)
   	    	 .setCancelable(false)
   	    	 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
   	    		 public void onClick(DialogInterface dialog, int id) {
   	    			new DeleteContactsTask(fileName).execute();
   	    		 }
   	    	 })
   	    	 .setNegativeButton(getString(R.string.answ_negative), new DialogInterface.OnClickListener() {
   	    		 public void onClick(DialogInterface dialog, int id) {}
   	    	 });
   	    	 confirm.show();
    	}
    }
    
    /**
     * Deletes all contacts in the background, then opens the vCard for import. It reuses the
     * shared progressDialog, so that field must already hold a dialog when the task starts.
     */
    class DeleteContactsTask extends AsyncTask<Void,Void,Integer>{
    	
    	private String fileName;
    	
    	public DeleteContactsTask(String fileName){
    		this.fileName = fileName;
    	}
    	
    	protected void onPreExecute(){
    		super.onPreExecute();
            progressDialog.setMessage(getString(R.string.contactsdeleting)+"...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
    		progressDialog.show();
    	}
    	
    	protected Integer doInBackground(Void... params) {
    		deleteAllContacts();
    		return 0;
    	}
    	
    	protected void onPostExecute(Integer nItems) {
    		progressDialog.dismiss();
    		openVcard(fileName);
    	}
    }
    
    /**
     * Opens the downloaded file from FileApi's local directory with the vCard type, using request
     * code 1, which onActivityResult checks.
     */
    private void openVcard(String fileName){
    	File localDirectory = FileApi.getLocalDirectory();
        Uri uri = Uri.fromFile(new File(localDirectory, fileName));
        Intent importIntent = new Intent(Intent.ACTION_VIEW);
        importIntent.setDataAndType(uri, "text/x-vcard");
        importIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(importIntent, 1);
    }
    
    /**
     * Runs on the DeleteContactsTask worker thread. The progress maximum is set to the contact
     * count, and each deletion advances the bar by one. An exception stops the loop without any
     * report.
     */
    public void deleteAllContacts() {
        Log.i("output","delete start");
    	try {
	        ContentResolver cr = getContentResolver();
	        Cursor cur = cr.query(
	            ContactsContract.Contacts.CONTENT_URI,
	            null,
	            null, 
	            null, 
	            null
	        );
	
	        progressDialog.setMax(cur.getCount());
	        while (cur.moveToNext()) {
	            // Phone.LOOKUP_KEY has the same column name as Contacts.LOOKUP_KEY, so it reads
	            // the contact's lookup key.
	            String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
	            // Deleting through the lookup URI removes the whole aggregate contact.
	            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
	            cr.delete(uri, null, null);
	            progressDialog.incrementProgressBy(1);
	        }
	        cur.close();
    	} catch (Exception err){
    	}
    	Log.i("output","delete all end");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The dialog is dismissed whatever the result; only request code 1, the vCard import, is
    	// expected.
    	progressDialog.dismiss();
    	switch (requestCode) {
    	case 1:
    	break;
    	default: 
        	Log.i("output","import vcard fail");
    	}
    }

	public void closeActivity(){
    	finish();
    }

	public void resetView(){}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back closes the activity directly and returns true so the default handling does not run.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
        	try { closeActivity(); } catch (Exception err) {}
            return true;
    	} else
    		return super.onKeyDown(keyCode, event);
    }

	    
}
