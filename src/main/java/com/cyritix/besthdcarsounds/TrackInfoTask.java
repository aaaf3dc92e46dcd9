package com.cyritix.besthdcarsounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset from its file descriptor, which the task closes when done.
 * The result, null when the asset cannot be read, goes to the callback on the main thread.
 */
public class TrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, ResultInfo> implements MetadataTask {
    private final ResultCallback callback;

    public TrackInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ResultInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset's descriptor can cover more than the
            // asset itself.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return new ResultInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released before the descriptor it reads from is closed.
                retriever.release();
            } catch (IOException ignored) {
            }
            // Closed on every path, so the caller must not use the descriptor after executing the
            // task.
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(ResultInfo result) {
        callback.onInfoReady(result);
    }
}
