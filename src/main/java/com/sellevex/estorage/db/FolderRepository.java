/*
 * Keeps recently used remote folders in Realm, and a custom path and folder name in private
 * SharedPreferences. Folders are ordered by datestamp, which is a counter rather than a clock
 * time. saveFolder gives the saved folder one more than the current highest value, so
 * queryFoldersByDate returns the most recently saved folder first, and getLatestPath and
 * getRecentFolders read from that order. clearFolders empties both stores.
 */
package com.sellevex.estorage.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.sellevex.estorage.model.RemoteFolder;
import com.sellevex.estorage.util.Logger;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.UUID;

public class FolderRepository {

    private static final String prefsName = FolderRepository.class.getName()+"pref_folder";

    public static String getLatestPath(Realm realm) {
        String path = "";

        RealmResults<RemoteFolder> folders = queryFoldersByDate(realm);
        // An empty table gives the empty string, as does a top folder with a null path.
        if(folders == null || folders.size() == 0) {
            return path;
        }

        RemoteFolder remoteFolder = folders.first();
        if(remoteFolder != null && remoteFolder.getPath() != null) {
            path = remoteFolder.getPath();
        }

        return path;
    }

    public static ArrayList<RemoteFolder> getRecentFolders(Realm realm, int maxResults) {
        RealmResults<RemoteFolder> folders = queryFoldersByDate(realm);
        ListIterator<RemoteFolder> lItr = folders.listIterator();
        ArrayList<RemoteFolder> recentFolders = new ArrayList<RemoteFolder>();
        int resultsCount = 0;

        // Stops after maxResults items or at the end of the results; 0 returns an empty list, and
        // a negative value never matches the count, so all folders are returned.
        while(lItr.hasNext() && resultsCount != maxResults) {
            recentFolders.add(lItr.next());
            resultsCount++;
        }

        return recentFolders;
    }

    public static RealmResults<RemoteFolder> queryFoldersByDate(Realm realm) {
        return realm.where(RemoteFolder.class).findAllSorted("datestamp", Sort.DESCENDING);
    }

    public static void saveFolder(Realm realm, RemoteFolder folder) {
        //determine datestamp
        long datestamp = 0;

        // Example: a highest stamp of 7 gives 8, and an empty table leaves 0.
        ArrayList<RemoteFolder> recentFolders = getRecentFolders(realm, 1);
        if(recentFolders != null && recentFolders.size()>0) {
            long maxId = recentFolders.get(0).getDatestamp();
            datestamp = maxId + 1;
        }

        //check if folder exists
        RemoteFolder existFolder = realm.where(RemoteFolder.class).equalTo("path", folder.getPath()).findFirst();

        // An existing folder with the same path is not duplicated; it only gets the new stamp,
        // which moves it to the top of the recent list.
        if(existFolder != null) {
            realm.beginTransaction();
            existFolder.setDatestamp(datestamp);
            realm.commitTransaction();
        } else {
            long startTime = Logger.getTimeTicks();
            Logger.log("Insert Time: " + folder.getPath() + " " + startTime);

            realm.beginTransaction();
            // A random UUID supplies the String primary key introduced in schema version 3.
            folder.setId(UUID.randomUUID().toString());
            folder.setDatestamp(datestamp);
            realm.copyToRealm(folder);
            realm.commitTransaction();
        }
    }

    public static void clearFolders(Context context, Realm realm) {

        realm.beginTransaction();
        realm.delete(RemoteFolder.class);
        realm.commitTransaction();

        SharedPreferences folderPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Clearing the preference file also drops the custom path and folder name.
        folderPrefs.edit().clear().commit();
    }

    public static void setCustomPath(Context context, String path) {
        SharedPreferences folderPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        folderPrefs.edit().putString("customPath", path).commit();
    }
    public static String getCustomPath(Context context) {
        SharedPreferences folderPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Without a stored value, the path of the folder from createPrivateFolder is returned;
        // that folder is built on every call.
        return folderPrefs.getString("customPath",createPrivateFolder().getPath());
    }

    public static void setCustomFolder(Context context, String folderName) {
        SharedPreferences folderPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        folderPrefs.edit().putString("customFolder", folderName).commit();
    }
    public static String getCustomFolder(Context context) {
        SharedPreferences folderPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return folderPrefs.getString("customFolder","");
    }

    public static RemoteFolder createPrivateFolder() {
        return new RemoteFolder("Private","/Private");
    }
}
