package com.cyritix.besthdcarsounds;

import android.app.PendingIntent;

/**
 * What the audio cache service offers its clients: item state, downloads, deletes, queries and
 * the choice of cache file. Keys are the items' download URIs.
 */
public interface AudioCacheOperations {
    void setItemProgress(String key, int progress);

    void setItemStatusAndProgress(String key, int progress, CacheItem.CacheItemStatus status);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemTempPath(String key);

    void setCurrentCache(String filename);
}
