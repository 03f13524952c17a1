/*
 * Shows the details of one stored file or folder and lets the user edit its description. onCreate
 * reads the breadcrumb, list position, path and file name from the intent, then fetchInfo asks the
 * server for the item's name, date, size, owner and description. When the request finishes,
 * showInfo fills the views from the parsed FileInfoModel, using the static fileList entry at
 * listPosition for the icon. The edit and done buttons switch the description field into editing,
 * and done sends the text through FileApi.saveItemDescription. The views are kept in static
 * fields, so onDestroy clears them.
 */
package com.sellevex.estorage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.FileInfoModel;
import com.sellevex.estorage.net.HttpClientHolder;
import com.sellevex.estorage.net.TextResponseHandler;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.tasks.FileUrlHelper;
import com.sellevex.estorage.util.Logger;
import com.sellevex.estorage.util.UrlBuilder;
import com.sellevex.fileapi.AppUtils;
import com.sellevex.fileapi.FileApi;
import com.sellevex.fileapi.ServerConfig;

import java.util.ArrayList;

public class FileInfo extends Activity implements View.OnClickListener{

	/**
	 * Set by showInfo before fillDetails runs, because the static formatDate reads it as the
	 * prefix of every date it returns.
	 */
	private static String createdLabel;
	private SharedPreferences prefs;
	private String breadCrumb;
	private static int listPosition;
	/**
	 * Set through setFileList before this activity starts. showInfo reads the entry at
	 * listPosition, and onDestroy clears it unless the screen is only being recreated, so each
	 * launch needs a fresh setFileList call.
	 */
	private static ArrayList<String[]> fileList;
	private static String pendingName;
	private String currentPath;
	private static String fileName;
	/**
	 * These view references are static so fillDetails and onClick share them, and onDestroy sets
	 * them back to null.
	 */
	private static TextView nameView;
	private static TextView dateView;
	private static TextView sizeView;
	private static TextView ownerView;
	private static EditText descriptionEdit;
	private FileInfoModel fileInfo;
	private ProgressDialog progressDialog;
	AuthData authData;
	private ImageButton editButton;
	private ImageButton doneButton;
	private ImageButton cancelButton;
	/**
	 * Item names matched case-insensitively against these entries are treated as system items:
	 * showInfo hides the edit bar for them and fillDetails shows the owner as the bracketed system
	 * label.
	 */
	private String [] systemNames = new String [] { "Company HomePage", "Company Share", "Network Share", "Private", "Private HomePage", "Public Share" };
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_info);
		this.prefs = AppUtils.getPreferences(this);       
		authData = AccountManager.getInstance().getAuthData();
       

		Bundle bundle = this.getIntent().getExtras();
        breadCrumb = bundle.getString("BreadCrumb");
        listPosition = bundle.getInt("ListPosition");
        currentPath = bundle.getString("Path");
        fileName =  bundle.getString("Filename");
        
        Logger.log("File Name: " + fileName);
        
        fetchInfo();
      
        // showInfo also runs from fetchInfo's onFinish once a response has been parsed. Any
        // exception is caught here so the screen still opens.
        try {
			showInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	}
	

	public static void setPendingName(String pendingName) {
		FileInfo.pendingName = pendingName;
	}
	
	public void showInfo(){
		try {
			// Must be set before fillDetails calls formatDate, which reads this static label.
			FileInfo.createdLabel = (String) getResources().getText(R.string.created);
			TextView tvPath = (TextView) findViewById(R.id.path);
			tvPath.setText(breadCrumb);
			ImageView fileIcon 	= (ImageView) findViewById(R.id.fileIcon);
			FileIconResolver.setBigFileIcon(fileName, fileIcon, fileList, listPosition);
			// Column 3 of the list entry holds the type text. Only items whose type does not
			// contain "folder" get a preview, which replaces the type icon once loaded. NO_CACHE
			// and NO_STORE make Picasso skip its memory cache, so a changed preview is fetched
			// again.
			if(!fileList.get(listPosition)[3].contains("folder")){
				String previewUrl = FileUrlHelper.getPreviewUrl(currentPath);
				if (previewUrl!=null){
					Picasso.with(this)
					.load(previewUrl)
					.placeholder(fileIcon.getDrawable())
					.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)		
					.into(fileIcon);
				}
			}
		
			nameView = (TextView) findViewById(R.id.editName);
			dateView = (TextView) findViewById(R.id.editDate);
			sizeView = (TextView) findViewById(R.id.tvSizesRight);
			ownerView = (TextView) findViewById(R.id.tvOwnerRight);
			descriptionEdit = (EditText) findViewById(R.id.etDescRight);
			EditBarController.bindViews(this);
			editButton = EditBarController.getEditButton();
			doneButton = EditBarController.getDoneButton();
			editButton.setOnClickListener(this);
			doneButton.setOnClickListener(this);
			// The edit mode is shown first and then hidden entirely if the item's name matches any
			// system name.
			EditBarController.showEditMode();
			for(int i = 0; i < systemNames.length; i++){
				if(fileInfo.item_info.get("name").equalsIgnoreCase(systemNames[i])){
					EditBarController.hideAll();
				}
			}
			
			
		} catch (Resources.NotFoundException e) {
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		
		try {
			// Runs even when the block above failed, so fields are filled as far as the loaded
			// data allows.
			fillDetails();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	



	public static void setFileList(ArrayList<String[]> fileList) {
		FileInfo.fileList = fileList;
	}
	
	public void fillDetails(){
			nameView.setText(fileName);
			dateView.setText(formatDate(fileInfo.item_info.get("date")));
			try{
				// A missing or non-numeric size makes parseLong throw. The exception is swallowed
				// and the size view keeps its previous text.
				String sizeStr = AppUtils.formatFileSize(Long.parseLong(fileInfo.item_info.get("size")));
				sizeView.setText(sizeStr);
			}catch(Exception e){
				
			}
			
			ownerView.setText(fileInfo.item_info.get("owner"));
			String fileInfoName = fileInfo.item_info.get("name");
			for(int i = 0; i < systemNames.length; i++){
				if(fileInfoName.equalsIgnoreCase(systemNames[i])){
					// Overrides the owner set just above for system items, for example showing the
					// system label in square brackets.
					ownerView.setText("[" + getResources().getText(R.string.system) + "]");
				}
			}
			
			descriptionEdit.setText(fileInfo.item_info.get("description"));
	}
	
	
	/**
	 * Expects at least twelve leading digits laid out as year(4), month(2), day(2), hour(2),
	 * minute(2). A shorter string throws StringIndexOutOfBoundsException, and non-digit month or
	 * hour text throws NumberFormatException. For example, month digits 03 with hour 14 and minute
	 * 05 give "15-Mar-..., 14:05 PM" after the label. A month outside 1 to 12 keeps its two
	 * digits.
	 */
	public static String formatDate(String dateStr){
		String year = dateStr.substring(0,4);
		String month = dateStr.substring(4, 6);
		String day = dateStr.substring(6, 8);
		String hour = dateStr.substring(8, 10);
		String minute = dateStr.substring(10, 12);
		int numericMonth = Integer.parseInt(month);
		int numericHour = Integer.parseInt(hour);
		switch(numericMonth){
			case 1:
				month = "Jan";
				break;
			case 2:
				month = "Feb";
				break;
			case 3:
				month = "Mar";
				break;
			case 4:
				month = "Apr";
				break;
			case 5:
				month = "May";
				break;
			case 6:
				month = "Jun";
				break;
			case 7:
				month = "Jul";
				break;
			case 8:
				month = "Aug";
				break;
			case 9:
				month = "Sep";
				break;
			case 10:
				month = "Oct";
				break;
			case 11:
				month = "Nov";
				break;
			case 12:
				month = "Dec";
				break;
		}
		// The hour text is printed as received, in 24-hour form, so only the suffix changes: hours
		// 12 to 23 get PM, hours 00 to 11 get AM.
		String amPm = "AM";
		if(numericHour < 0 || numericHour >= 12){
			amPm = "PM"; 
		}

		return createdLabel + " " + day + "-" + month + "-" + year + ", " + hour + ":" + minute + " " + amPm;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.editButton:
			// Enabling and making the field focusable in touch mode is what lets the keyboard open
			// on it. The hint prompts for input.
			descriptionEdit.setEnabled(true);
			descriptionEdit.setFocusable(true);
			descriptionEdit.setFocusableInTouchMode(true);
			descriptionEdit.requestFocus();
			descriptionEdit.invalidate();
			descriptionEdit.setHint(R.string.fileInfoDesciption);
			EditBarController.showDoneMode();
			break;
			
		case R.id.doneButton:
			// The hint is cleared so it is not mistaken for content while the save runs.
			descriptionEdit.setHint(null);
			String description = descriptionEdit.getText().toString();
			progressDialog = new ProgressDialog(this);
			AuthData authData = AccountManager.getInstance().getAuthData();
			// The save call receives the dialog, the field and the buttons, so it can drive the
			// progress display and reset the edit bar after the server replies.
			FileApi.saveItemDescription(authData.server, authData.session, currentPath, description, progressDialog, this, descriptionEdit, editButton, doneButton, cancelButton, getString(R.string.connection_error_title), getString(R.string.connection_error_mess));
			break;
		}
		
	}
	


	public void fetchInfo() {	
		// The item-info endpoint is built from the logged-in server address. The request sends the
		// session id, the item path and the fields wanted, and asks for JSON output.
		String getUrl = UrlBuilder.buildUrl(authData.server, ServerConfig.getInstance().getItemInfoPath, false);
		RequestParams filesParams = new RequestParams();
		filesParams.put("sid", authData.session);
		filesParams.put("path", currentPath);
		filesParams.put("fields", "name,date,size,owner,description");
		filesParams.put("ofmt", "json");
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.Loading)+"...");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		// Cancelling the loading dialog closes the screen, because without a response there is
		// nothing to show.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
			
		try {
			HttpClientHolder.sendRequest(getUrl, filesParams, new TextResponseHandler(){
				@Override
				public void onStart() {			
					progressDialog.show();
				}

				@Override
				public void onTextSuccess(String response) {
					try{
						Gson gson = new Gson();
						// A parse failure leaves fileInfo as it was, so onFinish skips showInfo if
						// nothing was loaded, and shows the failure alert instead.
						fileInfo = gson.fromJson(response, FileInfoModel.class);
					}catch (Exception e) {
						e.printStackTrace();
						// A response that is not valid JSON for FileInfoModel gets the same alert
						// as a network failure.
						onTextFailure(e, response);
					}
				}

				@Override
				public void onTextFailure(Throwable error, String content) {
					// Pressing OK in the alert finishes the activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(FileInfo.this)
					.setIcon(R.drawable.icon_whatistorage)
					.setTitle(FileInfo.this.getString(R.string.download_failed))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					builder.show();
				}

				@Override
				public void onFinish() {
					progressDialog.dismiss();					
					// onFinish runs after success or failure. The dialog is always dismissed, and
					// showInfo only runs when a model was parsed.
					if(fileInfo != null){
						showInfo();						
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {   	
	    	// Back returns to Explorer. REORDER_TO_FRONT brings a running Explorer forward instead
	    	// of stacking a new one, and NO_ANIMATION suppresses the transition.
	    	Intent explorer = new Intent(FileInfo.this, Explorer.class);
	    	explorer.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	explorer.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	this.finish();
	    	this.startActivity(explorer);
	        ret = true;
	    } else{
	        ret = super.onKeyDown(keyCode, event); 
	    }
	    return ret;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ownerView = null;
		sizeView = null;
		dateView = null;
		nameView = null;
		// During a rotation or other recreation fileList is kept, so the new instance can still
		// read its entry. A real exit clears it.
		if (!isChangingConfigurations()) {
			fileList = null;
		}
		descriptionEdit = null;
	}
}
