package com.cyritix.besthdcarsounds;

/**
 * One entry of the audio cache: the name of its file inside the cache folder, whether that file is
 * downloaded and kept, the item's status and its saved playback position.
 */
public class CacheItem {

    /** Stored and broadcast by name, so the names are part of the cache format. */
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** The "persisted" flag: the file is downloaded and kept in the cache folder. */
    public boolean downloaded;
    /** The file's name inside the cache folder. */
    public String filename;
    public CacheItemStatus status = CacheItemStatus.NONE;
    /** The saved playback position. */
    public int progress;
    /**
     * Empty, not null, until something sets it.
     */
    public String tempPath = "";

    public CacheItem(String filename) {
        this.filename = filename;
    }

    /** A fresh item with no file, for a key the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    /**
     * A field-by-field copy. The strings are shared and the rest are values, so changing the
     * copy's fields leaves this item unchanged.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(filename);
        item.downloaded = downloaded;
        item.status = status;
        item.progress = progress;
        item.tempPath = tempPath;
        return item;
    }
}
