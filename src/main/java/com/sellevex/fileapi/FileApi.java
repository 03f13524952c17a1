/*
 * Wraps the storage server's CGI endpoints as static helpers. Each method builds a URL from a host
 * and a ServerConfig path, posts sid and path form fields, and reads a tab-separated text reply
 * whose first line holds true or false, then an error message. listDirectory blocks on an Ion
 * future and returns every reply line split into columns. The other methods post through
 * HttpClientHolder and react in TextResponseHandler callbacks: they show progress dialogs, alerts
 * or toasts, or call back into the calling activity. Static counters such as pendingRequests are
 * shared by all calls, so deleteItem's batch tracking covers every reply received since the
 * counter was last reset.
 */
package com.sellevex.fileapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.afteroffice.estorage.R;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sellevex.estorage.ContactsActivity;
import com.sellevex.estorage.EditBarController;
import com.sellevex.estorage.Explorer;
import com.sellevex.estorage.FileInfo;
import com.sellevex.estorage.RenameFile;
import com.sellevex.estorage.RestoreContactsActivity;
import com.sellevex.estorage.model.RenameResponse;
import com.sellevex.estorage.net.HttpClientHolder;
import com.sellevex.estorage.net.TextResponseHandler;
import com.sellevex.estorage.photos.UploadFile;
import com.sellevex.estorage.service.AuthService;
import com.sellevex.estorage.service.ErrorCodes;
import com.sellevex.estorage.util.Logger;
import com.sellevex.estorage.util.UrlBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.Future;

public class FileApi {

	/**
	 * Every method reads endpoint paths from this one shared instance. Its fields are public and
	 * can be changed, and any change affects all later requests.
	 */
	private static ServerConfig config = ServerConfig.getInstance();

	private static String lastSid = "";
	private static String lastPath = "";
	private static String lastMessage = "";

	/**
	 * Counts the delete replies received in the current batch. deleteItem compares it with the
	 * batch size and sets it back to zero when the batch is complete or when a reply reports
	 * false.
	 */
	private static int pendingRequests = 0;
	private static int retryCount = 0;
	private static int failureCount = 0;
	private static int lastErrorCode = 0;

	static ArrayList<String> pendingFiles = new ArrayList<String>();
	static String failStatus = "FAIL";
	static String lastStatus;

	public static String currentDirectory = "";
	public static ArrayList<String> fileList = new ArrayList<String>();

	/**
	 * The path is rebuilt from the external storage root on every call. downloadFile keeps its
	 * local copies in this directory.
	 */
	public static File getLocalDirectory() {
		return new File(Environment.getExternalStorageDirectory() + "/estorage/local");
	}

	/**
	 * Runs synchronously: future.get() blocks the calling thread until the server answers, so a
	 * call on the UI thread freezes the UI for that time. The result holds one String[] per reply
	 * line, with the status line at index 0. After a request exception the list is empty.
	 */
	public static ArrayList<String[]> listDirectory(String host, String sid, String path, Context context, String errorTitle, String errorMessage) {
		ArrayList<String[]> items = new ArrayList<>();
		String urlGetDir = UrlBuilder.buildUrl(host, ServerConfig.getInstance().getDirPath, false);
		
		Future<Response<String>> future = Ion.with(context).load(urlGetDir)
				.setBodyParameter("sid", sid)
				.setBodyParameter("path", path)
				.asString(Charset.forName("utf-8"))
				.withResponse();
		String response = null;
		try {
			response = future.get().getResult();
		} catch (Exception e) {
			// getMessage can return null. In that case no alert is shown and the empty list is
			// still returned.
			String exceptionDetail = e.getMessage();
			if (exceptionDetail != null) {
				String errorDetail;

				// Exception class names are matched inside the message text. Connect, unknown-host
				// and socket-timeout failures get the network_unavailable text, and any other
				// failure gets the generic connection error.
				if (exceptionDetail.contains("ConnectException")
						|| exceptionDetail.contains("UnknownHostException")
						|| exceptionDetail.contains("SocketTimeoutException")) {
					errorDetail = context.getString(R.string.network_unavailable);
				}
				else {
					errorDetail = context.getString(R.string.connection_error_mess);
				}
				AppUtils.showAlertIfActive(context,
						context.getString(R.string.error_title),
						errorDetail);
			}
		}

		if (response != null) {
			// For the reply "true\tok\nphotos\tdir" the items become
			// [["true","ok"],["photos","dir"]], and the status line stays as the first entry.
			String[] lineSplit = response.split("\n");
			for (String line:lineSplit){
				// 多行解析出来, 一行一个list
				String[] item = line.split("\t");
				items.add(item);
			}
			// 第一行解析
			String statusLine = lineSplit[0];
			String[] firstObj = statusLine.split("\t");
			String status = firstObj[0];
			String errorMesg = firstObj[1];
			
			// Only a false status produces a message. It is not shown when
			// AuthService.isInvalidProfile accepts the error text.
			if (status.equals("false")) {
				if (!AuthService.isInvalidProfile(errorMesg)) {
					AppUtils.showAlert(context, "", errorMesg);
				}
			}
		}
		return items;
	}

