/*
 * Replaces the query of Robolectric's DownloadManager shadow so that results also carry
 * COLUMN_LOCAL_FILENAME, taken from each request's destination Uri. It reuses the requests the
 * parent shadow stored. For each id in the query it reads status, bytes so far and total size from
 * the request's shadow, and it reports reason 0 and an empty description.
 */
package com.sellevex.estorage;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The host's DownloadManager as tests play it: Robolectric's, whose queries also name the file a
 * download was stored in, as the host's do.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_DESCRIPTION});
        // Ids with no stored request are skipped, so an unknown id yields no row rather than an
        // error.
        for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
            DownloadManager.Request request = getRequest(id);
            if (request == null) continue;
            ShadowRequest shadow = Shadow.extract(request);
            cursor.addRow(new Object[]{id, shadow.getStatus(), shadow.getDestination().getPath(), shadow.getBytesSoFar(),
                    shadow.getTotalSize(), 0, ""});
        }
        return cursor;
    }
}
