/* Stand-in for the upload service's HTTP connection (see UploadService). */
package net.gotev.uploadservice.http;

import java.io.IOException;
import java.io.OutputStream;

public interface HttpConnection {

    interface BodyWriter {
        void write(OutputStream out) throws IOException;
    }

    final class Response {
        public final int code;
        public final byte[] body;

        public Response(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }
    }

    void setHeader(String name, String value);

    /** Sends the request with a body of the given length, written by the writer. */
    Response execute(long contentLength, BodyWriter writer) throws IOException;

    void close();
}
