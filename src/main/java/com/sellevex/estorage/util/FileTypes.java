/*
 * Both checks take the text after the last dot, lowercase it and look it up in fixed sets;
 * isMediaFile adds the image set to the video check.
 */
package com.sellevex.estorage.util;

import org.apache.commons.io.FilenameUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells media files by their extension, compared lowercased.
 */
public class FileTypes {
    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp"));
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp4", "3gp", "mov", "avi", "mkv", "wmv", "mpg", "mpeg", "webm"));

    private static String extension(String name) {
        // A name without a dot gives "" and matches nothing; "Clip.MP4" gives "mp4", a video. The
        // name must not be null, since getExtension then returns null.
        return FilenameUtils.getExtension(name).toLowerCase();
    }

    public static boolean isVideoFile(String name) {
        return VIDEO_EXTENSIONS.contains(extension(name));
    }

    public static boolean isMediaFile(String name) {
        return isVideoFile(name) || IMAGE_EXTENSIONS.contains(extension(name));
    }
}
