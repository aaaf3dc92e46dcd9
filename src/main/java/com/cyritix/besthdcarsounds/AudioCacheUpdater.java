package com.cyritix.besthdcarsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not AudioCacheService's current one: marks KEY
 * downloaded in the cache AUDIO_CACHE_FILENAME (the registered map, else the one in its file, else
 * a new one) and writes that cache's file. Then broadcasts SAVED or ERROR with all the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...). Started as a foreground service, so it goes
 * foreground as each request arrives.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * This ID is distinct from the saver's, so the two can be in the foreground at the same time.
     */
    private static final int NOTIFICATION_ID = 0x0CAC4E02;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.cyritix.besthdcarsounds.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.cyritix.besthdcarsounds.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (null == map) {
                // The registered map comes first, so its in-memory changes are not lost to the
                // file's older copy. With no file, a new empty map is used.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            // As the service marks a download of its current cache; the item's path is the
            // download's PATH, since both come from the key.
            map.setPersisted(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            // The saver may write this same file. write's class-wide lock makes one write finish
            // before the other starts.
            map.write(file);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Log.w("AudioCacheUpdater", "Unable to update " + filename, e);
        }
        Intent reply = new Intent("com.cyritix.besthdcarsounds.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras are returned, including AUTOPLAY and AUTOPLAY_INTENT, so the receiver can act
        // on the finished download.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
