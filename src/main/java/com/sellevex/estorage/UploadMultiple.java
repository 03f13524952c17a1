/*
 * Shows a grid of the files chosen for upload and drives their upload through FileUploadService.
 * onCreate builds one MFile per path from the intent, starts the service with the session, server,
 * upload path and that file list on first creation only, and registers a local broadcast receiver.
 * Progress broadcasts are merged into two maps keyed by grid position; these maps repaint visible
 * cells directly and let the adapter restore recycled cells. Completion and failure broadcasts
 * open dialogs whose button leaves through openUploadList, which stops the service and replaces
 * the task with the upload list screen.
 */
package com.sellevex.estorage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.CompanyData;
import com.sellevex.estorage.model.MFile;
import com.sellevex.estorage.photos.UploadFile;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.service.ErrorCodes;
import com.sellevex.estorage.service.FileUploadService;
import com.sellevex.estorage.util.FileTypes;
import com.sellevex.estorage.util.SessionPrefs;
import com.sellevex.estorage.util.UploadPathBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UploadMultiple extends Activity {

	GridView gridView;
	GalleryAdapter adapter;

	private AuthData authData;
	private boolean receiverRegistered;
	/**
	 * Name of the target folder as translated for the server in onCreate; it is handed to
	 * createMFile and to the success dialog.
	 */
	String uploadFolder = "";

	/**
	 * Highest percentage seen for each grid position; updateProgress never lets it decrease.
	 */
	Map<Integer, Integer> uploadProgress = new HashMap<Integer, Integer>();
	/**
	 * Latest status code for each grid position, reapplied by the adapter when a cell is rebound.
	 */
	Map<Integer, Integer> uploadStatus = new HashMap<Integer, Integer>();

	/**
	 * Set when the first failure is shown; after that updateProgress ignores every update, and
	 * further failure broadcasts show no dialog.
	 */
	private volatile boolean stopped = false;
	/**
	 * Decides whether Back asks for confirmation; only the failure path sets it, through callback.
	 */
	private boolean uploadDone = false;
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upload_multiple);
		
		authData = AccountManager.getInstance().getAuthData();

		Intent intent = getIntent();
		// Inputs from the caller: the list of local file paths, and the remote upload path, which
		// is passed to the service unchanged.
		ArrayList<String> data = intent.getStringArrayListExtra("pathList");
		String uploadPath = intent.getStringExtra("uploadPath");
		gridView = (GridView) findViewById(R.id.MPhoneImageGrid);

		adapter = new GalleryAdapter(this);
		gridView.setAdapter(adapter);

		uploadFolder = SessionPrefs.getUploadFolder(this).name;

		// The folder name stored in the session preferences is mapped to its server-side form
		// before use.
		uploadFolder = CompanyData.translToServerFolder(uploadFolder, this);
		
		// Files are appended in list order along with the loop index, so grid position i
		// corresponds to the i-th path; the positions in progress broadcasts are applied as these
		// grid positions.
		for(int i = 0; i < data.size(); i++){
			MFile f = UploadPathBuilder.createMFile(new File(data.get(i).trim()), i, uploadFolder);
			adapter.addFile(f);
		}
	
		// Skipped when the activity is recreated with saved state, so a rotation does not start a
		// second upload; the receiver is still registered below, so the new instance gets updates.
		if(savedInstanceState == null){
			Intent i = new Intent(this, FileUploadService.class);
			i.putExtra("Session", authData.session);
			i.putExtra("Server", authData.server);
			i.putExtra("uploadPath", uploadPath);
			i.putParcelableArrayListExtra("files", new ArrayList<MFile>(adapter.getFiles()));
			
			startService(i);
		}
		
		registerReceiver();

	}

	/**
	 * Asks the running upload to halt through a local broadcast, then stops the service itself.
	 */
	private void stopUpload(){
		Intent intent = new Intent();
        intent.setAction(FileUploadService.ACTION_UPLOAD_STOP);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        
        Intent i = new Intent(this, FileUploadService.class);
		stopService(i);
	}

	/**
	 * Unregisters first, so calling this twice never registers the same receiver twice;
	 * receiverRegistered keeps unregisterReceiver from acting when nothing is registered.
	 */
	private void registerReceiver(){
		unregisterReceiver();
		
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FileUploadService.ACTION_PROGRESS_UPDATE);

        intentFilter.addAction(FileUploadService.ACTION_UPLOAD_COMPLETE);
        intentFilter.addAction(FileUploadService.ACTION_UPLOAD_FAILED);
        
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, intentFilter);

		receiverRegistered = true;
	}
	
	private void unregisterReceiver(){
		if(receiverRegistered) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
			receiverRegistered = false;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only the receiver is removed here; stopping the service is left to stopUpload.
		unregisterReceiver();
	}
	
	/**
	 * Routes the three registered actions: progress updates go to the maps and visible cells,
	 * while completion and failure go to dialogs.
	 */
	private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	     
	    	if (intent.getAction().equals(FileUploadService.ACTION_PROGRESS_UPDATE)) {
	            
	            // A one-shot update carries parallel arrays that cover several positions at once;
	            // otherwise a single position, progress and status arrive as ints.
	            if (intent.getBooleanExtra(FileUploadService.UploadExtras.EXTRA_ONESHOT, false)) {
	            	
	            	int[] positions = intent.getIntArrayExtra(FileUploadService.UploadExtras.EXTRA_POSITION);
	                int[] progressList = intent.getIntArrayExtra(FileUploadService.UploadExtras.EXTRA_PROGRESS);
	                int[] statusList = intent.getIntArrayExtra(FileUploadService.UploadExtras.EXTRA_UPL_STATUS);
	                
	                updateProgressBatch(positions, progressList, statusList);
	            } else {
		            int progress = intent.getIntExtra(FileUploadService.UploadExtras.EXTRA_PROGRESS, 0);
		            int progressIndex = intent.getIntExtra(FileUploadService.UploadExtras.EXTRA_POSITION, 0);
		            int status = intent.getIntExtra(FileUploadService.UploadExtras.EXTRA_UPL_STATUS, 0);
		            
		            // A position of -1 names no grid cell, so that update is dropped.
		            if(progressIndex != -1)
		            	UploadMultiple.this.updateProgress(progressIndex, progress, status);
	            }
	        } else {
	    	
	    		if (intent.getAction().equals(FileUploadService.ACTION_UPLOAD_COMPLETE)) {
	    		
	    			// Completion shows the success dialog but sets neither stopped nor uploadDone.
	    			showSuccessDialog(uploadFolder);
	    		}
	    	
	    		if (intent.getAction().equals(FileUploadService.ACTION_UPLOAD_FAILED)) {
	            
	            	// -1 is used when no code is sent; ErrorCodes then picks the text, with an
	            	// unknown-error fallback in showErrorDialog.
	            	int errorCode = intent.getIntExtra(FileUploadService.UploadExtras.EXTRA_ERROR_CODE, -1);
	            	showErrorDialog(errorCode);
	        	}
	        }
	    }
	};
	
	/**
	 * Element i of the three arrays describes one file; the loop length comes from positions, so
	 * the other arrays must be at least as long.
	 */
	protected void updateProgressBatch(int[] positions, int[] progressList, int[] statusList) {
		
		for(int i =0; i < positions.length; i++){
			
			updateProgress(positions[i], progressList[i], statusList[i]);
		}
		
	}

	/**
	 * Merges one update into the maps and repaints the cell. Progress 100 with status 0 is shown
	 * as 95. A stored 60 followed by an incoming 40 shows 60 again, while the status is still
	 * replaced.
	 */
	protected void updateProgress(int progressIndex, int progress, int status) {

		// a file still in process is never shown as fully uploaded
		if (progress == 100 && status == 0)
			progress = progress - 5;

		// Once stopped is set, updates that arrive after a failure leave both maps and the grid
		// untouched.
		if (!stopped) {

			int currentProgress = 0;
			if (uploadProgress.containsKey(progressIndex))
				currentProgress = uploadProgress.get(progressIndex);

			if (currentProgress <= progress)
				uploadProgress.put(progressIndex, progress);
			else
				progress = currentProgress;

			uploadStatus.put(progressIndex, status);
			updateItemView(progressIndex, progress, status);
		}
	}
	
	/**
	 * Repaints the cell only if its position is currently on screen, and returns whether it was;
	 * off-screen positions are drawn from the maps in getView when they scroll in.
	 */
	public boolean updateItemView(int progressIndex, int progress, int status) {
	   
		    boolean done = false;

		    
		    int firstVisiblePos = gridView.getFirstVisiblePosition();
		    int lastVisiblePos = gridView.getLastVisiblePosition();
		    
		    if ((progressIndex >= firstVisiblePos) && (progressIndex <= lastVisiblePos)) {
		        
		    	// Child views are indexed from the first visible position: first visible 6 and
		    	// position 8 give child 2.
		    	View view = gridView.getChildAt(progressIndex - firstVisiblePos);
		        
		        if (view != null) {
		             
		        	ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
		    
		        	progressBar.setProgress(progress);
		        	
		        	TextView tv = (TextView) view.findViewById(R.id.tvtest);
		        	ImageView iv = (ImageView)view.findViewById(R.id.statusImage);
		            
		        	// A cell without the status text gets only the progress bar update.
		        	if (tv == null) {
		        		return true;
		            }
		            
		            updateStatus(tv, progressBar, status, iv);
		        }

		        done = true;
		    }
		    
		    return done;
	}

	// status codes: -1 failed, -2 timed out, 1 completed
	private void updateStatus(TextView tv, ProgressBar progressBar, int statusCode, ImageView iv) {
		// Status 0 and any other unlisted code fall to default and leave the views unchanged.
		// Failure and timeout show the text and hide the bar. Success hides the bar and shows the
		// status image; its text is set but not made visible here.
		switch (statusCode) {
		
        case -1:
        	tv.setText(R.string.upload_fail);
        	progressBar.setVisibility(View.INVISIBLE);
        	tv.setVisibility(View.VISIBLE);
             break;
        case -2:
        	tv.setText(R.string.upload_timeout);
        	progressBar.setVisibility(View.INVISIBLE);
			tv.setVisibility(View.VISIBLE);
             break;
        case 1:
            tv.setText(R.string.upload_successful);
            progressBar.setVisibility(View.INVISIBLE);
            iv.setVisibility(View.VISIBLE);
            break;
       
       default:
            return;
	    }	
	}

	/**
	 * The dialog cannot be cancelled, so its button, which calls openUploadList, is the only way
	 * out.
	 */
	public void showSuccessDialog(final String uploadPath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.upload_success);
		builder.setMessage(R.string.upload_success_msg);
		builder.setCancelable(false);
		builder.setNeutralButton(getString(R.string.close_dialog),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openUploadList();
					}
				});
		builder.show();
	
		
	}

	private void showErrorDialog(int errorCode) {

		// Only the first failure acts: it sets stopped, stops the service and marks the upload
		// done through callback before showing a non-cancellable dialog whose button opens the
		// upload list.
		if (!stopped) {
			stopped = true;
			callback.onUploadFinished();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// A null message from ErrorCodes falls back to the generic unknown-error text.
			String message = ErrorCodes.getErrorMessage(this, errorCode);
			if (message == null)
				message = getString(R.string.error_unknown);

			builder.setTitle(R.string.upload_failed);

			builder.setMessage(message);

			builder.setCancelable(false);
			builder.setNeutralButton(getString(R.string.close_dialog),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							openUploadList();
						}
					});
			builder.show();

		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// While the upload is not marked done, Back asks for confirmation: confirming leaves
			// through openUploadList, and the negative button just closes the dialog. Back is
			// consumed either way.
			if (!uploadDone) {
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle(R.string.upload_in_process);

				ad.setMessage(R.string.quest_exist);

				ad.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The click handler pauses for 1500 ms on the main thread before
								// stopping the upload and leaving.
								android.os.SystemClock.sleep(1500);
								openUploadList();
							}
						});
				ad.setNegativeButton(R.string.answ_negative, null);
				ad.show();

			} else {
				// Once the upload is marked done, Back only finishes this activity without opening
				// the upload list, and any exception from finish is ignored.
				try {
					finish();

				} catch (Exception e) {
				}
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private interface Callback {
		void onUploadFinished();
	}

	/**
	 * Called from showErrorDialog; it stops the service and sets uploadDone, so Back no longer
	 * asks for confirmation.
	 */
	private Callback callback = new Callback() {

		@Override
		public void onUploadFinished() {

			stopUpload();
			uploadDone = true;

		}
	};

	private void openUploadList() {
		// The service is stopped before navigating, so leaving through either dialog or the Back
		// confirmation always ends the upload.
		stopUpload();
		Intent intent = new Intent(this, UploadFile.class);
		// NEW_TASK with CLEAR_TASK starts the upload list in a fresh task and removes this
		// activity and everything below it from the back stack; finish then ends this instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(intent);
		finish();
	}
	
	/**
	 * Backs the grid with the MFile list built in onCreate; positions in that list are the keys of
	 * uploadProgress and uploadStatus, and thumbnails come from the shared ThumbnailLoader.
	 */
	public class GalleryAdapter extends BaseAdapter {

		
		/**
		 * Filled once in onCreate; the same list is copied into the service intent there.
		 */
		ArrayList<MFile> files = new ArrayList<MFile>();

		private LayoutInflater inflater;
		   
	    private ThumbnailLoader imageLoader;

		@Override
		public Object getItem(int position) {
			return getFile(position);
		}

		public GalleryAdapter(Context context) {

			inflater = (LayoutInflater) UploadMultiple.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = ThumbnailLoader.getInstance(context);
		}

		void addFile(MFile file) {
			files.add(file);
		}
		
		public ArrayList<MFile> getFiles() {
			return files;
		}

		@Override
		public int getCount() {
			return files.size();
		}

		public MFile getFile(int position) {
			return getFiles().get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rebinds a cell from scratch: a recycled view is first reset to an empty, running state
		 * so nothing from its previous item shows, then filled from the file and from the progress
		 * and status maps.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = inflater.inflate(R.layout.multiplegalleryitem, null);
				holder.thumb = (ImageView) convertView
						.findViewById(R.id.MthumbImage);
				holder.statusText = (TextView) convertView
						.findViewById(R.id.tvtest);
				
				holder.fileName = (TextView) convertView
						.findViewById(R.id.fileName);

				holder.videoIcon = (ImageView) convertView
						.findViewById(R.id.thumbVideoIcon);

				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.progress);

			    holder.statusImage = (ImageView)convertView
			    		.findViewById(R.id.statusImage);
				
				holder.progressBar.setProgress(0);
				holder.videoIcon.setVisibility(View.INVISIBLE);

				convertView.setTag(holder);
			} else {
				// Reused views carry the ViewHolder set in their tag when they were inflated,
				// which saves the findViewById lookups.
				holder = (ViewHolder) convertView.getTag();
				holder.progressBar.setProgress(0);
				holder.statusText.setVisibility(View.INVISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.fileName.setText("");
				holder.videoIcon.setVisibility(View.INVISIBLE);
				holder.statusImage.setVisibility(View.INVISIBLE);

			}

			holder.fileName.setText(files.get(position).fileName);

			imageLoader.loadThumbnail(holder.thumb, files.get(position).getFilePath());

			// The video icon appears only when FileTypes recognises the path as video; otherwise
			// it stays hidden, because both branches above hide it.
			if (FileTypes.isVideoFile(files.get(position).getFilePath()))
				holder.videoIcon.setVisibility(View.VISIBLE);

			// Stored progress and status are reapplied, so a cell scrolled back into view shows
			// the same state that updateItemView painted, or would have painted.
			if (uploadProgress.containsKey(position))
				holder.progressBar.setProgress(uploadProgress.get(position));

			if (uploadStatus.containsKey(position)) {
				updateStatus(holder.statusText, holder.progressBar, uploadStatus.get(position), holder.statusImage);
			}
			
			return convertView;
		}
	}

	/**
	 * Caches the child views of one grid cell; getView stores it in the tag of each cell it
	 * inflates.
	 */
	private static class ViewHolder {
		ProgressBar progressBar;
		ImageView thumb;
		TextView statusText;
		TextView fileName;
		ImageView videoIcon;
		ImageView statusImage;
	}
}
