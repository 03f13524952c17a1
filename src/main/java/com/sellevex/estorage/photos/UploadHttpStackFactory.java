package com.sellevex.estorage.photos;

import b.s;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.concurrent.TimeUnit;

/**
 * Hands every upload a connection built on one shared HTTP client, so all uploads use the same
 * client settings.
 */
public class UploadHttpStackFactory implements net.gotev.uploadservice.a.b_2 {

    private s client;

    public UploadHttpStackFactory() {
        client = new s.a_2()
                .b(true)
                .a(true)
                .c(true)
                .a(15, TimeUnit.SECONDS)
                .c(30, TimeUnit.SECONDS)
                .b(30, TimeUnit.SECONDS)
                .a((b.c_2) null)
                .a();
    }

    /**
     * Lets callers supply their own configured client instead of the default.
     */
    public UploadHttpStackFactory(s _client) {
        client = _client;
    }

    @Override
    public net.gotev.uploadservice.a.a_2 a(String url, String method) throws MalformedURLException, ProtocolException {
        return new UploadHttpConnection(client, url, method);
    }
}
