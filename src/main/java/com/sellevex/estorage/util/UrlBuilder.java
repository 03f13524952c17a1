/*
 * Joins scheme, host and path with no separator added, so the path must begin with a slash; the
 * secure flag picks https.
 */
package com.sellevex.estorage.util;

/**
 * Builds the URLs of the storage and auth services from a host and a path.
 */
public class UrlBuilder {

    /** For example "files.example" and "/storage/get_dir.cgi" give "http://files.example/storage/get_dir.cgi". */
    public static String buildUrl(String host, String path, boolean secure) {
        return (secure ? "https://" : "http://") + host + path;
    }
}
