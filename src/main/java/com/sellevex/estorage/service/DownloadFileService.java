package com.sellevex.estorage.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

/**
 * Started and bound service whose jobs all run one at a time on a single background HandlerThread.
 * Each job only waits about five seconds and then calls stopSelf with its start ID.
 */
public class DownloadFileService extends Service {

  private Looper serviceLooper;
  private ServiceHandler handler;
  private Messenger messenger;

  // Handler that receives messages from the thread
  private final class ServiceHandler extends Handler {
    public ServiceHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      // Just waits for 5 seconds.
      long endTime = System.currentTimeMillis() + 5*1000;
      while (System.currentTimeMillis() < endTime) {
        synchronized (this) {
          try {
            // The loop recomputes the remaining time on each pass, so an early return from wait()
            // resumes waiting until the five-second deadline.
            wait(endTime - System.currentTimeMillis());
          } catch (Exception e) {
          }
        }
      }
      // Stop the service using the startId, so that we don't stop
      // the service in the middle of handling another job
      stopSelf(msg.arg1);
    }
  }

  @Override
  public void onCreate() {
    // Start up the thread running the service.  Note that we create a
    // separate thread because the service normally runs in the process's
    // main thread, which we don't want to block.  We also make it
    // background priority so CPU-intensive work will not disrupt our UI.
    HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();

    // Get the HandlerThread's Looper and use it for our Handler
    serviceLooper = thread.getLooper();
    handler = new ServiceHandler(serviceLooper);

    // This handler shares the worker looper, so messages from bound clients are queued behind
    // start jobs on the same thread.
    messenger = new Messenger(new ServiceHandler(serviceLooper));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      // For each start request, send a message to start a job and deliver the
      // start ID so we know which request we're stopping when we finish the job
      Message msg = handler.obtainMessage();
      msg.arg1 = startId;
      // Messages run in the order they arrive, one after another, on the worker thread.
      handler.sendMessage(msg);

      // If we get killed, after returning from here, restart
      return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
      return messenger.getBinder();
  }

  @Override
  public void onDestroy() {
      serviceLooper.quit();
  }

}
