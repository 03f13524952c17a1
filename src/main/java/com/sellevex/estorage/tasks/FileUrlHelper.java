/*
 * Builds image URLs for remote files whose extension, compared in lower case, is one of the listed
 * image types, and returns null for any other file. Both methods build the same request from the
 * signed-in account's server and session and the same option string, so they return identical
 * URLs.
 */
package com.sellevex.estorage.tasks;

import com.sellevex.fileapi.AppUtils;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.service.AccountManager;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FileUrlHelper {
    /**
     * Extensions are stored in lower case, and lookups lower-case the file's extension first, e.g.
     * "photo.JPG" matches through "jpg".
     */
    private static Set<String> IMAGE_EXTENSIONS = new HashSet(Arrays.asList("gif", "jpg", "jpeg", "jpe", "png", "tif", "tiff"));

    public static String getThumbnailUrl(String fullPath) {
        File file = new File(fullPath);
        // A name without a dot gives an empty extension, which is not in the set, so the result
        // stays null.
        String extension = FilenameUtils.getExtension(file.getName());
        String output = null;
        if (extension != null && IMAGE_EXTENSIONS.contains(extension.toLowerCase())) {
            // The account data is used without a null check, so an image path needs a signed-in
            // account.
            AuthData authData = AccountManager.getInstance().getAuthData();
            ThumbnailRequest thumbRequest = new ThumbnailRequest(authData.server, authData.session, "-w64-j", fullPath);
            String requestUrl = thumbRequest.toString();

            output = AppUtils.normalizeUrl(requestUrl);
        }
        return output;
    }

    public static String getPreviewUrl(String fullPath) {
        File file = new File(fullPath);
        String extension = FilenameUtils.getExtension(file.getName());
        String output = null;
        if (extension != null && IMAGE_EXTENSIONS.contains(extension.toLowerCase())) {
            AuthData authData = AccountManager.getInstance().getAuthData();
            ThumbnailRequest thumbRequest = new ThumbnailRequest(authData.server, authData.session, "-w64-j", fullPath);
            String requestUrl = thumbRequest.toString();

            output = AppUtils.normalizeUrl(requestUrl);
        }
        return output;
    }
}
