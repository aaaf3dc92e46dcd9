package com.cyritix.besthdcarsounds;

import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: each download URI (the key) to its CacheItem. It holds at most
 * `capacity` items; past that the least recently used item is dropped and its file deleted. The
 * files live in one folder on external storage. Safe to use from several threads; the loader,
 * saver and updater read and write it as a JSON array.
 */
public class AudioCacheMap {

    /** Told of a file the map deleted when it dropped an item: the item's key, the file's path. */
    public interface DeleteResultListener {
        void onDeleteResult(String key, String fullPath, boolean succeeded);
    }

    /** Holds nothing: capacity 0 drops every item at once. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    StatusListener itemStatusListener;
    DeleteResultListener fileRemovalListener;

    private final int capacity;
    /**
     * Access order: get and put move a key to the end, so iteration runs least recently used
     * first. containsKey does not count as access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after each put. With capacity 3, a fourth new key drops the eldest item and
            // deletes its file, one item per put.
            if (size() > capacity) {
                removeFile(eldest.getKey(), eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int capacity, DeleteResultListener fileRemovalListener) {
        this.capacity = capacity;
        this.fileRemovalListener = fileRemovalListener;
    }

    /**
     * The app's own folder on external storage (what Context.getExternalFilesDir gives), named
     * without a Context since the map has none.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cyritix.besthdcarsounds/files/audio_cache").getPath();
    }

    /** The download is written here first and moved to the item's path when complete. */
    static String tempPathFor(String path) {
        return path + ".part";
    }

    /** The item of the key, made when absent, with a file name taken from the URI. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            String name = Uri.parse(key).getLastPathSegment();
            name = null == name ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
            // The hash of the whole key keeps apart URIs whose last segments match, such as
            // ".../a/x.mp3" and ".../b/x.mp3". Unsafe characters become "_", so "x y.mp3" becomes
            // "x_y.mp3".
            item = new CacheItem(Integer.toHexString(key.hashCode()) + "_" + name);
            items.put(key, item);
        }
        return item;
    }

    private void removeFile(String key, CacheItem item) {
        File file = new File(getDirectory(), item.filename);
        // The listener is told only about files that existed, whether or not the delete worked.
        if (file.exists()) {
            boolean deleted = file.delete();
            // The field is read once, so the null check and the call see the same listener.
            DeleteResultListener listener = fileRemovalListener;
            if (null != listener) {
                listener.onDeleteResult(key, file.getPath(), deleted);
            }
        }
    }

    private void statusChanged(String key, CacheItem.CacheItemStatus status) {
        StatusListener listener = itemStatusListener;
        if (null != listener) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setStatusAndProgress(String key, int progress, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        // The listener runs after the lock is released, so it does not hold up other threads using
        // the map.
        statusChanged(key, status);
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        statusChanged(key, status);
    }

    public synchronized void setPersisted(String key, boolean persisted) {
        item(key).downloaded = persisted;
    }

    public synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    /** Held and downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return null != item && item.downloaded;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The full path of the item's file; "" for a key the map does not hold. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return null != item ? new File(getDirectory(), item.filename).getPath() : "";
    }

    public String createTempPath(String key) {
        // For a key the map does not hold, getPath is "", so this gives ".part".
        return tempPathFor(getPath(key));
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return null != item ? item.tempPath : "";
    }

    /** Null for a key the map does not hold. */
    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return null != item ? item.status : null;
    }

    /** A copy, so a reader on another thread sees one consistent item; CacheItem.empty() if absent. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return null != item ? item.copy() : CacheItem.empty();
    }

    /** Takes in copies of the other map's items; they replace this map's items of the same key. */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and put under this one, never with both
        // held. Two maps merging into each other therefore cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // Each put goes through removeEldestEntry, so merging past capacity drops the eldest
            // items and deletes their files.
            items.putAll(copies);
        }
    }

    /** Reads a map that write made; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
        // A read map has no listeners. Entries go in file order, so the last one read is the most
        // recent. If the file has more than capacity entries, the earliest are dropped and their
        // files deleted unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("filename"));
            // An unknown name throws IllegalArgumentException. tempPath is neither written nor
            // read.
            item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
            item.downloaded = object.getBoolean("downloaded");
            item.progress = object.getInt("progress");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    /**
     * Writes the items, least recently used first, so that a read keeps their order. The old file
     * is replaced only by a complete new one.
     */
    void write(File file) throws IOException, JSONException {
        // The saver and the updater may write the same map at once: each takes its snapshot
        // inside this lock, so the later write holds the later state.
        synchronized (AudioCacheMap.class) {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("filename", item.filename)
                            .put("status", item.status.name()).put("downloaded", item.downloaded)
                            .put("progress", item.progress));
                }
            }
            byte[] data = array.toString().getBytes(StandardCharsets.UTF_8);
            AtomicFile atomicFile = new AtomicFile(file);
            FileOutputStream out = atomicFile.startWrite();
            try {
                out.write(data);
            } catch (IOException e) {
                // failWrite leaves the previous file in place of the partial one.
                atomicFile.failWrite(out);
                throw e;
            }
            atomicFile.finishWrite(out);
        }
    }
}
