package com.cyritix.besthdcarsounds;

/**
 * The common type of the track-info lookups, so a screen can cancel whichever one is running.
 * AsyncTask's own cancel(boolean) implements it.
 */
public interface MetadataTask {
    /**
     * An AsyncTask subclass satisfies this with its inherited method.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
