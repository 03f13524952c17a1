/*
 * Lists the device's contacts by name and backs up the chosen ones to the server as a single vCard
 * file. setupViews loads names and lookup keys into two lists kept in the same order, and
 * setupList sizes the flag array to match. Selection state then lives in that array, indexed by
 * list position, and in selectedLookups, which holds the chosen keys. The backup button shows a
 * progress dialog and runs this class as a Runnable on a new thread. There backupContacts reads
 * each chosen contact's vCard, then hands the joined text to FileApi on the UI thread along with
 * selectionListener, which clears the selection afterwards.
 */
package com.sellevex.estorage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.afteroffice.estorage.R;
import com.pinnedheaderlistview.PinnedHeaderListView;
import com.sellevex.fileapi.AppUtils;
import com.sellevex.fileapi.FileApi;

import org.apache.commons.io.IOUtils;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ContactsActivity extends Activity implements Runnable {

	private String serverUrl;
	private String sessionId;
	private PinnedHeaderListView listView;
	private Cursor cursor;
	static Context appContext;
	private int contactCount;
	/**
	 * Contacts read per 5% step of the progress bar, set only when more than 100 are chosen.
	 */
	private int progressStep;

	private ProgressDialog progressDialog;
	
	/**
	 * One flag per row, at the same index as contactNames; null until initSelectionArray runs.
	 */
	private Boolean[] selected;
	private ArrayList<String> contactNames = new ArrayList<String>();
	private ArrayList<String> contactLookups = new ArrayList<String>();	
	/**
	 * Lookup keys chosen for backup, in the order they were chosen; this list, not the flag array,
	 * decides what is backed up.
	 */
	private ArrayList<String> selectedLookups = new ArrayList<String>();
	private SharedPreferences prefs;
	private ImageButton backupButton;
	/**
	 * Joined vCard text of the chosen contacts, built on the worker thread and read on the UI
	 * thread for the upload.
	 */
	private String vcardData = "";

	
	private static final String CONTACT_COLUMNS[] =
	{
		ContactsContract.Data.CONTACT_ID, // 0
		Contacts.DISPLAY_NAME, // 1
		Contacts.Data.DATA1
	};
	
	private static final String DATA_COLUMNS[] =
	{
		Contacts.Data._ID, // 0
		Contacts.Data.MIMETYPE, // 1
	    Contacts.Data.DATA1,
	    Contacts.Data.DATA2,
	    Contacts.Data.DATA3,
	    Contacts.Data.DATA4,
	    Contacts.Data.DATA5,
	    Contacts.Data.DATA6,
	    Contacts.Data.DATA7,
	    Contacts.Data.DATA8,
	    Contacts.Data.DATA9,
	    Contacts.Data.DATA10,
	    Contacts.Data.DATA11,
	    Contacts.Data.DATA12,
	    Contacts.Data.DATA13,
	    Contacts.Data.DATA14,
	    Contacts.Data.DATA15
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.contacts);
        
        prefs = AppUtils.getPreferences(this);
		// Either value is null if it was never stored; both are passed unchanged to the upload.
		sessionId = prefs.getString("Session", null);
		serverUrl = prefs.getString("Server", null);
        
		// Kept statically so showToast can work without an activity instance.
		appContext = getApplicationContext();
		
		NavigationBar navBar = new NavigationBar(this);
		View btnContact = findViewById(R.id.btnContact);
		btnContact.setSelected(true);
        
        setupViews();
	}

	public Boolean[] getSelected() {
		return selected;
	}

	public void setSelected(Boolean[] selected) {
		this.selected = selected;
	}

	public void setupViews()
	{
		
		 final Button btnSelectAll = (Button) findViewById(R.id.btnSelectAll); 
		 final Button btnDeselectAll = (Button) findViewById(R.id.btnDeselectAll); 
		 
		 btnSelectAll.setOnClickListener(new View.OnClickListener()
		 {
			@Override
			public void onClick(View v) 
			{
				try
				{
					// removeAll with the list itself empties it, so pressing select-all again does
					// not add keys twice.
					selectedLookups.removeAll(selectedLookups);
					for(int x=0; x< contactNames.size();x++)
					{
						getSelected()[x] = true;
						selectedLookups.add(contactLookups.get(x));
					}
					// The header radio button follows the selection, and invalidateViews redraws
					// the rows from the flag array.
					RadioButton radioBtn = (RadioButton)findViewById(R.id.rBContacts);
					radioBtn.setChecked(true);
					listView.invalidateViews();
				}
				catch(Exception ex) {}
			}
		 });
		 
		 btnDeselectAll.setOnClickListener(new View.OnClickListener()
		 {
			@Override
			public void onClick(View v) 
			{
				try
				{
					selectedLookups.removeAll(selectedLookups);
					for(int x=0; x< contactNames.size();x++)
					{
						getSelected()[x] = false;
					}
					RadioButton radioBtn = (RadioButton)findViewById(R.id.rBContacts);
					radioBtn.setChecked(false);
					listView.invalidateViews();
				}
				catch(Exception ex) {}
			}
		 });
		 
		 backupButton = (ImageButton) findViewById(R.id.btnBackup);
	        backupButton.setOnClickListener(new View.OnClickListener()
		 	{
				@Override
			 	public void onClick(View v) 
				{	
					// With nothing to back up, the user is warned and stays on the screen.
					if(selectedLookups.size()==0)
					{
						AppUtils.showAlertIfActive(ContactsActivity.this, (String) getResources().getText(R.string.Warning), (String) getResources().getText(R.string.please_select_one));
						return;
					}
					try
					{
						progressDialog = new ProgressDialog(ContactsActivity.this);
						progressDialog.setMessage(getString(R.string.creatingbackup)+"...");
						progressDialog.setIndeterminate(false);
						progressDialog.setCancelable(false);
						
						// With 250 chosen, progressStep is 250*5/100 = 12 and the bar runs to 100
						// in steps of 5. With 40 chosen, the bar runs to 41 in steps of 1, so
						// reading every contact leaves the last unit unfilled.
						if(selectedLookups.size()> 100)
						{	
							//calculate progress steps
							progressStep = (selectedLookups.size()* 5) / 100;
							progressDialog.setMax(100);
						}
						else progressDialog.setMax(selectedLookups.size()+1);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setProgress(0);
						// Null hides the numeric counter beside the bar.
						progressDialog.setProgressNumberFormat(null);
						progressDialog.show();
						// Reading contacts runs off the UI thread through run, which calls
						// backupContacts.
						new Thread(ContactsActivity.this).start();
					}
					catch(Exception ex){}
					
				}
		 	});
	        
		 // A null projection returns every column, and UPPER makes the name sort ignore case. The
		 // lookup key is kept rather than the row id because the vCard URI is built from it.
		 cursor = getContentResolver().query(
	            ContactsContract.Contacts.CONTENT_URI,
	            null,
	            null,
	            null,
	            "UPPER(display_name) ASC");
	        
	        while(cursor.moveToNext())
	        {
	        	//get individual contact data from cursor
	        	String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); 
	        	String lookup = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
	            
	        	contactNames.add(name);
	        	contactLookups.add(lookup);
	        }
	        cursor.close();
	    	
	        // Must follow the loading loop, since the flag array is sized from contactNames.
	        setupList();
	}
	
	/**
	 * Passed to FileApi with the upload; it empties selectedLookups, resets every flag and
	 * unchecks the header button.
	 */
	UploadCallback selectionListener = new UploadCallback()
	{
		@Override
		public void onUploadFinished() 
		{
			//remove all items from selectedLookups
			if(selectedLookups.size()>0) selectedLookups.removeAll(selectedLookups);
			
			for(int x=0; x< contactNames.size();x++)getSelected()[x] = false;
			RadioButton radioBtn = (RadioButton)findViewById(R.id.rBContacts);
			radioBtn.setChecked(false);
			listView.invalidateViews();
		}
	};
	

	public void setupList()
	{
		try
		{
			initSelectionArray(contactNames.size());
			listView = (PinnedHeaderListView)findViewById(R.id.pinnedListView);
			ContactsSectionAdapter sectionAdapter = new ContactsSectionAdapter(contactNames,R.layout.contacts_list_item,R.layout.contacts_header, R.id.txtHeader, R.id.txtContacts, this);
			listView.setAdapter(sectionAdapter);
		}
		catch(Exception ex){	ex.printStackTrace();}
    	
	}
	
	 public interface UploadCallback
	 {
		    void onUploadFinished();
	 }
	 
	 /**
	  * Mirrors selected[position], already set by the caller, into the row's radio button and into
	  * selectedLookups. Nothing changes when no view tagged rbContacts plus the position is found,
	  * for instance when the row is off screen.
	  */
	 public void toggle(int position)
	{
		RadioButton checkbox = (RadioButton)listView.findViewWithTag("rbContacts"+ position);
		if(checkbox != null)
		{
			if(selected[position])
			{
				checkbox.setChecked(true);
				selectedLookups.add(contactLookups.get(position));
			}
			else 
			{
				checkbox.setChecked(false);
				// Iterator.remove deletes matching keys during the loop without a
				// ConcurrentModificationException.
				for (Iterator<String> iterator = selectedLookups.iterator(); iterator.hasNext();) 
				{
						String id = iterator.next();
						if (id == contactLookups.get(position))
							iterator.remove();
				}
			}
		}
	 }

	/**
	 * A new Boolean array holds nulls, and unboxing a null in toggle or updateRadioButton would
	 * throw, so every slot is set to false.
	 */
	public void initSelectionArray(int size) 
	 {
		this.contactCount = size;
		setSelected(new Boolean[size]);
		for(int x=0; x<size;x++)
		{
			getSelected()[x] = false;		
		}
	 }

	/**
	 * Leaves the button unchecked when no flag is set; otherwise checks it only when this position
	 * is set, so the result matches selected[position] either way.
	 */
	public void updateRadioButton(RadioButton rButton, int position) 
	 {
		 rButton.setChecked(false);
	 	boolean hasSelection = false;
	 	for(int x=0; x< contactNames.size();x++)
		{
			if(getSelected()[x]) hasSelection = true;
		}
	 	if(hasSelection == true)
		{	
			if(getSelected()[position]) 
				rButton.setChecked(true);
			else rButton.setChecked(false);
		}
	 }
	 
	public void backupContacts()
	{
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
		// The name is the current time in yyyy-MM-dd-HHmmss form followed by -backupContacts.vcf.
		final String fileName = sdf.format(date)+ "-backupContacts"+ ".vcf";

		// start each backup with only the currently selected contacts
		vcardData = "";

		// This method runs on the worker thread, so dialog text changes are posted to the UI
		// thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressDialog.setMessage(getString(R.string.dialog_preparing));
			}
		});
		
		int count=0;
		for(int contN = 0; contN < selectedLookups.size(); contN++)
		{
			String lookup = selectedLookups.get(contN);
			AssetFileDescriptor fd = null;

			// Each lookup key maps to a URI that returns that contact as vCard text.
			Uri uri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI,lookup);
			
			Log.d("testing", uri.toString());
			
			try 
			{
			    fd = getContentResolver().openAssetFileDescriptor (uri, "r");

			    FileInputStream fis = fd.createInputStream();

			    // The stream is read to its end, as the descriptor may declare no length.
			    byte[] buf = IOUtils.toByteArray(fis);
			    fd.close();
			    // Decoded with the platform default charset; the vCards are appended one after
			    // another to form one multi-contact file.
			    String vcardstring = new String(buf);
			    vcardData += vcardstring;
				Log.d("Vcard",vcardstring);
			
			} 
			catch (Exception ex) 
			{ 
				ex.printStackTrace();
				Log.e("catch1",ex.toString());
				// A contact that cannot be read stops the backup, and the user is told.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progressDialog.dismiss();
						AppUtils.showAlertIfActive(ContactsActivity.this, getString(R.string.backup_fail), getString(R.string.error_unknown));
					}
				});
				return;
			}
			
			//update progress bar
			if(selectedLookups.size()> 100)
			{	
				count++;
				// With progressStep 12, every 13th contact adds 5, so 250 contacts add 19 steps,
				// 95 in all.
				if(count > progressStep)
				{
					progressDialog.incrementProgressBy(5);
					count = 0;
				}
			}
			else progressDialog.incrementProgressBy(1);
		}
		
		try
		{
			// The upload call gets the joined text, the file name, the dialog and
			// selectionListener, and it is made on the UI thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						progressDialog.setMessage(getString(R.string.dialog_uploading));
						FileApi.backupContacts(serverUrl,sessionId,vcardData, fileName, progressDialog, ContactsActivity.this, selectionListener);
					}
					catch(Exception ex) {}
				}
			});
		}									
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.e("catch2",ex.toString());
		}
		
	}
	
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
	 {
	     // Back sends the user to the home screen instead of closing this activity, and returning
	     // true consumes the key.
	     if (keyCode == KeyEvent.KEYCODE_BACK) 
	     {
	    	 try 
	    	 {
   	          Intent watchDeskIntent = new Intent(Intent.ACTION_MAIN);
   	          watchDeskIntent.addCategory(Intent.CATEGORY_HOME);
   	          watchDeskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   	          startActivity(watchDeskIntent);
	    	 }
    	 	catch(Exception exception){exception.printStackTrace();}
	    	 
	       return true;
	     }

	     return super.onKeyDown(keyCode, event);
	 }


	@Override
	public void run() 
	{
		backupContacts();
	}
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			progressDialog.dismiss();
		}
						
	};
	
	/**
	 * appContext is null until onCreate has run at least once.
	 */
	public static void showToast(String text)
    {
    	Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();		
    }
}
