/* Stand-in for the upload service's HTTP stack (see UploadService): makes one connection a request. */
package net.gotev.uploadservice.http;

import java.io.IOException;

public interface HttpStack {
    HttpConnection createNewConnection(String url, String method) throws IOException;
}
