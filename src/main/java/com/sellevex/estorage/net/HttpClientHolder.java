/*
 * Posts form parameters to a URL through one of two shared clients, chosen per call by the
 * handler's mode.
 */
package com.sellevex.estorage.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

/**
 * The HTTP clients that the app's form posts share. A handler made on a thread without a looper
 * (an upload worker) answers on that thread, so its request is sent there too.
 */
public class HttpClientHolder {
    private static final AsyncHttpClient client = new AsyncHttpClient();
    private static final SyncHttpClient syncClient = new SyncHttpClient();

    /**
     * The synchronous client blocks until the handler has run; the asynchronous one returns at
     * once.
     */
    public static void sendRequest(String url, RequestParams params, TextResponseHandler handler) {
        (handler.getUseSynchronousMode() ? syncClient : client).post(url, params, handler);
    }
}
