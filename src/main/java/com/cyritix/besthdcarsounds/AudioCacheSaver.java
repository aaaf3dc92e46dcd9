package com.cyritix.besthdcarsounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder for
 * AudioCacheService, then broadcasts SAVED or ERROR with FILENAME. Started as a foreground
 * service, so it goes foreground as each request arrives.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * This ID is distinct from the updater's, so each service keeps its own foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 0x0CAC4E01;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the saver and the updater, on the channel AudioCacheService makes. */
    static Notification foregroundNotification(Context context) {
        // On Android 8 and later the channel must already exist, or the notification is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start, because a service started as foreground must call
        // startForeground soon after or the system stops it.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.cyritix.besthdcarsounds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // With no map registered under the name, nothing is written and ERROR is sent.
        if (null != map) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                Log.w("AudioCacheSaver", "Unable to write " + filename, e);
            }
        }
        Intent reply = new Intent("com.cyritix.besthdcarsounds.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is returned, unlike the loader, which copies every extra.
        reply.putExtra("com.cyritix.besthdcarsounds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
