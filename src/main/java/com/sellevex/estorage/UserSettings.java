/*
 * Shows the signed-in user's settings screen and runs its actions: language choice, stay-logged-in
 * and passcode switches, logout, deleting local files, FAQ, support mail and account upgrade.
 * onCreate fills the views from the AccountManager auth data and the LocaleManager, then starts an
 * asynchronous chain. loadRootFolders lists the root folders, and loadFolderSize asks for each
 * folder's usage and quota and gathers the answers in diskStatusMap. When the map holds
 * folderCount entries, showDiskStatus draws one row per folder. Language change and logout both
 * post a DestroyActivity event, finish this screen and start a fresh task.
 */
package com.sellevex.estorage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.sellevex.fileapi.ServerConfig;
import com.sellevex.fileapi.AppUtils;
import com.sellevex.estorage.util.StorageDirs;
import com.sellevex.estorage.appLock.PasscodeManager;
import com.sellevex.estorage.appLock.WpPassCodeActivity;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.DestroyActivity;
import com.sellevex.estorage.model.DiskSizeResponse;
import com.sellevex.estorage.model.GetDirInfo;
import com.sellevex.estorage.model.GetDirInfoEntity;
import com.sellevex.estorage.service.AuthService;
import com.sellevex.estorage.service.LocaleManager;
import com.sellevex.estorage.service.PermissionHelper;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.util.Logger;
import com.sellevex.estorage.util.UrlBuilder;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UserSettings extends Activity implements View.OnClickListener{
	
	 /**
	  * Shows the name of the current language; it is set only in onCreate, and a change of
	  * language restarts the screen instead.
	  */
	 private TextView languageView;
	
	 /**
	  * Parallel arrays: the entry at a given index in languageNames is shown for the prefix at the
	  * same index in languagePrefixes.
	  */
	 private String[] languageNames;
	 private String[] languagePrefixes;
	 private AuthData authData;
	 /**
	  * Index into both language arrays, starting from the LocaleManager's stored index; the picker
	  * moves it before the change is confirmed.
	  */
	 int selectedLanguage;
	 
	 /**
	  * A compile-time constant so it can serve as a case label in onRequestPermissionsResult,
	  * which matches it against the request made in onClick.
	  */
	 private final int permissionRequestCode = 120;
	 
	 
	@Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.user_settings);
        new NavigationBar(this);
        
        findViewById(R.id.btnSettingMenu).setSelected(true);
        
		// Called with false here, while the language picker calls it with true after a new
		// language is stored.
		LocaleManager.getInstance().updateLocale(this, false);
        
		
		// The email, server and session of this object are read below, so it must be non-null when
		// the screen opens.
		authData =  AccountManager.getInstance().getAuthData();
		
		// === pick language === //
		languageNames = this.getResources().getStringArray(R.array.languages_list);
		languagePrefixes = this.getResources().getStringArray(R.array.languages_prefix );
		
		selectedLanguage = LocaleManager.getInstance().getLanguageIndex();
		
		languageView = (TextView) findViewById(R.id.accountLanguage);
		// selectedLanguage must be a valid index into languageNames or this throws.
		languageView.setText(languageNames[selectedLanguage]);
		
		// ============ Views ============  //
		
		TextView accountUsername = (TextView) findViewById(R.id.accountUsername);
		
		TextView appVersionCode = (TextView) findViewById(R.id.appVersion);
		
		View logoutAction = findViewById(R.id.logoutAction); 
		View pickLanguageAction = findViewById(R.id.picklanguageAction); 
		View deleteLocalAction = findViewById(R.id.deleteLocalFilesAction);
		
		View faqAction = findViewById(R.id.faqAction); 
		View supportAction = findViewById(R.id.supportAction); 
		View upgradeAccountAction = findViewById(R.id.upgradeAccountAction); 
		
		logoutAction.setOnClickListener(this);
		pickLanguageAction.setOnClickListener(this);
		deleteLocalAction.setOnClickListener(this);
		
		faqAction.setOnClickListener(this);
		supportAction.setOnClickListener(this);
		upgradeAccountAction.setOnClickListener(this);
		
		
		// ==== fill data ==== //
		accountUsername.setText(authData.email);
		
		// If the package lookup fails, the error is only printed and the version view keeps its
		// layout text.
		try {
			appVersionCode.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		// ==================== //
		
		// ========= pass lock ========= //
		
		boolean loggedIn = AccountManager.getInstance().isStayLoggedIn();
		boolean passlockEnabled = PasscodeManager.getInstance().getPasscodeLock().isPasswordLocked();
		
		Switch switchStayLoggedIn = (Switch) findViewById(R.id.switchLoggedIn);
		Switch switchPasslock = (Switch) findViewById(R.id.passlockSwitch);
		
		// The switches are set before their listeners are attached, so these initial values do not
		// fire the listeners.
		switchStayLoggedIn.setChecked(loggedIn);
		switchPasslock.setChecked(passlockEnabled);
		
		switchStayLoggedIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AccountManager.getInstance().setStayLoggedIn(isChecked);
			}
		});
		// Any toggle, on or off, opens the passcode screen; the switch state is not saved here,
		// and onRestart rebuilds it from the lock's real state.
		switchPasslock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Intent intent = new Intent(UserSettings.this, WpPassCodeActivity.class);
				startActivity(intent);
			}
		});
		
		
		// Starts the disk status requests; the rows appear later, from the network callbacks.
		loadRootFolders();
	}
	
	/**
	 * Prefix for every server path; the list request uses it alone, and folder "Photos" becomes
	 * "/Photos" in loadFolderSize.
	 */
	private final static String root = "/";
	/**
	 * Number of root folders the server reported; the callbacks in loadFolderSize compare the map
	 * size against it to know when all sizes are in.
	 */
	int folderCount;
	
	/**
	 * Sends a form POST with the path, session id, JSON format, type folder and name field, and
	 * parses the reply as GetDirInfo.
	 */
	private void loadRootFolders(){
		
		String url = UrlBuilder.buildUrl(authData.server, ServerConfig.getInstance().getDirPath, false);
		
		Ion
		.getDefault(this)
		.build(this)
		.load("POST", url)
		.setBodyParameter("path", root)
		.setBodyParameter("sid", authData.session)
		.setBodyParameter("ofmt", "json")
		.setBodyParameter("type", "folder")
		.setBodyParameter("fields", "name")
		.as(GetDirInfo.class)
		.setCallback(new FutureCallback<GetDirInfo>() {
			
			@Override
			public void onCompleted(Exception e, GetDirInfo result){
				// On a request error the failure is only logged and no disk status is shown.
				if(e != null){
					Logger.log(e.getLocalizedMessage());
					return;
				}
				// A null reply or zero items leaves the disk status section as laid out, and
				// folderCount unchanged.
				if(result == null || result.num_of_items <= 0) return; 
				
				folderCount = result.num_of_items;
				
				// One size request per folder, all in flight at once, so their answers can arrive
				// in any order.
				for(GetDirInfoEntity entity : result.dir_list){
					loadFolderSize(entity.name);						
				}
			}
		});
	}
	
	/**
	 * Keyed by folder name, so two folders with the same name share one entry.
	 */
	private HashMap<String, DiskSizeResponse> diskStatusMap = new HashMap<>(); // folder > diskusage, diskquota
	
	/**
	 * POSTs the folder's path with the session id and turns the quota and usage in the reply into
	 * display strings, in place, before storing the reply.
	 */
	public void loadFolderSize(final String folderName){
		
		String url = UrlBuilder.buildUrl(authData.server, ServerConfig.getInstance().diskUsagePath, false);
		
		Ion
		.getDefault(this)
		.build(this)
		.load("POST", url)
		.setBodyParameter("path", root +""+ folderName)
		.setBodyParameter("sid", authData.session)
		.setBodyParameter("ofmt", "json")
		.as(DiskSizeResponse.class)
		.setCallback(new FutureCallback<DiskSizeResponse>() {

			@Override
			public void onCompleted(Exception e, DiskSizeResponse result) {
				// An error returns before the completion check below, so this callback never
				// counts toward folderCount.
				if(e != null){
					Logger.log(e.getLocalizedMessage());
					return;
				}
				
				if(result != null){
					result.diskquota = AppUtils.formatFileSizeString(result.diskquota);
					result.diskusage = AppUtils.formatFileSizeString(result.diskusage);
					
					diskStatusMap.put(folderName, result);
				}
				
				// Runs after each answer; with three folders the rows are drawn only when the
				// third entry is stored.
				if(diskStatusMap.size() == folderCount){
					onFolderSizesLoaded();
				}
				
			}
		});
	}
	
	/**
	 * The first map entry fills the existing main row; each further entry inflates a
	 * disk_folder_size row and inserts it at child position 1, 2 and so on of diskStatusCover.
	 * HashMap order decides which folder goes first, not the server's order.
	 */
	private void showDiskStatus(){
		
		LinearLayout diskStatusCover = (LinearLayout) findViewById(R.id.diskStatusCover);
		
		View mainDiskStatus = findViewById(R.id.maindiskStatusLayout);
		TextView folderType = (TextView) mainDiskStatus.findViewById(R.id.folderType);
		TextView folderSize = (TextView) mainDiskStatus.findViewById(R.id.folderSize);
		
		int index= 0;
		
		for(Map.Entry<String, DiskSizeResponse> current : diskStatusMap.entrySet()){
            if(index == 0){
				folderType.setText(current.getKey());
				// measure_disk is formatted with the usage string first and the quota string
				// second.
				folderSize.setText(
						getString(R.string.measure_disk, current.getValue().diskusage, current.getValue().diskquota)
				);
				
			}else{
				View lv = getLayoutInflater().inflate(R.layout.disk_folder_size, null);
				
				TextView ft = (TextView) lv.findViewById(R.id.folderType);
				TextView fs = (TextView) lv.findViewById(R.id.folderSize);
				
				ft.setText(current.getKey());
				fs.setText( getString(R.string.measure_disk, current.getValue().diskusage, current.getValue().diskquota) );
				
				diskStatusCover.addView(lv, index);
			}
			
			index++;
		}
		
	}
	
	private void onFolderSizesLoaded(){
		showDiskStatus();
	}
	//clean local files
	public void deleteLocalFiles(){
		boolean sdStatus = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (!sdStatus) {
			AppUtils.showMessageDialog(this, getString(R.string.SDCard_Not_Found));
		} else {
		
			File localFolder = StorageDirs.getLocalFolder();
			File[] files;
			files = localFolder.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
			// KitKat and later get a scan-file broadcast for the storage root; older versions get
			// a media-mounted broadcast for the same path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			} else {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
				}
			}
		}
	
	// back key goes to the home screen
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back does not finish this screen: it starts the home screen in a new task, ignores any
	    // launch failure and still consumes the key.
	    boolean result = true;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	
	    	Intent intent = new Intent(Intent.ACTION_MAIN);	                    
	    	intent.addCategory(Intent.CATEGORY_HOME);	         
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	try {
	    		startActivity(intent);
				
			} catch (Exception e) {
			}
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	    
	}
	
	/**
	 * Coming back from a stopped state relaunches this screen with its own intent, so onCreate
	 * re-reads the locale, the switches and the disk status; for example, after the passcode
	 * screen the switch shows whether the lock is now on.
	 */
	@Override	
	public void onRestart()	
	{	
	    super.onRestart();
	    finish();	    	    
	    startActivity(getIntent());
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		switch(id){
		
		case R.id.logoutAction:
			confirmLogout();
			break;

		case R.id.picklanguageAction:
			showLanguagePicker();
			break;
		
		case R.id.upgradeAccountAction:
			String upgradePage = ServerConfig.getUpgradePackageUrl();
			
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradePage)));
			break;
			
		case R.id.deleteLocalFilesAction:
			// A non-null result means some storage permission is missing; the confirmation then
			// comes from onRequestPermissionsResult once the user grants it.
			final String[] perms = PermissionHelper.getMissingPermissions(this, PermissionHelper.STORAGE_PERMISSIONS);
        	if(perms != null){
        		ActivityCompat.requestPermissions(this, perms, this.permissionRequestCode);
        	}else{
        		confirmDeleteLocalFiles();
        	}
		
			break;
			
		case R.id.faqAction:
			
			startActivity(new Intent(this, FAQWebview.class));
			break;
		
		case R.id.supportAction:
			
			
			// The mailto scheme with ACTION_SENDTO limits the chooser to mail apps, and the
			// subject is filled in beforehand.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", "support@helpdesk.example", null));
			intent.putExtra(Intent.EXTRA_SUBJECT, "Support");

			startActivity(Intent.createChooser(intent, "Send email..."));
			
			break;
			
		default:
			break;
		}
		
	}
	
	/**
	 * Uses two dialogs: a single-choice list opened at selectedLanguage, and a warning that is
	 * built first but shown only after another language is picked. The warning cannot be cancelled
	 * and has only OK, so a pick is applied once OK is pressed.
	 */
	private void showLanguagePicker(){
		final AlertDialog.Builder warningBuilder = new AlertDialog.Builder(this);
		
		String warning = (String) getResources().getText(R.string.Warning);
		String tip = (String) getResources().getText(R.string.If_you_want_to_convert_the_language_completely);
		
		TextView messageView = new TextView(this);
		messageView.setText(warning + "\n" + tip);
		messageView.setGravity(Gravity.CENTER);
		
		warningBuilder.setView(messageView);	
		warningBuilder.setCancelable(false);
		
		AlertDialog.Builder languagePickerBuilder = new AlertDialog.Builder(this);
        
		languagePickerBuilder.setTitle(R.string.pick_language)
        	.setSingleChoiceItems(languageNames, selectedLanguage, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			// Tapping the language that is already selected does nothing and leaves the
        			// list open.
        			if (UserSettings.this.selectedLanguage == which) return;
        			
        			UserSettings.this.selectedLanguage = which;
        			dialog.dismiss();
        			
        			// The OK button is attached only now and reads selectedLanguage when clicked,
        			// so it applies the language just picked.
        			warningBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
           			 	public void onClick(DialogInterface dialog, int which) {
           			 		LocaleManager.getInstance().setLanguage(languagePrefixes[selectedLanguage]);
           			 		
           			 		LocaleManager.getInstance().updateLocale(UserSettings.this, true);
           			 		
           			 		// Posted on the default EventBus for its subscribers; then this screen
           			 		// finishes and restarts in a new, cleared task.
           			 		EventBus.getDefault().post(new DestroyActivity());
           			 		
           			 		Intent intent = new Intent(UserSettings.this, UserSettings.class);
			       			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			       					| Intent.FLAG_ACTIVITY_CLEAR_TASK); 
			       			
			       			finish();	    
			       			startActivity(intent);
           			 		
           			 		}		
           			 	});
           		 	warningBuilder.show();
        			}
        		})
        	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        		   public void onClick(DialogInterface dialog, int id) {
        		        // User cancelled the dialog
        		        }
        		});
		languagePickerBuilder.show();
	}
	
	/**
	 * Yes logs out, posts DestroyActivity and opens Explorer in a new, cleared task with the
	 * "forward" extra set to true; No has no listener and only closes the dialog.
	 */
	private void confirmLogout(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.signout_question);
		builder.setPositiveButton(R.string.signout_answer_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AuthService.getInstance().logout();

		 		EventBus.getDefault().post(new DestroyActivity());
				
				Intent intent = new Intent(getApplicationContext(), Explorer.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("forward", true);
					
				UserSettings.this.finish();
				UserSettings.this.startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.signout_answer_negative, null);
		builder.show();
	}
	
	/**
	 * The dialog cannot be dismissed by tapping outside; OK runs deleteLocalFiles and Cancel only
	 * closes it. Exceptions while building or showing the dialog are swallowed.
	 */
	private void confirmDeleteLocalFiles(){
		
		try {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getText(R.string.prompt_delete_local_file))
	    	.setCancelable(false)
	    	.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    		}
	    	});
	        builder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
	 		   public void onClick(DialogInterface dialog, int id) {
	 			   deleteLocalFiles();
	 		   }
	 	   });
	        
	        builder.create().show();
		} catch (Exception e) {
		}
        	
	}
	
	/**
	 * Only this screen's storage request is handled, and only the first grant result is checked; a
	 * denial shows nothing.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		 	
        switch(requestCode){
        case permissionRequestCode:
        	// now can access to external storage
        	if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
        		confirmDeleteLocalFiles();
        	}
			break;
        default:
        	break;
        }
	}
	
	
}
