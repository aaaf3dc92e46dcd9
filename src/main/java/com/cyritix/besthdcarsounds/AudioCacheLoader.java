package com.cyritix.besthdcarsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder for AudioCacheService, registers the
 * map it holds under that name, and then broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * the request's extras (FILENAME, and MERGE_AND_DELETE when it was asked).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.cyritix.besthdcarsounds.extra.FILENAME");
        String result;
        try {
            // Registered before LOADED is sent, since the service takes the map from the registry.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Log.w("AudioCacheLoader", "Unable to read " + filename, e);
            result = "ERROR";
        }
        Intent reply = new Intent("com.cyritix.besthdcarsounds.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so the receiver knows which file, and which request, the
        // answer is for.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
