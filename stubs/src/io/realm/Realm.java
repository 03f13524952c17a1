/*
 * Stand-in for the Realm database. Realm is served only as 10.x native Android builds, which lack
 * the findAllSorted that the app calls. It keeps the objects of each configuration in memory and
 * writes them as JSON to a file in the app's files folder, so they survive a restart. Only what the
 * app calls is here.
 */
package io.realm;


import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<String, Realm> open = new HashMap<>();
    private static final Gson gson = new Gson();

    private final File file;
    private final Map<Class<?>, List<Object>> tables = new HashMap<>();
    private final JsonObject stored;
    private long version;

    private Realm(RealmConfiguration config) {
        file = new File(config.context.getFilesDir(), config.name);
        JsonObject data = new JsonObject();
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                data = gson.fromJson(reader, JsonObject.class);
            } catch (Exception e) {
                data = new JsonObject();
            }
        }
        stored = data.has("objects") ? data.getAsJsonObject("objects") : new JsonObject();
        version = data.has("version") ? data.get("version").getAsLong() : config.schemaVersion;
        // A file newer than the configuration opens here and is saved back at the older version;
        // Realm refuses to open it.
        if (version < config.schemaVersion && config.migration != null) {
            config.migration.migrate(new DynamicRealm(), version, config.schemaVersion);
        }
        version = config.schemaVersion;
    }

    public static synchronized Realm getInstance(RealmConfiguration config) {
        String key = new File(config.context.getFilesDir(), config.name).getAbsolutePath();
        Realm realm = open.get(key);
        if (realm == null) {
            realm = new Realm(config);
            open.put(key, realm);
        }
        return realm;
    }

    synchronized <E> List<E> table(Class<E> type) {
        List<Object> rows = tables.get(type);
        if (rows == null) {
            rows = new ArrayList<>();
            JsonElement saved = stored.get(type.getName());
            if (saved != null) {
                for (JsonElement row : saved.getAsJsonArray()) rows.add(gson.fromJson(row, type));
            }
            tables.put(type, rows);
        }
        @SuppressWarnings("unchecked") List<E> typed = (List<E>) rows;
        return typed;
    }

    public <E> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(new ArrayList<>(table(type)));
    }

    /**
     * Does nothing, so writes apply at once; Realm rejects writes made outside a transaction.
     */
    public void beginTransaction() {
    }

    public synchronized void commitTransaction() {
        for (Map.Entry<Class<?>, List<Object>> entry : tables.entrySet()) {
            stored.add(entry.getKey().getName(), gson.toJsonTree(entry.getValue()));
        }
        JsonObject data = new JsonObject();
        data.addProperty("version", version);
        data.add("objects", stored);
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(data, writer);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /**
     * Returns the same object and adds duplicates freely; Realm returns a managed copy and rejects
     * an existing primary key.
     */
    public <E> E copyToRealm(E object) {
        @SuppressWarnings("unchecked") Class<E> type = (Class<E>) object.getClass();
        table(type).add(object);
        return object;
    }

    public void delete(Class<?> type) {
        table(type).clear();
    }

    /**
     * Does nothing here; Realm counts open instances per thread and releases them on close.
     */
    public void close() {
    }
}
