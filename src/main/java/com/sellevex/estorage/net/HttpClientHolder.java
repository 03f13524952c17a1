package com.sellevex.estorage.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

/**
 * The one asynchronous HTTP client that the app's form posts share.
 */
public class HttpClientHolder {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void sendRequest(String url, RequestParams params, TextResponseHandler handler) {
        client.post(url, params, handler);
    }
}
