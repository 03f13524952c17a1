/*
 * Stand-in for the upload service's status receiver (see UploadService): register it on a context
 * and it hands each upload's progress, completion, error and cancellation to its methods.
 */
package net.gotev.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class UploadServiceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !UploadService.getActionBroadcast().equals(intent.getAction())) return;
        String id = intent.getStringExtra("id");
        String status = String.valueOf(intent.getStringExtra("status"));
        switch (status) {
            case "progress":
                long uploaded = intent.getLongExtra("uploaded", 0);
                long total = intent.getLongExtra("total", 1);
                onProgress(id, uploaded, total);
                onProgress(id, (int) (uploaded * 100 / Math.max(total, 1)));
                break;
            case "completed":
                onCompleted(id, intent.getIntExtra("code", 0), intent.getByteArrayExtra("body"));
                break;
            case "error":
                Exception error = (Exception) intent.getSerializableExtra("error");
                onError(id, error != null ? error : new Exception("Upload failed"));
                break;
            case "cancelled":
                onCancelled(id);
                break;
        }
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(UploadService.getActionBroadcast());
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public void onProgress(String uploadId, int progress) {
    }

    public void onProgress(String uploadId, long uploadedBytes, long totalBytes) {
    }

    public void onError(String uploadId, Exception exception) {
    }

    public void onCompleted(String uploadId, int serverResponseCode, byte[] serverResponseBody) {
    }

    public void onCancelled(String uploadId) {
    }
}
