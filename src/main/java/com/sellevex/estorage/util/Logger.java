/*
 * Sends messages to logcat under the tag "estorage". writeLogFile also appends a dated line to a
 * file while the flag is on, and getTimeTicks gives a clock for timing.
 */
package com.sellevex.estorage.util;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Debug log of the app. writeLogFile also appends to estorage.log beside the local folder while
 * fileLogEnabled is set.
 */
public class Logger {
    public static boolean fileLogEnabled = false;

    private static final String TAG = "estorage";

    public static void log(String message) {
        // String.valueOf logs a null message as the text "null".
        Log.d(TAG, String.valueOf(message));
    }

    public static void writeLogFile(String message) {
        log(message);
        if (!fileLogEnabled) return;
        File logFile = new File(StorageDirs.getLocalFolder().getParentFile(), "estorage.log");
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(new Date() + " " + message + "\n");
        } catch (IOException e) {
            // A failed write is only logged; it is never thrown to the caller.
            log(e.getLocalizedMessage());
        }
    }

    public static long getTimeTicks() {
        // Milliseconds since boot, unaffected by changes to the wall clock, so the difference of
        // two calls measures elapsed time.
        return SystemClock.elapsedRealtime();
    }
}
