/*
 * toErrorCode matches substrings of the message in a fixed order, and isFatal and getErrorMessage
 * both read the resulting code. For example, "Folder already exists" gives FOLDER_EXISTS, which is
 * not fatal and shows folder_exists.
 */
package com.sellevex.estorage.service;

import android.content.Context;

import com.afteroffice.estorage.R;

/**
 * Turns the server's error messages into codes, tells which of them stop an upload, and gives
 * each its message for the user.
 */
public class ErrorCodes {
    public static final int NONE = 0;
    public static final int FOLDER_EXISTS = 1;
    public static final int QUOTA_EXCEEDED = 2;
    public static final int INVALID_PROFILE = 3;
    public static final int UNKNOWN = -1;
    /** Set by the upload service when the retries after time-outs are used up. */
    public static final int NETWORK = -3;

    public static int toErrorCode(String message) {
        // A null or blank message means no error.
        if (message == null || message.trim().isEmpty()) return NONE;
        // The checks run in order, so a message containing both phrases becomes FOLDER_EXISTS.
        if (message.contains("already exists")) return FOLDER_EXISTS;
        if (message.contains("Disk space quota exceeded")) return QUOTA_EXCEEDED;
        // Any other non-blank message is UNKNOWN, and therefore fatal.
        if (AuthService.isInvalidProfile(message)) return INVALID_PROFILE;
        return UNKNOWN;
    }

    /** An existing folder is the only error that lets the work go on. */
    public static boolean isFatal(int code) {
        return code != NONE && code != FOLDER_EXISTS;
    }

    public static String getErrorMessage(Context context, int code) {
        switch (code) {
            case FOLDER_EXISTS:
                return context.getString(R.string.folder_exists);
            case QUOTA_EXCEEDED:
                return context.getString(R.string.disk_space_full);
            case INVALID_PROFILE:
                return context.getString(R.string.invalid_profile);
            case NETWORK:
                return context.getString(R.string.network_unavailable);
            // UNKNOWN and any unlisted code, NONE included, share the generic message.
            default:
                return context.getString(R.string.error_unknown);
        }
    }
}
