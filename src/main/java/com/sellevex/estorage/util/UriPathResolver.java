/*
 * Gives callers one static lookup from a Uri to a path string, returning null only for a null Uri.
 * When the provider query throws, the error is logged and the Uri's own path is returned.
 */
package com.sellevex.estorage.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picked item's Uri into a file path: file Uris carry it, media Uris name it in the DATA
 * column.
 */
public class UriPathResolver {

    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            Logger.log(e.getLocalizedMessage());
        }
        // Reached when the cursor is null, has no row, or the query threw. A content Uri then
        // yields its path part, which need not be a file path.
        return uri.getPath();
    }
}
