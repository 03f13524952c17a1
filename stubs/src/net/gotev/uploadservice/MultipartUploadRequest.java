/*
 * Stand-in for the upload service's multipart request (see UploadService). startUpload sends the
 * multipart POST through UploadService.HTTP_STACK on a background thread and broadcasts progress,
 * completion (code and body), error and cancellation to UploadServiceBroadcastReceivers.
 */
package net.gotev.uploadservice;

import android.content.Context;
import android.content.Intent;

import net.gotev.uploadservice.http.HttpConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartUploadRequest {
    private final Context context;
    private final String url;
    private final String uploadId = UUID.randomUUID().toString();
    private final String boundary = "-------" + System.nanoTime();
    private final List<String[]> parameters = new ArrayList<>();
    private final List<String[]> files = new ArrayList<>();
    private int maxRetries;
    private volatile boolean cancelled;

    public MultipartUploadRequest(Context context, String serverUrl) {
        this.context = context.getApplicationContext();
        this.url = serverUrl;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        if (!new File(path).isFile()) throw new FileNotFoundException(path);
        files.add(new String[]{parameterName, path});
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
        return this;
    }

    /** Texts are always sent as UTF-8 here; the call is kept for the callers. */
    public MultipartUploadRequest setUtf8Charset() {
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public String startUpload() {
        UploadService.running.put(uploadId, this);
        // Each upload gets a new thread of its own; the library runs uploads on its service's
        // thread pool.
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }, "upload-" + uploadId).start();
        return uploadId;
    }

    void cancel() {
        cancelled = true;
    }

    private void upload() {
        Exception failure = null;
        // Failed attempts are retried at once; the library waits between retries with a growing
        // back-off.
        for (int attempt = 0; attempt <= maxRetries && !cancelled; attempt++) {
            HttpConnection connection = null;
            try {
                connection = UploadService.HTTP_STACK.createNewConnection(url, "POST");
                connection.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
                final long total = bodyLength();
                HttpConnection.Response response = connection.execute(total, new HttpConnection.BodyWriter() {
                    @Override
                    public void write(OutputStream out) throws IOException {
                        writeBody(out);
                    }
                });
                UploadService.running.remove(uploadId);
                Intent status = status("completed");
                status.putExtra("code", response.code);
                status.putExtra("body", response.body);
                context.sendBroadcast(status);
                return;
            } catch (Exception e) {
                failure = e;
            } finally {
                if (connection != null) connection.close();
            }
        }
        UploadService.running.remove(uploadId);
        if (cancelled) {
            context.sendBroadcast(status("cancelled"));
        } else {
            context.sendBroadcast(status("error").putExtra("error", failure));
        }
    }

    private Intent status(String status) {
        return new Intent(UploadService.getActionBroadcast())
                .setPackage(context.getPackageName())
                .putExtra("id", uploadId)
                .putExtra("status", status);
    }

    private byte[] part(String name, String fileName) {
        // Every file goes out as application/octet-stream; the library guesses the content type
        // from the file's extension.
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (fileName != null ? "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream" : "")
                + "\r\n\r\n";
        return head.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] tail() {
        return ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    }

    private long bodyLength() {
        long length = tail().length;
        for (String[] p : parameters) {
            length += part(p[0], null).length + p[1].getBytes(StandardCharsets.UTF_8).length + 2;
        }
        for (String[] f : files) {
            File file = new File(f[1]);
            length += part(f[0], file.getName()).length + file.length() + 2;
        }
        return length;
    }

    /** Progress counts the files' bytes against their own total, so a finished upload reaches 100 %. */
    private void writeBody(OutputStream out) throws IOException {
        long sent = 0;
        long total = 0;
        for (String[] f : files) total += new File(f[1]).length();
        byte[] newline = "\r\n".getBytes(StandardCharsets.UTF_8);
        for (String[] p : parameters) {
            out.write(part(p[0], null));
            out.write(p[1].getBytes(StandardCharsets.UTF_8));
            out.write(newline);
        }
        for (String[] f : files) {
            File file = new File(f[1]);
            out.write(part(f[0], file.getName()));
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (cancelled) throw new IOException("Upload cancelled");
                    out.write(buffer, 0, read);
                    sent += read;
                    context.sendBroadcast(status("progress").putExtra("uploaded", sent).putExtra("total", total));
                }
            }
            out.write(newline);
        }
        out.write(tail());
    }
}