	/**
	 * Posts a local file to the put-file endpoint under the remote folder path and shows a
	 * non-cancelable progress dialog while the request runs. On a true status it can delete the
	 * local file, then shows a dialog that restarts the UploadFile screen. A false status shows
	 * the server text as a toast, and an HTTP failure shows an ErrorCodes message. Without
	 * connectivity no request is sent.
	 */
	public static void uploadFile(final Activity activity, String host,
			String sid, String filePath, String path,
			final boolean delFileAfterUpload) {
		if (!AppUtils.hasConnectivity(activity)) {
			AppUtils.showAlert(activity,
					activity.getString(R.string.connection_error_title),
					activity.getString(R.string.connection_error_mess));
		} else {

			final String putFilePath = UrlBuilder.buildUrl(host,
					config.putFilePath, false);
			final File file = new File(filePath);

			RequestParams params = new RequestParams();
			try {
				// If attaching the file throws, the exception is ignored and the request goes out
				// with only sid and path.
				params.put("data", file);
			} catch (Exception ex){}
			params.put("sid", sid);
			params.put("path", path);

			final ProgressDialog dialog = new ProgressDialog(activity);


			HttpClientHolder.sendRequest(putFilePath, params, new TextResponseHandler() {
				@Override
				public void onStart() {
					dialog.setMessage(activity.getString(R.string.Loading)
							+ "...");
					dialog.setIndeterminate(false);
					dialog.setCancelable(false);

					dialog.show();
				}

				@Override
				public void onTextSuccess(String response) {
					Logger.log(response);
					Log.d("testres1","test"+response);
					// The reply may arrive after the user has left the screen. Nothing is shown on
					// an activity that is finishing.
					if (activity.isFinishing()) {
						return;
					}

					// A limit of 2 keeps everything after the first newline in one piece, because
					// only the status line is examined.
					String statusLines[] = response.split("\n", 2);

					if (statusLines[0] == null) {
						return;
					}
					String[] statusData = statusLines[0].split("\\t");

					if (statusData[0].equals("false")) {
						CharSequence errorMsg = statusData[1];
						// The server's quota message is replaced by the localized disk_space_full
						// text. Any other error text is shown as the server sent it.
						if (errorMsg.equals("Disk space quota exceeded.")){
							errorMsg = activity.getText(R.string.disk_space_full);
						}
						Toast.makeText(activity, errorMsg,
								Toast.LENGTH_SHORT).show();
					}

					if (statusData[0].equals("true")) {
						// The local file is deleted only after the server has confirmed the
						// upload, never after a failure.
						if (delFileAfterUpload) {
							file.delete();
						}
						if (!activity.isFinishing()) {
							new AlertDialog.Builder(activity)
									.setTitle(R.string.upload_successful)
									.setMessage(
											activity.getString(R.string.file_uploaded_msg))
									.setCancelable(false)
									.setNegativeButton(
											activity
													.getString(R.string.close_dialog),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// reload
													Intent intent = new Intent(
															activity,
															UploadFile.class);
													// NEW_TASK together with CLEAR_TASK throws away the
													// current back stack, so the restarted UploadFile
													// becomes the only activity in the task.
													intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
															| Intent.FLAG_ACTIVITY_CLEAR_TASK);
													activity.finish();
													activity.startActivity(intent);
												}
											}).create().show();
						}
					}
				}

				@Override
				public void onTextFailure(Throwable error, String response) {
					Logger.log(response);

					// The raw failure body is turned into a numeric code, and then into a
					// localized message for the dialog.
					int errorCode = ErrorCodes.toErrorCode(response);

					if (activity.isFinishing()) {
						return;
					}
					String errorMsg = ErrorCodes.getErrorMessage(activity,
							errorCode);

					new AlertDialog.Builder(activity)
							.setTitle(R.string.upload_failed)
							.setMessage(errorMsg)
							.setCancelable(false)
							.setNegativeButton(
									activity.getString(
											R.string.close_dialog),
									new DialogInterface.OnClickListener(){
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).create().show();
				}
				@Override
				public void onFinish() {
					// The progress dialog is closed here rather than in the success and failure
					// branches.
					dialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Asks the server about sid's access to path and reports the answer through callback.
	 * hasAccess is true when the reply body contains true, and false otherwise. On an HTTP failure
	 * the throwable and the response body are passed on with hasAccess false.
	 */
	public static void checkPathAccess(String host,
			String sid, String path, final ResultCallback callback) {
		String urlCheckAccess = "http://" + host + ":"
				+ config.newFolderPath;
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		params.put("path", path);
		try {
			HttpClientHolder.sendRequest(urlCheckAccess, params, new TextResponseHandler() {

				@Override
				public void onTextSuccess(String response) {
					// contains matches "true" anywhere in the body, not only in the status column.
					if(response != null && response.contains("true")){
						//access successfull
						if(callback != null){
							callback.onComplete(null, null, true);
						}
					}else{
						//deny access
						callback.onComplete(null, null, false);
					}
					String[] statusLines = response.split("\n", 2);
					if(statusLines[0] != null){
						String[] statusData = statusLines[0].split("\\t");
						if (statusData[0].equals("true")) {//success
						    }
					}
				}

				@Override
				public void onTextFailure(Throwable error, String response) {
					callback.onComplete(error, response, false);
				}
				
				@Override
				public void onFinish() {
						
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches a remote file into the local directory unless a file with that name is already
	 * there. It then opens the file in Explorer or reports the result through
	 * activity.confirmDeleteContacts. Everything after the status line is the file content. The
	 * handler decodes it as ISO-8859-1, which maps each byte to exactly one char, so the bytes can
	 * be restored when the file is written.
	 */
	public static void downloadFile(String host, String sid, String path,
									final String fileName,final Context context,
									final ProgressDialog progressDialog,String title,String message,final RestoreContactsActivity activity){

		if (AppUtils.hasConnectivity(context)) {
			String urlGetFile = "http://" + host + ":" + config.getFilePath;

			// Local copies are keyed by fileName alone; the remote path plays no part.
			final File localFile = new File(getLocalDirectory(), fileName);
			RequestParams params = new RequestParams();
			params.put("sid", sid);
			params.put("path", path);
			Log.i("output","check");
			// An existing local file skips the network request. This method does not refresh a
			// copy that is already there.
			if(!localFile.exists()) {
				Log.i("output", "not in SD");
				try {

					HttpClientHolder.sendRequest(urlGetFile, params, new TextResponseHandler() {
						{ setCharset("ISO-8859-1"); }

						@Override
						public void onStart() {
							progressDialog
									.setMessage(context.getString(R.string.Loading)
											+ "...");
							progressDialog.setIndeterminate(false);
							progressDialog.setCancelable(true);
							progressDialog.show();
						}

						@Override
						public void onTextSuccess(String response) {

							try {
								String statusLines[] = response.split("\n", 2);
								if (statusLines[0] == null) {
									return;
								}
								String[] statusData = statusLines[0]
										.split("\\t");
								if (statusData[0].equals("true")) {
									lastStatus = "Success";

									try {
										Log.i("Local filename:", "" + fileName);


										if (!getLocalDirectory().exists()) {
											getLocalDirectory().mkdirs();
										}


										// createNewFile returns false when the file already
										// exists. In that case nothing is written and the existing
										// copy is used.
										if (localFile.createNewFile()) {
											localFile.createNewFile();
											Log.i("estorage", localFile.getPath());


											Log.i("test", statusLines[1]);
											FileOutputStream fileoutput = new FileOutputStream(localFile);
											// Encoding with ISO-8859-1, the same charset used to
											// decode the reply, gives back each original byte
											// unchanged. Any other charset would corrupt binary
											// content.
											fileoutput.write(statusLines[1].getBytes("ISO-8859-1"));
											fileoutput.flush();
											fileoutput.close();
										}

										// An Explorer context opens the file, and a
										// RestoreContactsActivity context only closes the dialog.
										// confirmDeleteContacts is then called on activity in both
										// cases, so activity must be non-null even when context is
										// an Explorer.
										if (context instanceof Explorer) {
											((Explorer) context).openLocalFile(path, fileName);
											} else if (context instanceof RestoreContactsActivity) {
											progressDialog.dismiss();
											}
										Log.i("output", "on success");
										activity.confirmDeleteContacts(fileName, true);

									} catch (UnsupportedEncodingException uee) {
										Log.i("estorage", uee.toString());
										activity.confirmDeleteContacts(fileName, false);

									} catch (IOException ioe) {
										Log.i("estorage", ioe.toString());
										activity.confirmDeleteContacts(fileName, false);
									} catch (Exception e) {
										Log.i("estorage", e.toString());
										activity.confirmDeleteContacts(fileName, false);
									}
								}
								// A false status reports failure to the activity and shows the
								// server's message in an alert.
								if (statusData[0].equals("false")) {
									String errorMsg = statusData[1];
									activity.confirmDeleteContacts(fileName, false);
									AppUtils.showAlert(context, "", errorMsg);
								}
							} catch (Exception e) {
								e.printStackTrace();

							} finally {
								// The finally block closes the dialog even when parsing or writing
								// throws.
								progressDialog.dismiss();
							}
						}

						@Override
						public void onTextFailure(Throwable error, String response) {
							activity.confirmDeleteContacts(fileName, false);
						}

						@Override
						public void onFinish() {
							progressDialog.dismiss();
						}
					});
				} catch (Exception e) {

				}
			} else {
				Log.i("output", "exist in SD");
				if (context instanceof Explorer) {
					((Explorer)context).openLocalFile(path, fileName);
				} else if(context instanceof RestoreContactsActivity){
					// With a local copy already present, success is reported at once and no
					// request is made.
					progressDialog.dismiss();
					activity.confirmDeleteContacts(fileName,true);
				}
			}
		} else {
			// Without connectivity only the caller's title and message are shown, and no callback
			// is made.
			AppUtils.showAlert(context, title, message);
		}
	}

	/**
	 * Requests the listed metadata fields for path. When the request finishes, with success or
	 * failure, onFinish passes the breadcrumb, list position, dialog, field index, path and file
	 * name to RestoreContactsActivity.openFileInfo, but only when context is that activity. Any
	 * other context gets no callback.
	 */
	public static void loadFileInfo(String host, String sid, final String path, String fieldName, final int fieldIndex,
									final Context context, final String breadcrumb, final int listPosition,
									final ProgressDialog progressDialog, final String fileName){

		String urlGetFileInfo = "http://" + host + ":" + FileApi.config.getItemInfoPath;
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		params.put("path", path);

		// The field names go out verbatim as one comma-separated fields parameter.
		params.put("fields", "name, date, size, owner, description");
		try {

			HttpClientHolder.sendRequest(urlGetFileInfo, params, new TextResponseHandler() {
				@Override
				public void onStart() {


				}

				@Override
				public void onTextSuccess(String response) {

					String statusLines[] = response.split("\n", 2);

				}


				@Override
				public void onTextFailure(Throwable e, String msg) {
					Log.d("LOGFAIL", msg);
				}

				@Override
				public void onFinish() {
					if(context instanceof RestoreContactsActivity){
						((RestoreContactsActivity)context).openFileInfo(breadcrumb,listPosition,progressDialog,fieldIndex, path,fileName);
					}

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts a new description for path. On any parsed reply it closes the dialog, shows a success
	 * alert or the server's error, locks descriptionEdit against further editing and calls
	 * EditBarController.showEditMode. Without connectivity, or on an HTTP failure, it shows the
	 * caller's title and message instead.
	 */
	public static void saveItemDescription(String host,
			String sid, String path, String description,
			final ProgressDialog progressDialog, final Activity activity,final EditText descriptionEdit,
			final ImageButton editButton,final ImageButton doneButton,final ImageButton cancelButton,final String title,final String message) {
		if (AppUtils.hasConnectivity(activity)) {
			String urlSetItemInfo = "http://" + host + ":" + config.setItemInfoPath;
			RequestParams params = new RequestParams();
			params.put("sid", sid);
			params.put("path", path);
			params.put("description", description);
			try {
				
				HttpClientHolder.sendRequest(urlSetItemInfo, params, new TextResponseHandler() {
					
					@Override
				public void onStart() {
						progressDialog.setMessage(activity.getString(R.string.Loading) + "...");
						progressDialog.setIndeterminate(false);
						progressDialog.setCancelable(true);
						progressDialog.show();
				}

					@Override
				public void onTextSuccess(String response) {
						String[] lines = response.split("\n", 2);
						FileInfo.setPendingName(lines[0]);
						progressDialog.dismiss();
						String[] statusLine = lines[0].split("\\t");
						
						// equalsIgnoreCase also accepts True or TRUE. Any other status counts as
						// an error, and column 1 is read as its message.
						if (statusLine[0].equalsIgnoreCase("true")) {
							AppUtils.showAlertIfActive(activity, (String) activity.getResources().getText(R.string.success_title_edit_desc),
									(String) activity.getResources().getText(R.string.success_msg_edit_desc));
							
							// Disabling the field, and turning off both kinds of focus, stops
							// further input. invalidate redraws it in that state.
							descriptionEdit.setEnabled(false);
							descriptionEdit.setFocusable(false);
							descriptionEdit.setFocusableInTouchMode(false);
							descriptionEdit.invalidate();
						} else {
							String errorStr = statusLine[1];
							AppUtils.showAlertIfActive(activity, (String) activity.getResources().getText(R.string.error_title), errorStr);
							
							descriptionEdit.setEnabled(false);
							descriptionEdit.setFocusable(false);
							descriptionEdit.setFocusableInTouchMode(false);
							descriptionEdit.invalidate();
						}
						EditBarController.showEditMode();
					}

					@Override
					public void onTextFailure(Throwable e, String msg) {
						Log.d("LOGFAIL", String.valueOf(msg));
						progressDialog.dismiss();
						AppUtils.showAlertIfActive(activity, title, message);
					}

					@Override
				public void onFinish() {
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			AppUtils.showAlert(activity, title, message);
		}
	}

	/**
	 * Deletes currentDir/name. For a selection of listCount items, every true reply increments the
	 * shared pendingRequests, and Explorer leaves edit mode and reloads only when the count
	 * reaches listCount. The success path casts activity to Explorer, so activity must be one.
	 */
	public static void deleteItem(String host, String sid, String currentDir, String name,
			final ProgressDialog progressDialog, final Activity activity,final int listCount,final ViewFlipper editLayout) {
		String urlDeleteItem = "http://" + host + ":" + config.deletePath;
		// For currentDir "/Private" and name "a.txt" the delete path is "/Private/a.txt".
		String deleteDir = currentDir + "/" + name;
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		params.put("path", deleteDir);
		try {
			HttpClientHolder.sendRequest(urlDeleteItem, params, new TextResponseHandler() {
				
				@Override
				public void onStart() {
					progressDialog.setMessage(activity.getString(R.string.Loading) + "...");
					progressDialog.setIndeterminate(false);
					progressDialog.setCancelable(true);
					progressDialog.show();
					
				}
				
				@Override
				public void onTextSuccess(String response) {
					String[] lines = response.split("\n", 2);
					String[] statusLine = lines[0].split("\\t");
					// With listCount 3, the replies raise the counter to 1, 2 and 3, and only the
					// third one reloads the folder and resets the counter to 0. A false reply
					// resets it to 0 at once, so later replies in that batch count again from
					// zero.
					pendingRequests++;
					if (statusLine[0].equalsIgnoreCase("true")) {
						if (listCount == 1) {
							pendingRequests = 0;
							((Explorer)activity).setEditMode(false);
							((Explorer)activity).reloadFolder();
						}
						else {
							// reload only once every selected item has been answered
							if (listCount == pendingRequests){
								pendingRequests = 0;
								((Explorer)activity).setEditMode(false);
								((Explorer)activity).reloadFolder();
							}
						}
						// The edit layout goes back to its first child on every true reply, not
						// only on the last one.
						editLayout.setDisplayedChild(0);
					} else if(statusLine[0].equalsIgnoreCase("false")) {
						String errorStr = statusLine[1];
						AppUtils.showAlertIfActive(activity, (String) activity.getResources().getText(R.string.error_title), errorStr);
						pendingRequests = 0;
					}
				}
				
				@Override
				public void onTextFailure(Throwable e, String msg) {
					Log.d("LOGFAIL", msg);
				}
				
				@Override
				public void onFinish() {
					progressDialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Renames currentDir/currentName to newName and asks for a JSON reply through ofmt. callback
	 * gets (null, true) on success and a message with false otherwise. The error_unknown text is
	 * used when the reply has no errmsg or cannot be parsed.
	 */
	public static void renameFile(String host, String sid, String currentDir, String currentName,
			String newName, final Activity activity, final RenameFile.RenameCallback callback)
	{
		String urlRenameItem = "http://" + host +config.renamePath;
		String oldpath = currentDir + "/" + currentName;
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		params.put("path", oldpath);
		params.put("newname", newName);
		params.put("ofmt", "json");
		Gson gson = new GsonBuilder().create();
		try {
			HttpClientHolder.sendRequest(urlRenameItem, params, new TextResponseHandler() {
				
				@Override
				public void onStart() {

				}
				
				@Override
				public void onTextSuccess(String response) {
					
					try {
						// Any parse exception, including a null result from empty input, falls to
						// the catch block and reports error_unknown.
						RenameResponse renameResponse = gson.fromJson(response, RenameResponse.class);
						if (!renameResponse.status){
							if (renameResponse.errmsg != null){
								callback.onRenameResult(renameResponse.errmsg, false);
							}
							else {
								callback.onRenameResult(activity.getString(R.string.error_unknown), renameResponse.status);
							}
						}
						else {
							callback.onRenameResult(null, true); // No Error message
						}
					} 
					catch (Exception e){
						Logger.log(e.getLocalizedMessage());
						callback.onRenameResult(activity.getString(R.string.error_unknown), false);
					}
				}
				
				@Override
				public void onTextFailure(Throwable e, String msg) {
					// Failure bodies may also carry a JSON errmsg, so they are parsed the same way
					// as successful replies.
					try {
						RenameResponse renameResponse = gson.fromJson(msg, RenameResponse.class);
						if (renameResponse.errmsg != null){
							callback.onRenameResult(renameResponse.errmsg, false);
						}
						else {
							callback.onRenameResult(activity.getString(R.string.error_unknown), false);
						}
							
					}
					catch(Exception ex){
						callback.onRenameResult(activity.getString(R.string.error_unknown), false);
					}
				
				}
				
				@Override
				public void onFinish() {
				
				}
			});
		} 
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Uploads vCard text as the data field to /Private/remoteFileName through the put-file
	 * endpoint. On true it calls callback.onUploadFinished and then shows a success alert. On
	 * false it shows the server's message, and on an HTTP failure it shows an ErrorCodes message.
	 * The progress dialog is closed inside these branches rather than in onFinish.
	 */
	public static void backupContacts(String host, String sid,
			String vcardData, final String remoteFileName, final ProgressDialog progressDialog, final Activity activity, final ContactsActivity.UploadCallback callback) {
		
			final String putFilePath = "http://" + host + config.putFilePath;
			// For remoteFileName "contacts.vcf" the path is "/Private/contacts.vcf".
			final String path = "/Private/" + remoteFileName;

			RequestParams params = new RequestParams();
			params.put("data", vcardData);
			params.put("sid", sid);
			params.put("path", path);
		
			try {

				HttpClientHolder.sendRequest(putFilePath, params, new TextResponseHandler() {
					
					@Override
					public void onStart() {
					}
					
					@Override
					public void onTextSuccess(String response) {
						String statusLines[] = response.split("\n", 2);
						
						if (statusLines[0] != null) {
							String[] statusData = statusLines[0]
									.split("\\t");
							progressDialog.dismiss();
						
							if (statusData[0].equals("false")) {
								// On SDK levels from HONEYCOMB_MR2 up the error is shown as an
								// alert, and on older levels as a toast through ContactsActivity.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
									AppUtils.showAlertIfActive(activity, 
											activity.getString(R.string.backup_fail),
											statusData[1]);
								} else {
									ContactsActivity.showToast(statusData[1]);
								}
							}
							if (statusData[0].equals("true")) {
								callback.onUploadFinished();
								AppUtils.showAlertIfActive(activity, "", activity.getString(R.string.backup_success));
							}
						}
					}
					
					@Override
					public void onTextFailure(Throwable error, String response) {
						progressDialog.dismiss();
						
						int errorCode = ErrorCodes.toErrorCode(response);
						String errorMsg = ErrorCodes.getErrorMessage(activity,
							errorCode);

						new AlertDialog.Builder(activity)
								.setTitle(R.string.upload_failed)
								.setMessage(errorMsg)
								.setCancelable(false)
								.setNegativeButton(
									activity.getString(
										R.string.close_dialog),
									new DialogInterface.OnClickListener(){
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).create().show();
					}
					
					@Override
					public void onFinish() {
						
					}
				});		
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * checkPathAccess reports through this callback. error and errorResp are null unless the HTTP
	 * request failed, and hasAccess is true only when the reply contains true.
	 */
	public interface ResultCallback {
		void onComplete(Throwable error, String errorResp, boolean hasAccess);
	}

}
