/*
 * Supplies the upload service with HTTP connections that all share one OkHttpClient. Each
 * connection is an UploadHttpConnection for the given URL and method.
 */
package com.sellevex.estorage.photos;

import net.gotev.uploadservice.http.HttpConnection;
import net.gotev.uploadservice.http.HttpStack;

import okhttp3.OkHttpClient;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.concurrent.TimeUnit;

public class UploadHttpStackFactory implements HttpStack {

    private OkHttpClient client;

    public UploadHttpStackFactory() {
        // Redirects are followed, including between HTTP and HTTPS, and failed connections are
        // retried. Connecting times out after 15 s, reads and writes after 30 s, and there is no
        // response cache.
        client = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .cache(null)
                .build();
    }

    /**
     * Uses a client built by the caller, with its own settings.
     */
    public UploadHttpStackFactory(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpConnection createNewConnection(String url, String method) throws MalformedURLException, ProtocolException {
        return new UploadHttpConnection(client, url, method);
    }
}
