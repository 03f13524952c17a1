/*
 * Uploads a batch of files to a server in parallel and reports progress, completion and failure
 * through local broadcasts. One intent supplies server, session, target path and files. Each file
 * becomes an UploadTask on a pool of five threads, posting the file over HTTP with a handler that
 * tracks its percent and status and retries network errors. The shared uploadCallback counts
 * finished files and broadcasts completion, or stops the whole batch on a fatal error. Control
 * broadcasts can cancel one file, stop all uploads, or reset the service for a new batch.
 */
package com.sellevex.estorage.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.sellevex.estorage.net.TextResponseHandler;
import com.sellevex.estorage.service.reserved.ReservedService;
import com.sellevex.estorage.util.Logger;
import com.sellevex.estorage.util.UrlBuilder;
import com.sellevex.estorage.model.MFile;
import com.sellevex.fileapi.FileApi;
import com.sellevex.fileapi.ServerConfig;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileUploadService extends IntentService {

  public static String ACTION_PROGRESS_UPDATE = FileUploadService.class.getName() + ".progress_update";

  public static String ACTION_UPLOAD_COMPLETE = FileUploadService.class.getName() + ".UPLOAD_COMPLETE";

  public static String ACTION_UPLOAD_FAILED = FileUploadService.class.getName() + ".UPLOAD_FAILED";

  public static String ACTION_RESET_DATA = FileUploadService.class.getName() + ".RESET_DATA";

  public static String ACTION_UPLOAD_STOP = FileUploadService.class.getName() + ".UPLOAD_STOP";

  private static final String ACTION_CANCEL_UPLOAD = FileUploadService.class.getName() + "action_cancel_upload";

  public interface UploadCallback {
    // called when a file upload has finished
    void onFileFinished(int position);

    void onFileFailed(int position, int error);
  }

  private CompletionService<ReservedService> completionService;

  private ExecutorService executor;

  /**
   * Set when a batch is accepted and cleared only by resetService, so intents that arrive after a
   * batch are ignored until a reset.
   */
  private volatile boolean uploading;

  private volatile boolean receiverRegistered;

  private List<UploadTask> uploadTasks = new ArrayList<UploadTask>();

  private LocalBroadcastManager localBroadcastManager;

  private String session;

  private String server;

  private final int maxThreads = 5;

  private volatile long lastProgressTime = 0;

  /**
   * Upload paths whose access check has already run, so later tasks for the same path post
   * directly.
   */
  private HashSet<String> knownPaths = new HashSet<String>();

  /**
   * SyncHttpClient runs each request on the calling thread, so a task's post blocks its pool
   * thread until the response handler has run.
   */
  private AsyncHttpClient httpClient = new SyncHttpClient();

  private volatile HashSet<Integer> completedIds = new HashSet<Integer>();

  /**
   * Holds one entry per queued file; onFileFinished removes one entry per finished file, whichever
   * it is, so it works as a countdown of files still outstanding.
   */
  private Queue<Integer> pendingIds =
      new ConcurrentLinkedDeque<Integer>();

  private String uploadPath = "";

  /**
   * Set once the batch has been stopped or has completed; it keeps stopUploads from running twice
   * and makes onFileFinished ignore late results.
   */
  private volatile boolean stopped = false;

  UploadCallback uploadCallback = new UploadCallback() {
    @Override
    public void onFileFailed(int position, int error) {
      synchronized (this) {
        // Forces a final progress broadcast before the pool is torn down, so listeners see each
        // task's last status.
        broadcastProgress(true);
        stopUploads();
        Intent intent = new Intent();
        intent.setAction(ACTION_UPLOAD_FAILED);
        intent.putExtra(UploadExtras.EXTRA_POSITION, position);
        intent.putExtra(UploadExtras.EXTRA_ERROR_CODE, error);
        localBroadcastManager.sendBroadcast(intent);
      }
    }

    @Override
    public void onFileFinished(int position) {
      if (!stopped) {
        synchronized (this) {
          completedIds.add(position);
          pendingIds.poll();
          // With three files queued, the third finish empties the queue and triggers
          // onAllFinished.
          if (pendingIds.isEmpty()) {
            onAllFinished();
          }
        }
      }
    }

    public void onAllFinished() {
      // shutdown lets running tasks end but accepts no new ones; stopped then turns any later
      // finish into a no-op.
      executor.shutdown();
      stopped = true;
      Intent intent = new Intent();
      intent.setAction(ACTION_UPLOAD_COMPLETE);
      localBroadcastManager.sendBroadcast(intent);
    }
  };

  public interface UploadExtras {
    String EXTRA_PROGRESS = FileUploadService.class.getName() + ".progress";

    String EXTRA_UPL_STATUS = FileUploadService.class.getName() + ".uplStatus";

    String EXTRA_POSITION = FileUploadService.class.getName() + ".position";

    String EXTRA_ONESHOT = FileUploadService.class.getName() + ".oneshot";

    String EXTRA_ERROR_CODE = FileUploadService.class.getName() + ".errorCode";
  }

  public FileUploadService() {
    super("FileUploadService");
    // The pool is replaced only in resetService, since a pool that has been shut down cannot take
    // new tasks.
    executor = Executors.newFixedThreadPool(maxThreads);
    completionService = new ExecutorCompletionService<ReservedService>(executor);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }

  private void stopUploads() {
    // Runs once per batch: tasks are marked finished, pool threads are interrupted, pending
    // requests are cancelled and the client's connection manager is shut down.
    if (!stopped) {
      for (UploadTask uploadTask : uploadTasks) {
        uploadTask.cancel();
      }
      executor.shutdownNow();
      stopped = true;
      this.httpClient.cancelRequests(getApplicationContext(), false);
      this.httpClient.getHttpClient().getConnectionManager().shutdown();
    }
  }

  /**
   * Clears uploading and all batch state, so the next intent starts a fresh batch on a new pool.
   */
  private void resetService() {
    stopUploads();
    executor = Executors.newFixedThreadPool(maxThreads);
    completionService = new ExecutorCompletionService<ReservedService>(executor);
    stopped = false;

    uploading = false;
    knownPaths.clear();
    completedIds.clear();
    uploadTasks.clear();
    pendingIds.clear();

    // A fresh client is needed because stopUploads shut down the previous client's connection
    // manager.
    httpClient = new AsyncHttpClient();

    Logger.log("Resetting Service");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The application context is there only once the service is attached, not in its constructor.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    registerReceiver();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!uploading) {
      server = intent.getStringExtra("Server");
      session = intent.getStringExtra("Session");
      uploadPath = intent.getStringExtra("uploadPath");
      uploading = true;
      ArrayList<MFile> files = intent.getParcelableArrayListExtra("files");
      uploadTasks = new ArrayList<UploadTask>(files.size());
      for (MFile f : files) {
        pendingIds.add(f.id);
        UploadTask task = new UploadTask(f.getId(), f);
        // add(index, task) puts each task at the index equal to its fileId, so ids must run 0, 1,
        // 2 in the order given; any larger id makes the insert throw IndexOutOfBoundsException.
        uploadTasks.add(task.getFileId(), task);
      }

      SystemClock.sleep(2000);

      for (UploadTask task : uploadTasks) {
        completionService.submit(task);
      }

      int n = uploadTasks.size();
      // take blocks until the next task returns from call, in whatever order they end; interrupted
      // or failed waits are only logged but still use up one of the n iterations.
      for (int i = 0; i < n; i++) {
        try {
          completionService.take().get();
        } catch (InterruptedException e) {
          e.printStackTrace();
        } catch (ExecutionException e) {
          e.printStackTrace();
        }
      }

      // Forced, so the final state is broadcast whatever the 800 ms throttle says.
      broadcastProgress(true);
    }
  }

  private void registerReceiver() {
    // Unregistering first keeps repeated calls from registering controlReceiver twice.
    unregisterReceiver();
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_CANCEL_UPLOAD);
    intentFilter.addAction(ACTION_RESET_DATA);
    intentFilter.addAction(ACTION_UPLOAD_STOP);
    LocalBroadcastManager.getInstance(this).registerReceiver(controlReceiver, intentFilter);

    receiverRegistered = true;
  }

  private void unregisterReceiver() {
    if (receiverRegistered) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(controlReceiver);
      receiverRegistered = false;
    }
  }

  private class UploadTask implements Callable {
    private long uploadedBytes = 0;

    private long totalBytes = 0;

    private int retryCount = 0;

    /**
     * 0 while progressing, 1 on success, -1 on a reported failure, -2 once network retries run
     * out.
     */
    private int status;

    private boolean finished = false;

    private int percent;

    private int fileId;

    private MFile file;

    @Override
    public Object call() {
      return upload();
    }

    public UploadTask(int fileId, MFile file) {
      this.fileId = fileId;
      this.file = file;
    }

    /**
     * Used for retries; it carries over bytes sent and the retry count so the limit spans
     * attempts.
     */
    public UploadTask(MFile file, int fileId, long uploadedBytes, int retryCount) {
      this.file = file;
      this.fileId = fileId;
      this.uploadedBytes = uploadedBytes;
      this.retryCount = retryCount;
    }

    public ReservedService upload() {

      final TextResponseHandler textResponseHandler = new TextResponseHandler() {

        @Override
        public void onStart() {
          percent = 0;
          Logger.log("onStart Upload : " + file.getId());
        }

        @Override
        public void onTextSuccess(String response) {
          // A response counts as success only if its text contains "true"; any other text,
          // including null, is reported as a failure.
          if (response != null && response.contains("true")) {
            percent = 100;
            finished = true;
            status = 1;
            Logger.log(" onSuccess " + file.getId() + " Status " + status);
            uploadCallback.onFileFinished(fileId);
          } else {
            status = -1;
            reportFailure(file, response, null);
          }
        }

        @Override
        public void onTextFailure(Throwable e, String response) {
          finished = true;
          // Failure text that contains "false" is a server-side rejection and is not retried.
          if (response != null && response.contains("false")) {
            reportFailure(file, response, e);
          } else {
            String msg = e.getLocalizedMessage();
            // Network trouble is detected by exception type or by words in its message; any
            // message containing "time" matches.
            if (e instanceof SocketTimeoutException || e instanceof UnknownHostException
                || (msg != null && (msg.contains("SocketTimeoutException")
                    || msg.contains("UnknownHostException") || msg.contains("time")))) {

              Logger.log("Retry num: " + retryCount);
              // retryCount starts at 0, so a file gets at most three retries before the fourth
              // network failure gives up with ErrorCodes.NETWORK, unless onProgress resets the
              // count.
              if (retryCount < 3) {
                retryCount++;
                Logger.log(" SocketTimeoutException Retry task " + file.getId());
                // The retry runs synchronously on the current thread as a new task, not through
                // the pool.
                new UploadTask(file, fileId, uploadedBytes, retryCount).upload();
              } else {
                status = -2;
                // this will lead to the upload stopped
                uploadCallback.onFileFailed(file.getId(), ErrorCodes.NETWORK);
              }
            } else {
              reportFailure(file, response, e);
            }
          }
        }

        @Override
        public void onProgress(long done, long total) {
          // Any forward progress resets the retry count, so the limit applies only to consecutive
          // attempts that send nothing new.
          if (uploadedBytes < done) {
            retryCount = 0;
          }
          uploadedBytes = done;
          totalBytes = total;
          // Done 512 of total 2048 gives 100*512/2048 = 25; multiplying first keeps the integer
          // division from rounding to 0.
          percent = (int)(100 * done / total);
          status = 0;
          Logger.log(fileId + " uploadedBytes: " + uploadedBytes + " Total Length: " + totalBytes);
          requestProgress();
        }
      };

      final String url = UrlBuilder.buildUrl(server, ServerConfig.getInstance().putFilePath, false);
      final RequestParams params = new RequestParams();
      final File uploadFile = new File(file.getFilePath());
      try {
        // A file that can't be attached is only logged, and the request is still sent with the
        // other params.
        params.put("data", uploadFile);
      } catch (Exception e) {
        Logger.log(e.getLocalizedMessage());
      }

      params.put("sid", session);

      // Joins path and file name with one slash: "/docs" and "/docs/" both give "/docs/a.txt" for
      // a.txt.
      if (!uploadPath.endsWith("/")) {
        params.put("path", uploadPath + "/" + uploadFile.getName());

      } else {
        params.put("path", uploadPath + uploadFile.getName());

      }

      FileApi.ResultCallback dirCheckCallback = new FileApi.ResultCallback() {
        @Override
        public void onComplete(Throwable e, String result, boolean pathExists) {
          // The path is marked known and the post goes ahead whatever the check returned; its
          // error and result are not examined.
          knownPaths.add(uploadPath);
          httpClient.post(getApplicationContext(), url, params, textResponseHandler);
        }
      };

      if (!knownPaths.contains(uploadPath)) {
        FileApi.checkPathAccess(server, session, uploadPath, dirCheckCallback);

      } else {
        httpClient.post(getApplicationContext(), url, params, textResponseHandler);
      }

      // Returns once the post has been issued; onHandleIntent only waits for this value and then
      // discards it.
      return new ReservedService();
    }

    private void reportFailure(MFile failedFile, String response, Throwable e) {
      status = -1;
      int code = ErrorCodes.toErrorCode(UploadResponseParser.parseUploadResponse(response).errorString);
      Logger.log("============== Failed Id: " + failedFile.getId());
      Logger.log(" onFailure " + failedFile.getId() + " Status " + status);
      if (e != null) {
        Logger.log(" exception " + e.getLocalizedMessage());
      }
      Logger.log("===========End========= " + failedFile.getId());

      // A fatal code stops the whole batch through onFileFailed; any other code counts the file as
      // finished, so the batch continues.
      if (ErrorCodes.isFatal(code)) {
        uploadCallback.onFileFailed(failedFile.getId(), code);
      } else {
        uploadCallback.onFileFinished(failedFile.getId());
      }
    }

    public int getFileId() {
      return this.fileId;
    }

    /**
     * Only marks the task finished; it does not abort its request.
     */
    public void cancel() {
      finished = true;
    }

  }

  private void requestProgress() {
    broadcastProgress(false);
  }

  private synchronized void broadcastProgressArrays(int[] positions, int[] progresses, int[] statuses) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PROGRESS_UPDATE);
    intent.putExtra(UploadExtras.EXTRA_POSITION, positions);
    intent.putExtra(UploadExtras.EXTRA_PROGRESS, progresses);
    intent.putExtra(UploadExtras.EXTRA_UPL_STATUS, statuses);
    intent.putExtra(UploadExtras.EXTRA_ONESHOT, true);
    localBroadcastManager.sendBroadcast(intent);
  }

  /** Broadcasts the progress of all tasks; unless forced, at most once every 800 ms. */
  private void broadcastProgress(boolean sync) {
    // Unless forced, a broadcast goes out only when more than 800 ms have passed: with the last
    // send at 1000 ms, a call at 1700 is dropped and one at 1801 is sent.
    if (sync || System.currentTimeMillis() - lastProgressTime > 800) {
      lastProgressTime = System.currentTimeMillis();
      // Reads the list reference once; the three arrays are parallel, so entry i describes task i.
      List<UploadTask> uploadTaskList = uploadTasks;

      int[] positions = new int[uploadTaskList.size()];
      int[] progresses = new int[uploadTaskList.size()];
      int[] statuses = new int[uploadTaskList.size()];

      for (int i = 0; i < uploadTaskList.size(); i++) {
        UploadTask uTask = uploadTaskList.get(i);
        positions[i] = uTask.fileId;
        progresses[i] = uTask.percent;
        statuses[i] = uTask.status;
      }
      broadcastProgressArrays(positions, progresses, statuses);

    }
  }

  private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(FileUploadService.ACTION_CANCEL_UPLOAD)) {
        // An intent without an id yields -1 and cancels nothing; otherwise only the first task
        // whose file id matches is cancelled.
        long fileId = intent.getLongExtra("id", -1);
        if (fileId != -1) {
          for (UploadTask uploadTask : uploadTasks) {
            if (uploadTask.file.getId() == fileId) {
              uploadTask.cancel();
              break;
            }
          }
        }
      }

      if (intent.getAction().equals(FileUploadService.ACTION_RESET_DATA)) {
        resetService();
      }

      if (intent.getAction().equals(FileUploadService.ACTION_UPLOAD_STOP)) {
        stopUploads();
      }
    }
  };

  @Override
  public void onDestroy() {
    super.onDestroy();
    stopUploads();
    unregisterReceiver();
  }

}
