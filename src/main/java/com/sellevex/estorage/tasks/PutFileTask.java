/*
 * Uploads one local file as multipart form data to the server's put-file endpoint, along with the
 * session and the remote target path. Progress is reported in whole percent steps. execute runs
 * the upload through Ion. The server reply or the exception then goes through handleError and
 * handleResult, which retry network failures by calling execute again. buildUploadService instead
 * prepares an equivalent request for a background upload service and only builds it.
 */
package com.sellevex.estorage.tasks;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.afteroffice.estorage.R;
import com.sellevex.fileapi.ServerConfig;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.PutFileEntity;
import com.sellevex.estorage.model.PutFileResponse;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.service.ErrorCodes;
import com.sellevex.estorage.util.Logger;
import com.sellevex.estorage.util.UrlBuilder;

import net.gotev.uploadservice.MultipartUploadRequest;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;

public class PutFileTask extends Task<PutFileResponse> {
    /**
     * Holds the highest percentage reported so far. It is not reset when execute runs again on a
     * retry, so the listener stays silent on a retried upload until it passes that value.
     */
    float uploadProgress = 0;

    public interface ProgressListener {
        void onProgress(final long currentSize, final long totalSize);
    }

    private PutFileEntity entity;
    /**
     * Created on first use from localPath and then reused by every retry and by
     * buildUploadService.
     */
    private File file;
    private ProgressListener progressListener;
    private String errorMessage = null;

    public PutFileTask(Context context, PutFileEntity entity, ProgressListener progressListener) {
        super(context);
        this.entity = entity;
        this.progressListener = progressListener;
    }

    @Override
    public void execute() {
        AuthData authData = AccountManager.getInstance().getAuthData();
        final String requestUrl = UrlBuilder.buildUrl(authData.server, ServerConfig.getInstance().putFilePath, false);

        // A missing local path is reported as error_unknown. When the Context is gone as well, the
        // method goes on.
        if (entity.localPath == null && contextRef.get() != null) {
            callback.onResult(contextRef.get().getString(R.string.error_unknown), null, null);
            return;
        }

        if (file == null) file = new File(entity.localPath);

        Ion.getDefault(contextRef.get())
                .build(contextRef.get())
                .load("POST", requestUrl)
                .uploadProgress(new ProgressCallback() {
                    @Override
                    public void onProgress(long uploaded, long total) {
                        // Integer percentages are compared, so the listener fires only when the
                        // value rises, e.g. 512 of 2048 bytes gives 25, then 600 gives 29 and
                        // fires again, while 610 gives 29 and does not.
                        if (uploadProgress < (uploaded * 100) / total) {
                            uploadProgress = (uploaded * 100) / total;
                            progressListener.onProgress(uploaded, total);
                        }
                        Logger.log("Progress. U:" + (uploaded * 100) / total);
                    }
                })
                .setMultipartFile("data", file)
                .setMultipartParameter("sid", authData.session)
                .setMultipartParameter("ofmt", "json")
                .setMultipartParameter("path", entity.remotePath)
                .as(PutFileResponse.class)
                .setCallback(new FutureCallback<PutFileResponse>() {
                    @Override
                    public void onCompleted(Exception e, PutFileResponse result) {
                        if (contextRef.get() == null) return;

                        // Success needs no exception, a parsed reply and a true status. Only then
                        // is the local file deleted, if deleteLocal asks for it.
                        if (e == null && result != null && result.status) {
                            if (entity.deleteLocal && file != null) file.delete();
                            callback.onResult(null, null, result);
                        } else if (e != null){
                            handleError(e);
                        } else {
                            handleResult(result);
                        }
                    }
                });
    }

    public MultipartUploadRequest buildUploadService() {
        AuthData authData = AccountManager.getInstance().getAuthData();
        String requestUrl = UrlBuilder.buildUrl(authData.server, ServerConfig.getInstance().putFilePath, false);

        MultipartUploadRequest uploadRequest = null;
        // Returns null when there is no local path or when building the request throws, so the
        // caller must check for null before starting it.
        if (entity.localPath == null) {
            Logger.log("localPath is null");
            return uploadRequest;
        }

        if (file == null) file = new File(entity.localPath);
        try {
            uploadRequest =
                    new MultipartUploadRequest(contextRef.get(), requestUrl)
                            .addFileToUpload(file.getAbsolutePath(), "data")
                            .addParameter("sid", authData.session)
                            .addParameter("ofmt", "json")
                            .addParameter("path", entity.remotePath)
                            .setUtf8Charset()
                            .setMaxRetries(5);
        } catch (Exception e) {
            Logger.log(e.getLocalizedMessage());
        }
        return uploadRequest;
    }

    private void handleError(Exception e) {
        String exceptionMessage = e.getLocalizedMessage();
        boolean networkError = false;

        // Timeouts and unknown hosts count as network errors, either by type or by name in the
        // message. Any message containing "time", e.g. "Connection timed out", also counts.
        if (e instanceof SocketTimeoutException
                || e instanceof UnknownHostException
                || (exceptionMessage != null
                && (exceptionMessage.contains("SocketTimeoutException")
                || exceptionMessage.contains("UnknownHostException")
                || exceptionMessage.contains("time"))))
        {
            networkError = true;
        }

        if (networkError) {
            // retryCount starts at zero in Task, so a network failure can rerun the upload three
            // times, four attempts in all, before error_unknown is reported.
            if (retryCount < 3) {
                retryCount++;
                // retry
                Logger.log("Restarting Upload! attempt: " + retryCount);
                execute();
            } else {
                handleResult(null);
            }
        } else if (e instanceof  CancellationException) {
            // upload cancelled
            return;
        } else {
            // unknown error
            handleResult(null);
        }
    }

    void handleResult(PutFileResponse result) {
        // With deleteLocal set, the local file is removed only once the server has stored it.
        if (entity.deleteLocal && file != null && result != null && result.status) file.delete();

        Context context = contextRef.get();
        if (context != null) {
            // A server reply's errmsg is logged to file and mapped to a localized message through
            // ErrorCodes, and that message is sent together with the reply.
            if (result != null) {
                Logger.writeLogFile(result.errmsg);
                String message = ErrorCodes.getErrorMessage(context, ErrorCodes.toErrorCode(result.errmsg));

                callback.onResult(message, null, result);

            } else {
                callback.onResult(contextRef.get().getString(R.string.error_unknown), null, null);
            }
        }
    }
}
