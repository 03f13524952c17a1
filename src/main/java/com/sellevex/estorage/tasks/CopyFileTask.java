/*
 * Copies one remote file into another remote folder by posting the session, the source path and
 * the target path to the server's copy/move endpoint with Ion, and parsing the JSON reply into a
 * CopyFileResponse. Each outcome goes to the callback with filename set on the response, so a
 * caller running several copies can tell which file a result belongs to.
 */
package com.sellevex.estorage.tasks;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.afteroffice.estorage.R;
import com.sellevex.fileapi.ServerConfig;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.CopyFileEntity;
import com.sellevex.estorage.model.CopyFileResponse;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.util.UrlBuilder;

public class CopyFileTask extends Task<CopyFileResponse> {

    private CopyFileEntity entity;

    public CopyFileTask(Context context, CopyFileEntity entity) {
        super(context);
        this.entity = entity;
    }

    @Override
    public void execute() {
        AuthData authData = AccountManager.getInstance().getAuthData();
        // Without an account the copy fails at once, reported like any other failed copy.
        if (authData == null) {
            CopyFileResponse errorResponse = new CopyFileResponse();
            errorResponse.filename = entity.filename;
            if (callback != null)
                callback.onResult(contextRef.get().getString(R.string.error_unknown), null, errorResponse);
            return;
        }
        String requestUrl = UrlBuilder.buildUrl(authData.server, ServerConfig.getInstance().copyMovePath, false);
        // The source is the folder and the file name joined with a slash, e.g. sourcePath "/docs"
        // and filename "a.txt" give "/docs/a.txt", while tpath is the destination folder.
        final String path = entity.sourcePath + "/" + entity.filename;
        Ion.getDefault(contextRef.get())
                .build(contextRef.get())
                .load(requestUrl)
                .setBodyParameter("sid", authData.session)
                .setBodyParameter("path", path)
                .setBodyParameter("tpath", entity.targetPath)
                .setBodyParameter("ofmt", "json")
                .as(CopyFileResponse.class)
                .setCallback(new FutureCallback<CopyFileResponse>() {
                    @Override
                    public void onCompleted(Exception e, CopyFileResponse response) {

                        // Once the Context has been collected the result is dropped, and no
                        // callback runs.
                        if (contextRef.get() == null) return;

                        // A transport failure or an empty body is reported with the exception and
                        // a fresh response that holds only the filename.
                        if (e != null || response == null) {
                            CopyFileResponse errorResponse = new CopyFileResponse();
                            errorResponse.filename = entity.filename;
                            if (callback != null)
                                callback.onResult(null, e, errorResponse);
                            return;
                        }

                        // The server's errmsg is passed as the message even when the copy
                        // succeeded, so the caller must check it together with the response
                        // fields.
                        response.filename = entity.filename;
                        if (callback != null)
                            callback.onResult(response.errmsg, null, response);
                    }
                });
    }
}
