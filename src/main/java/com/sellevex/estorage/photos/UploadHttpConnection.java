/*
 * Adapts the upload service's HttpConnection to OkHttp. setHeader adds headers to a request
 * builder, execute builds the request with a body that the service's writer fills while OkHttp
 * sends it, and close cancels the call. The whole reply body is read into memory and returned with
 * the status code.
 */
package com.sellevex.estorage.photos;

import net.gotev.uploadservice.http.HttpConnection;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.BufferedSink;

/**
 * One upload request sent through the shared OkHttp client.
 */
public class UploadHttpConnection implements HttpConnection {
    private final OkHttpClient client;
    private final Request.Builder request;
    private final String method;
    /**
     * Held atomically because close may run on a different thread from execute, and it must see
     * the call that execute started.
     */
    private final AtomicReference<Call> call = new AtomicReference<>();
    /**
     * Taken from the Content-Type header, so that header must be set before execute for the body
     * to carry the type.
     */
    private MediaType contentType;

    public UploadHttpConnection(OkHttpClient client, String url, String method) {
        this.client = client;
        this.method = method;
        this.request = new Request.Builder().url(url);
    }

    @Override
    public void setHeader(String name, String value) {
        if (name.equalsIgnoreCase("Content-Type")) contentType = MediaType.parse(value);
        request.header(name, value);
    }

    @Override
    public Response execute(final long contentLength, final BodyWriter writer) throws IOException {
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // This length is sent as the body length, so the writer must write exactly that
                // many bytes.
                return contentLength;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                writer.write(sink.outputStream());
            }
        };
        call.set(client.newCall(request.method(method, body).build()));
        try (okhttp3.Response response = call.get().execute()) {
            ResponseBody responseBody = response.body();
            // A reply without a body gives an empty array rather than null.
            return new Response(response.code(), responseBody != null ? responseBody.bytes() : new byte[0]);
        }
    }

    @Override
    public void close() {
        Call running = call.get();
        // Before execute has started a call there is nothing to cancel, so close does nothing.
        if (running != null) running.cancel();
    }
}
