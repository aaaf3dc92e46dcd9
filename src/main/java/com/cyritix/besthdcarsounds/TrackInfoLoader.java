package com.cyritix.besthdcarsounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file at a URL. The result, null when the file cannot be read, goes to the
 * callback on the main thread.
 */
public class TrackInfoLoader extends AsyncTask<String, Void, ResultInfo> implements MetadataTask {
    private final ResultCallback callback;

    public TrackInfoLoader(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ResultInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed. Reading a URL may go over the network, which is why
            // this runs in the background.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new ResultInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released on every path, including failure.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(ResultInfo result) {
        callback.onInfoReady(result);
    }
}
