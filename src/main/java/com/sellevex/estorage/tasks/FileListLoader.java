package com.sellevex.estorage.tasks;

import android.app.Activity;

import com.a.a.b.f_2;
import com.a.b.h_2;
import com.a.b.t;
import com.afteroffice.estorage.R;
import com.sellevex.common.CommonUtils;
import com.sellevex.fileapi.ServerConfig;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.service.AuthService;
import com.sellevex.estorage.utils.UrlUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class FileListLoader {

    private Activity activity;
    private String path;
    private Callback<ArrayList<String[]>> callback;
    /**
     * Counts re-login attempts for the life of this loader. It is never reset, so at most three
     * re-logins happen per instance.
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

        // Both early checks answer at once without sending a request.
        if (authData == null) {
            callback.onResult(activity.getString(R.string.error_unknown), null, null);
        } else if (!CommonUtils.hasConnectivity(activity)) {
            callback.onResult(activity.getString(R.string.connection_error_mess), null, null);
        } else {
            String requestUrl = UrlUtils.buildUrl(authData.server, ServerConfig.getInstance().getDirPath, false);
            h_2.a(activity)
                    .b(requestUrl)
                    .e("sid", authData.session)
                    .e("path", path)
                    .e("service", authData.service)
                    .b(Charset.forName("utf-8"))
                    .l()
                    .a(new f_2<t<String>>() {
                        @Override
                        public void a(Exception e, t<String> resultObject) {

                            if (e != null) {
                                callback.onResult(null, e, null);
                            } else {
                                parseResponse(resultObject.b());
                            }
                        }
                    });
        }
    }

    /**
     * The reply is lines of tab-separated fields. Every line, status line included, goes into
     * responseData, so callers see the status line at index 0.
     */
    private void parseResponse(String responseStr) {
        ArrayList<String[]> responseData = new ArrayList<>();
        if (responseStr != null) {
            String[] itemStrArray = responseStr.split("\n");
            for (String itemStr : itemStrArray) {
                responseData.add(itemStr.split("\t"));
            }

            // The first line carries the status and the error message
            String itemStr = itemStrArray[0];
            // The first line holds the status and then the message, e.g. "false\tsome text" gives
            // status "false" and errMessage "some text".
            String[] dataArray = itemStr.split("\t");

            String status = dataArray[0];
            String errMessage = dataArray[1];

            if (status.equals("false")) {
                if (retryCount < maxRetries) {
                    retryCount++;
                    // Only an invalid-profile reply triggers a fresh login followed by a full
                    // reload. Other failures go straight to the callback.
                    if (AuthService.isInvalidProfile(responseStr)) {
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
                        // Returning here keeps the error from also being reported, since the
                        // reload answers instead.
                        return;
                    }
                }

                callback.onResult(errMessage, null, null);
            } else {
                callback.onResult(null, null, responseData);
            }
        }
    }
}
