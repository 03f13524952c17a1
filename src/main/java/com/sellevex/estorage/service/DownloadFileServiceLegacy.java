/*
 * Queues file downloads with the system DownloadManager and reports their progress through local
 * broadcasts. Each handled intent enqueues one download to a local file and records its id. A
 * self-reposting runnable then broadcasts bytes downloaded and total size for every recorded id.
 * Other components can ask for one id's progress with an ACTION_DOWNLOAD_STATUS broadcast.
 * Receivers are added in onCreate and removed, with the polling, in onDestroy.
 */
package com.sellevex.estorage.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.sellevex.estorage.util.Logger;
import com.sellevex.estorage.util.StorageDirs;

import java.util.ArrayList;
import java.util.List;

public class DownloadFileServiceLegacy extends IntentService {

  private static final String className = DownloadFileServiceLegacy.class.getName();

  public static final String ACTION_DOWNLOAD_STATUS = className + ".ACTION_DOWNLOAD_STATUS";

  public static final String ACTION_FILE_DID_DOWNLOAD = className + ".ACTION_FILE_DID_DOWNLOAD";

  public static final String ACTION_DOWNLOADED_SO_FAR = className + ".ACTION_DOWNLOADED_SO_FAR";

  public static final String ACTION_DOWNLOAD_STARTED = className + ".ACTION_DOWNLOAD_STARTED";

  /**
   * Delay in milliseconds between progress polls, also used as the repost delay of progressPoller.
   */
  private static int pollIntervalMs = 800;

  public DownloadFileServiceLegacy() {
    super(className);
  }

  private DownloadManager downloadManager;

  /**
   * Created with the service instance, so posted callbacks run on the looper of the thread that
   * constructed the service, not on the intent worker thread.
   */
  private final Handler handler = new Handler();

  private final List<Long> downloadIds = new ArrayList<Long>();

  /**
   * Broadcasts progress once, then reposts itself, so it keeps repeating until stopPolling removes
   * it.
   */
  Runnable progressPoller = new Runnable() {
    @Override
    public void run() {
      pollAllDownloads();
      handler.postDelayed(progressPoller, pollIntervalMs);
    }
  };

  void stopPolling() {
    // Drops every pending post of the poller from the handler queue, which ends the repeat cycle.
    handler.removeCallbacks(progressPoller);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
    registerReceivers();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceivers();
    stopPolling();
  }

  @Override protected void onHandleIntent(Intent intent) {
    String fileUrl = intent.getStringExtra("fileUrl");
    String fileName = intent.getStringExtra("fileName");
    startDownload(fileUrl, fileName);
  }

  private void startDownload(String url, String fileName) {
    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));

    // The download is written straight to the local file that StorageDirs maps fileName to.
    Uri destinationUri = Uri.fromFile(StorageDirs.getLocalFile(fileName));
    Logger.log("StartDownload: " + destinationUri.toString());
    req.setDestinationUri(destinationUri);

    long id = downloadManager.enqueue(req);
    downloadIds.add(id);
    // Runs one poll at once on the worker thread and schedules the next one through the handler.
    progressPoller.run();
  }

  private void pollAllDownloads() {

    if (downloadIds.isEmpty()) {
      return;
    }

    for (Long id : downloadIds) {
      broadcastProgress(id);
    }
  }

  private void broadcastProgress(long id) {

    DownloadManager.Query q = new DownloadManager.Query();
    q.setFilterById(id);

    Cursor cursor = downloadManager.query(q);

    // moveToFirst is false when DownloadManager has no row for the id; then nothing is broadcast,
    // but the cursor is still closed.
    if (cursor.moveToFirst()) {
      long bytes_downloaded = cursor.getLong(cursor
          .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
      long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

      // Receivers get raw counts keyed by downloadId; 300 of 1200 bytes gives extras 300 and 1200,
      // and any percentage is left to the receiver.
      Intent intent = new Intent(ACTION_DOWNLOADED_SO_FAR);
      intent.putExtra("downloadedSoFar", bytes_downloaded);
      intent.putExtra("downloadId", id);
      intent.putExtra("totalSize", bytes_total);

      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }
    cursor.close();
  }

  final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
      Logger.log("fileDidDownload: " + downloadId);

      DownloadManager.Query query = new DownloadManager.Query();
      query.setFilterById(downloadId);

      Cursor cursor = downloadManager.query(query);

      if (cursor.moveToFirst()) {
      }

      cursor.close();
    }
  };

  final BroadcastReceiver progressRequestReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Answers a one-off progress request; a request without downloadId queries id 0.
      long downloadId = intent.getLongExtra("downloadId", 0);
      broadcastProgress(downloadId);
    }
  };

  private void registerReceivers() {
    // Completion comes as a system-wide DownloadManager broadcast on the application context,
    // while progress requests arrive through the in-process LocalBroadcastManager.
    getApplicationContext().registerReceiver(downloadCompleteReceiver,
        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    LocalBroadcastManager.getInstance(this).registerReceiver(progressRequestReceiver,
        new IntentFilter(ACTION_DOWNLOAD_STATUS));
  }

  private void unregisterReceivers() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(progressRequestReceiver);
    getApplicationContext().unregisterReceiver(downloadCompleteReceiver);
  }

}
