/*
 * Browses remote folders. loadFolder turns a bare name into a child path, calls onLoading and
 * starts a FileListLoader. Its callback sends the reply to the NavigationListener, or to
 * applyListing on success. applyListing fills entries and names, and rememberFolder makes the
 * listed path current while recording in folderCache the folder that was current when that path
 * was first listed, which goBack later reloads. The loaded flag is cleared when a load starts and
 * set when its reply arrives. Replies other than a successful listing call the listener with no
 * null check, so setListener must come before loadFolder.
 */
package com.sellevex.estorage.filepicker;

import android.app.Activity;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.photos.PathEntry;
import com.sellevex.estorage.tasks.Callback;
import com.sellevex.estorage.tasks.FileListLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * FileNavigator - Manages folder navigation, history, and file listing.
 */
public class FileNavigator {
    
    /**
     * Each request that passes the activity check gets onLoading, then at most one onListed or
     * onError. onListed receives the raw rows with the status header still at index 0, or an empty
     * list when the reply carries no data.
     */
    public interface NavigationListener {
        void onLoading();
        void onListed(ArrayList<String[]> entries);
        void onError(String errorMessage);
    }
    
    private final String rootPath = "/";
    /**
     * Every use calls get() again and returns quietly when the activity is gone or finishing.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Key is a listed path, value is the folder that was current when that path first listed: from
     * "/" listing "/Docs" stores "/Docs" -> PathEntry("/", null).
     */
    private final HashMap<String, PathEntry> folderCache = new HashMap<>();
    
    /**
     * Starts at root with a null display path and changes only after a successful listing.
     */
    private PathEntry currentFolder = new PathEntry("/", null);
    private boolean loaded = false;
    
    /**
     * Null until the first non-empty reply, then replaced by new lists on each one, even one whose
     * header reports failure.
     */
    private ArrayList<String> names;
    private ArrayList<String[]> entries;
    
    private NavigationListener listener;
    
    public FileNavigator(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }
    
    /**
     * Set the navigation listener
     */
    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }
    
    /**
     * Load files from a folder path
     */
    public void loadFolder(final String folderPath) {
        // Cleared before the activity check, so an abandoned load still makes canGoBack return
        // false.
        loaded = false;
        
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            return;
        }
        
        String path = folderPath;
        // A name with no slash is taken as a child of the current folder: "A" under "/Docs"
        // becomes "/Docs/A". Any path with a slash is used as given.
        if (!folderPath.contains("/")) {
            path = resolvePath(folderPath);
        }
        
        if (listener != null) {
            listener.onLoading();
        }
        
        // The reply is recorded under the path that was requested, not under whatever is current
        // when the reply arrives.
        final String requestedPath = path;
        FileListLoader loader = new FileListLoader(activityRef.get(), path, new Callback<ArrayList<String[]>>() {
            @Override
            public void onResult(String error, Exception e, ArrayList<String[]> data) {
                // Set even when the reply is then discarded because the activity has gone.
                loaded = true;
                
                if (activityRef.get() == null || activityRef.get().isFinishing()) {
                    return;
                }
                
                // Order of precedence: an exception gives the generic localized message, then a
                // server error string is passed on as is, then data is parsed, and no data at all
                // lists as empty.
                if (e != null) {
                    listener.onError(activityRef.get().getString(R.string.error_unknown));
                } else if (error != null) {
                    listener.onError(error);
                } else if (data != null) {
                    applyListing(requestedPath, data);
                } else {
                    listener.onListed(new ArrayList<String[]>());
                }
            }
        });
        loader.loadFiles();
    }
    
    /**
     * Apply the listing result and update state
     */
    private void applyListing(String path, ArrayList<String[]> data) {
        // Row 0 is a status header: header[0] "true" means success, otherwise header[1] holds the
        // message, if the reply has one. Rows from index 1 on are entries, and each entry's first
        // field is its name.
        if (data.size() > 0) {
            // Reset before the header is checked, so a failed header leaves both lists empty and
            // getItemCount returns 0.
            entries = new ArrayList<>();
            names = new ArrayList<>();
            
            String[] header = data.get(0);
            if (header[0].equals("true")) {
                int loopMax = data.size();
                // Starts at 1 to skip the header: a 3-row reply yields 2 entries.
                for (int i = 1; i < loopMax; i++) {
                    String[] entry = data.get(i);
                    entries.add(entry);
                    String name = entry[0];
                    names.add(name);
                }
                
                // Update folder cache
                rememberFolder(path);
                
                if (listener != null) {
                    // Gets the full reply, header included, unlike getEntries.
                    listener.onListed(data);
                }
            } else {
                // Uses the server message in header[1] when present, otherwise the generic one.
                listener.onError(header.length > 1 ? header[1] : activityRef.get().getString(R.string.error_unknown));
            }
        } else {
            // An empty row list counts as an error, not as an empty folder.
            listener.onError(activityRef.get().getString(R.string.error_unknown));
        }
    }
    
    /**
     * Remember a folder in navigation history
     */
    private void rememberFolder(String folderPath) {
        // "/Docs/A" becomes " > Docs > A".
        String displayPath = folderPath.replaceAll("/", " > ");
        
        PathEntry existing = folderCache.get(folderPath);
        // Only the first listing of a path records its parent, so a refresh of "/Docs/A" keeps
        // "/Docs" as its parent.
        if (existing == null) {
            // Store the current folder before navigating away
            folderCache.put(folderPath, currentFolder);
        }
        
        currentFolder = new PathEntry(folderPath, displayPath);
    }
    
    /**
     * Resolve a relative path to absolute path
     */
    public String resolvePath(String relativePath) {
        // Avoids a double slash at the root: "A" becomes "/A", not "//A".
        if (currentFolder.path.equals("/")) {
            return "/" + relativePath;
        }
        return currentFolder.path + "/" + relativePath;
    }
    
    /**
     * Navigate back to parent folder
     */
    public void goBack() {
        if (canGoBack()) {
            PathEntry parent = folderCache.get(currentFolder.path);
            if (parent != null) {
                // currentFolder moves to the parent only when this load succeeds.
                loadFolder(parent.path);
            }
        }
    }
    
    /**
     * Check if can navigate back
     */
    public boolean canGoBack() {
        // Returns false while a load is in flight, at root, or when no parent was recorded for the
        // current path.
        if (!loaded) return false;
        if (activityRef.get() == null) return false;
        if (currentFolder.path != null && currentFolder.path.equals("/")) return false;
        return folderCache.get(currentFolder.path) != null;
    }
    
    /**
     * Refresh current folder listing
     */
    public void refresh() {
        loadFolder(currentFolder.path);
    }
    
    // Getters
    public PathEntry getCurrentFolder() {
        return currentFolder;
    }
    
    /**
     * Returns the internal list itself, without the header row, or null before any reply.
     */
    public final ArrayList<String[]> getEntries() {
        return entries;
    }
    
    public final ArrayList<String> getNames() {
        return names;
    }
    
    public int getItemCount() {
        return names == null ? 0 : names.size();
    }
    
    public boolean isLoaded() {
        return loaded;
    }
}
