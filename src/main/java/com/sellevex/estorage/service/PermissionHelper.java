/*
 * Holds the permission lists for storage, photo, video and library actions, and filters a list
 * down to the permissions the activity lacks.
 */
package com.sellevex.estorage.service;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions each action needs, and which of them are not granted yet.
 */
public class PermissionHelper {
    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The same array object as STORAGE_PERMISSIONS.
     */
    public static final String[] REQUIRED_PERMISSIONS = STORAGE_PERMISSIONS;
    public static final String[] photoPermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] videoPermissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] libraryPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The permissions not granted yet, or null when all are granted. */
    public static String[] getMissingPermissions(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Returns null rather than an empty array, so callers test for null. Example: with CAMERA
        // granted, videoPermissions gives RECORD_AUDIO, plus WRITE_EXTERNAL_STORAGE if that is
        // missing too.
        return missing.isEmpty() ? null : missing.toArray(new String[0]);
    }
}
