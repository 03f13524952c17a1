/*
 * A Realm record of a server folder, with its name, path, id and datestamp.
 */
package com.sellevex.estorage.model;

import io.realm.RealmObject;

/**
 * A server folder that files were uploaded to, kept as a recent folder; the newest has the
 * highest datestamp.
 */
public class RemoteFolder extends RealmObject {
    private String id;
    private String name;
    private String path;
    private long datestamp;

    /**
     * Realm needs a no-argument constructor to build records when it reads them.
     */
    public RemoteFolder() {
    }

    /**
     * Leaves id null and datestamp 0 until their setters run.
     */
    public RemoteFolder(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getDatestamp() {
        return datestamp;
    }

    public void setDatestamp(long datestamp) {
        this.datestamp = datestamp;
    }
}
