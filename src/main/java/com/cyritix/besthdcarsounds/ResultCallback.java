package com.cyritix.besthdcarsounds;

/**
 * Receives the tags read by TrackInfoTask or TrackInfoLoader, on the main thread. The result is
 * null when the file could not be read.
 */
public interface ResultCallback {
    /**
     * Check for null before reading any field; null means the read failed.
     */
    void onInfoReady(ResultInfo info);
}
