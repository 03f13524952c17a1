/*
 * Creates one remote folder by posting the session and the full folder path to the server's
 * new-folder endpoint, parsing the JSON reply into a NewFolderResponse. Transport failures and
 * empty replies are logged and reported with the exception and no data. Otherwise the server's
 * errmsg goes to the callback together with the response.
 */
package com.sellevex.estorage.tasks;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.sellevex.fileapi.ServerConfig;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.NewFolderResponse;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.util.Logger;
import com.sellevex.estorage.util.UrlBuilder;

public class NewFolderTask extends Task<NewFolderResponse> {

    private String folderPath;

    public NewFolderTask(Context context, String folderPath) {
        super(context);
        this.folderPath = folderPath;
    }

    @Override
    public void execute() {
        // The account data is used without a check, so a signed-in account is expected before
        // execute.
        AuthData authData = AccountManager.getInstance().getAuthData();
        String requestUrl = UrlBuilder.buildUrl(authData.server, ServerConfig.getInstance().newFolderPath, false);

        Ion.getDefault(contextRef.get())
                .build(contextRef.get())
                .load(requestUrl)
                .setBodyParameter("sid", authData.session)
                .setBodyParameter("path", folderPath)
                .setBodyParameter("ofmt", "json")
                .as(NewFolderResponse.class)
                .setCallback(new FutureCallback<NewFolderResponse>() {
                    @Override
                    public void onCompleted(Exception e, NewFolderResponse result) {
                        // If the Context has been collected, the reply is dropped without any
                        // callback.
                        if (contextRef.get() == null) return;

                        if (e != null || result == null) {
                            if (e != null) Logger.log(e.getLocalizedMessage());
                            if (callback != null)
                                callback.onResult(null, e, null);
                            return;
                        }

                        // errmsg is passed as the message whatever the outcome, so a caller must
                        // look at it to tell success from a server error.
                        callback.onResult(result.errmsg, null, result);
                    }
                });
    }
}
