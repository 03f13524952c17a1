/*
 * Shows a server file by opening a local copy in an outside viewer, and downloads it first when no
 * local copy exists. onCreate reads the file name and remote path from the intent and checks that
 * external storage is mounted. openOrDownload then either passes a local file inside the storage
 * folder to openFile or starts a DownloadManager request. While the download runs, a
 * Handler-posted poller reads the byte counts to drive a progress dialog. A completion receiver
 * stops polling, checks the final status and opens the result, and onDestroy stops the poller and
 * unregisters the receiver.
 */
package com.sellevex.estorage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.util.Logger;
import com.sellevex.estorage.util.StorageDirs;
import com.sellevex.fileapi.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class OpenFile extends Activity {

    /**
     * Both values come from the "Filename" and "FileUrl" intent extras and may be null.
     */
    private String fileName = null;
    private String fileUrl = null;

    /**
     * Id of the most recent enqueue; the poller reads this field on every tick, so it always
     * follows the latest download.
     */
    private long downloadId;
    private DownloadManager downloadManager;
    private AuthData authData;
    /**
     * Ids enqueued by this activity. ACTION_DOWNLOAD_COMPLETE is broadcast for every download on
     * the device, so the receiver ignores ids that are not listed here.
     */
    private final List<Long> pendingDownloads = new ArrayList<>();
    /**
     * Guards against registering twice, and against unregistering a receiver that is not
     * registered, which throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    private final int refreshIntervalMs = 600;
    private ProgressDialog progressDialog;
    private ViewFlipper flipper;
    /**
     * Built on the main thread during construction, so the poller's posts run on the UI thread and
     * may touch the dialog.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent callingIntent = getIntent();
        StorageDirs.ensureStorageDirs();

        fileName = callingIntent.getStringExtra("Filename");
        fileUrl = callingIntent.getStringExtra("FileUrl");

        authData = AccountManager.getInstance().getAuthData();

        setContentView(R.layout.display_file);

        // Work goes on only when the medium is mounted and ensureStorageDirs reports success;
        // otherwise a toast is shown and the activity finishes without downloading.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)
                && StorageDirs.ensureStorageDirs()) {
            openOrDownload();
        } else {
            Toast.makeText(OpenFile.this, R.string.sd_card_unaccessible, Toast.LENGTH_LONG).show();
            OpenFile.this.finish();
        }
    }

    private void registerDownloadReceiver() {
        if (!receiverRegistered) {
            // Registered and unregistered on the same application context, because unregistering
            // must use the Context that registered the receiver.
            getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            receiverRegistered = true;
        }
    }

    private void unregisterDownloadReceiver() {
        if (receiverRegistered) {
            getApplicationContext().unregisterReceiver(downloadReceiver);
            receiverRegistered = false;
        }
    }

    final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to 0 when the extra is absent, so such a broadcast normally matches no
            // pending id.
            long receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (pendingDownloads.contains(receivedId)) {
                // Listening and polling stop before the final state is read, so no later tick
                // updates a dialog that is about to be dismissed.
                unregisterDownloadReceiver();
                stopPolling();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(receivedId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    // The id leaves pendingDownloads only when DownloadManager still has a row for
                    // it.
                    pendingDownloads.remove(receivedId);
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(columnIndex);
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            int localNameIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                            // Path on disk where DownloadManager wrote the file.
                            String location = c.getString(localNameIndex);

                            File file = new File(location);
                            if(file!=null){
                                // Moves the download to fileName inside the local folder, where
                                // openOrDownload finds it on the next launch.
                                file.renameTo(new File(StorageDirs.getLocalFolder(), fileName));
                                openFile(file);
                            } else {
                                showDownloadFailedDialog();
                            }

                            break;
                        case DownloadManager.STATUS_FAILED:
                            showDownloadFailedDialog();
                            c.close();
                            break;
                        // Other statuses, such as pending or paused, take no action here.
                        default:
                            break;
                    }
                }
                c.close();
            }
        }
    };

    /**
     * The containment check comes before the existence check, so a name such as "../other.txt"
     * that resolves outside the local folder is refused even when that file exists. A file inside
     * the folder is opened directly. A missing file is downloaded only when a remote path was
     * supplied.
     */
    public void openOrDownload(){
        flipper = (ViewFlipper)findViewById(R.id.displayFileFlipper);
        EditBarController.bindViews(this);
        EditBarController.hideAll();

        File localFile = new File(StorageDirs.getLocalFolder(), fileName);
        if(!isInLocalFolder(localFile))
            showCantOpenDialog();
        else if(localFile.exists())
            openFile(localFile);
        else if(fileUrl!=null)
            startDownload(fileUrl, fileName);
        else
            showCantOpenDialog();
    }

    /**
     * Resolves both paths canonically, which removes ".." and follows symlinks, then requires the
     * file path to begin with the folder path plus a separator. For a folder "/sd/local",
     * "/sd/local2/a" does not match, and the folder itself does not match either. The "." child
     * makes getCanonicalPath return the folder itself. An IOException counts as outside.
     */
    private static boolean isInLocalFolder(File file) {
        try {
            String folder = new File(StorageDirs.getLocalFolder(), ".").getCanonicalPath();
            return file.getCanonicalPath().startsWith(folder + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void startDownload(String fileUrl, String fileName) {
        if(fileName!=null && fileUrl!=null){
            // The receiver is registered before enqueueing so that a fast completion broadcast is
            // not missed.
            registerDownloadReceiver();
            Uri uri = new Uri.Builder()
                    .scheme("http")
                    .authority(authData.server)
                    .path(ServerConfig.getInstance().getFilePath)
                    .appendQueryParameter("sid", authData.session)
                    .appendQueryParameter("path", fileUrl)
                    .appendQueryParameter("cl", "y")
                    .appendQueryParameter("pure_data", "y")
                    .build();

            downloadManager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // DownloadManager writes straight to the local file for fileName.
            request.setDestinationUri(Uri.fromFile(StorageDirs.getLocalFile(fileName)));
            request.allowScanningByMediaScanner();
            long id = downloadManager.enqueue(request);
            pendingDownloads.add(id);
            this.downloadId = id;

            progressDialog = new ProgressDialog(OpenFile.this);
            progressDialog.setMessage(getString(R.string.Loading));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Hides the "n/max" counter so only the percentage shows; this setter exists only
                // from Honeycomb on.
                progressDialog.setProgressNumberFormat(null);
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // Cancelling the dialog finishes the activity, and onDestroy then stops polling and
            // unregisters the receiver. No call here removes the enqueued download itself.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    OpenFile.this.finish();
                }
            });
            // The first progress read runs at once, on the calling thread.
            startPolling();
        } else {
            showDownloadFailedDialog();
        }

    }

    /**
     * Used when the name escapes the local folder, or when there is no local copy and no remote
     * path. The dialog can't be cancelled, so only Ok closes it, and Ok finishes the activity.
     */
    private void showCantOpenDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(OpenFile.this);
        TextView tv = new TextView(OpenFile.this);
        tv.setText(getResources().getText(R.string.cant_open_file));
        tv.setGravity(Gravity.CENTER);
        builder.setView(tv);
        builder.setNeutralButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        OpenFile.this.finish();
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Same non-cancelable layout as showCantOpenDialog; Ok finishes the activity.
     */
    private void showDownloadFailedDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(OpenFile.this);
        TextView tv = new TextView(OpenFile.this);
        tv.setText(getResources().getText(R.string.download_failed));
        tv.setGravity(Gravity.CENTER);
        builder.setView(tv);
        builder.setNeutralButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        OpenFile.this.finish();
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    private void pollProgress(long id){
        updateProgress(id);
    }

    // Re-posts itself until stopPolling() is called
    Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            // Reads downloadId on every run rather than capturing it, so it always follows the
            // latest enqueue.
            pollProgress(downloadId);
            // Reschedules itself after 600 ms, so the bar refreshes about 1.7 times a second.
            handler.postDelayed(progressPoller, refreshIntervalMs);
        }
    };

    /**
     * Each call starts another chain of posts; stopPolling removes every queued post of this
     * runnable.
     */
    void startPolling() {
        progressPoller.run();
    }

    void stopPolling() {
        handler.removeCallbacks(progressPoller);
    }

    /**
     * Computes the percentage in long arithmetic: 3,000 of 12,000 bytes gives 300000/12000 = 25.
     * The total > 0 guard skips the unknown size (-1) and also a zero total, which would divide by
     * zero.
     */
    private void updateProgress(long id) {

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            long size = c.getLong(sizeIndex);
            // bytes of the file
            long total = c.getLong(totalIndex);
            // Every status, running or not, falls into the same branch, so the bar shows whatever
            // counts the row holds.
            switch(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                case DownloadManager.STATUS_RUNNING:
                default:
                    if (total > 0 && size >= 0) {
                        int percent = (int)(((100*size))/total);
                        if(progressDialog!=null){
                            progressDialog.setProgress(percent);
                        }
                    }
                    break;
            }
        }
        c.close();
    }

    private void openFile(File file){
        // The extension is lowercased before lookup, so "Report.PDF" maps through "pdf". A name
        // without an extension yields "", which gets no MIME type and leads to the no-app dialog.
        String fileExt = FilenameUtils.getExtension(file.getName()).toLowerCase();
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String mimeType = myMime.getMimeTypeFromExtension(fileExt);
        if(mimeType!=null){
            try {
                Uri uri = Uri.fromFile(file);
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                newIntent.setDataAndType(uri, mimeType);
                // The activity finishes before the viewer starts. If startActivity throws, for
                // example because no app handles the type, the catch logs it and shows the no-app
                // dialog.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                OpenFile.this.finish();
                startActivity(newIntent);
            } catch (Exception e) {
                Logger.log(e.getLocalizedMessage());
                showNoAppDialog();
            }
        } else {
            showNoAppDialog();
        }
    }

    /**
     * Ok finishes the activity; the dialog is the last step when no viewer can be found.
     */
    private void showNoAppDialog(){
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon_whatistorage)
                .setTitle("No external application available to view this file. Please download.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        OpenFile.this.finish();
                    }
                })
                .show();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // Both calls can run more than once: removeCallbacks ignores absent posts, and the flag
        // skips unregistering.
        stopPolling();
        unregisterDownloadReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
