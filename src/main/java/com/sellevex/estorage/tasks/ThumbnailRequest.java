/*
 * Joins server, session, options and path into a plain http URL under THUMBNAIL_PATH.
 */
package com.sellevex.estorage.tasks;

/**
 * The URL of a scaled image of a stored file: server, session, scaling options (such as "-w64-j",
 * 64 pixels wide as JPEG) and the file's path.
 */
public class ThumbnailRequest {
    public static final String THUMBNAIL_PATH = "/storage/thumb/";

    private final String server;
    private final String session;
    private final String options;
    private final String path;

    public ThumbnailRequest(String server, String session, String options, String path) {
        this.server = server;
        this.session = session;
        this.options = options;
        this.path = path;
    }

    @Override
    public String toString() {
        // The parts are joined with no separators, so the path must start with "/". Example:
        // session s1, options -w64-j and path /a.jpg end the URL with s1-w64-j/a.jpg.
        return "http://" + server + THUMBNAIL_PATH + session + options + path;
    }
}
