/*
 * Stand-in for the upload service library. net.gotev:uploadservice is served as 3.3, but its
 * receiver callbacks take (Context, UploadInfo, ...), not the onProgress(String, long, long) family
 * that the app overrides. Holds the library's settings and the uploads that are running, so that
 * one can be stopped by its id.
 */
package net.gotev.uploadservice;

import net.gotev.uploadservice.http.HttpStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UploadService {
    public static HttpStack HTTP_STACK;
    public static String NAMESPACE = "net.gotev";

    static final Map<String, MultipartUploadRequest> running = new ConcurrentHashMap<>();

    public static void stopUpload(String uploadId) {
        MultipartUploadRequest request = running.get(uploadId);
        if (request != null) request.cancel();
    }

    static String getActionBroadcast() {
        return NAMESPACE + ".uploadservice.broadcast.status";
    }
}
