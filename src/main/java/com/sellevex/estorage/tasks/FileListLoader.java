/*
 * Lists a remote directory by posting the session, the path and the service to the server's
 * directory endpoint, and reads the reply as UTF-8 text. The reply is split into lines and each
 * line into tab-separated fields. The first line is a status row, and the rows, status row
 * included, go to the callback when the status is not "false". On "false", an invalid-profile
 * reply triggers a fresh login followed by another loadFiles, which is why parseResponse and
 * loadFiles call each other.
 */
package com.sellevex.estorage.tasks;

import android.app.Activity;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.afteroffice.estorage.R;
import com.sellevex.fileapi.AppUtils;
import com.sellevex.fileapi.ServerConfig;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.service.AuthService;
import com.sellevex.estorage.util.UrlBuilder;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class FileListLoader {

    private Activity activity;
    private String path;
    private Callback<ArrayList<String[]>> callback;
    /**
     * Counts "false" replies over the loader's whole life and is never reset, so across all calls
     * at most three of them can lead to a re-login.
     */
    private volatile int retryCount = 0;
    private final int maxRetries = 3;

    public FileListLoader(Activity activity, String path, Callback<ArrayList<String[]>> callback) {
        this.activity = activity;
        this.callback = callback;
        this.path = path;
    }

    public void loadFiles() {
        final AuthData authData = AccountManager.getInstance().getAuthData();

        if (authData == null) {
            // Missing account data and missing connectivity are reported at once as messages, with
            // no request sent.
            callback.onResult(activity.getString(R.string.error_unknown), null, null);
        } else if (!AppUtils.hasConnectivity(activity)) {
            callback.onResult(activity.getString(R.string.connection_error_mess), null, null);
        } else {
            String requestUrl = UrlBuilder.buildUrl(authData.server, ServerConfig.getInstance().getDirPath, false);
            Ion.with(activity)
                    .load(requestUrl)
                    .setBodyParameter("sid", authData.session)
                    .setBodyParameter("path", path)
                    .setBodyParameter("service", authData.service)
                    .asString(Charset.forName("utf-8"))
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> resultObject) {

                            // A transport exception is forwarded as is, and only a completed
                            // request reaches parsing.
                            if (e != null) {
                                callback.onResult(null, e, null);
                            } else {
                                parseResponse(resultObject.getResult());
                            }
                        }
                    });
        }
    }

    private void parseResponse(String responseStr) {
        // Each line becomes one String array, so the first entry of the list is the status row
        // itself.
        ArrayList<String[]> responseData = new ArrayList<>();
        if (responseStr != null) {
            String[] itemStrArray = responseStr.split("\n");
            for (String itemStr : itemStrArray) {
                responseData.add(itemStr.split("\t"));
            }

            // The first line carries the status and the error message
            String itemStr = itemStrArray[0];
            // The first line holds the status and then the message, e.g. "false\tsome text" gives
            // status "false" and errMessage "some text"; a status alone gives error_unknown.
            String[] dataArray = itemStr.split("\t");

            String status = dataArray[0];
            String errMessage = dataArray.length > 1 ? dataArray[1] : activity.getString(R.string.error_unknown);

            // Only the exact text "false" counts as failure, so any other status, "true" among
            // them, delivers the rows.
            if (status.equals("false")) {
                if (retryCount < maxRetries) {
                    // Every "false" reply uses up one attempt, even one that is not an
                    // invalid-profile reply. After three, even an invalid-profile reply falls
                    // through to the error message.
                    retryCount++;
                    if (AuthService.isInvalidProfile(responseStr)) {
                        // Any login callback without an exception reruns loadFiles, including one
                        // that carries only a failure message, and each rerun can spend another
                        // attempt.
                        AuthService.getInstance().login(activity, new Callback<AuthData>() {
                            @Override
                            public void onResult(String message, Exception e, AuthData result) {
                                if (e != null) {
                                    callback.onResult(null, e, null);
                                } else {
                                    loadFiles();
                                }
                            }
                        });
                        return;
                    }
                }

                // Reached for ordinary failures and once the attempts are used up. It carries the
                // server's text or error_unknown.
                callback.onResult(errMessage, null, null);
            } else {
                callback.onResult(null, null, responseData);
            }
        }
    }
}
