package com.cyritix.besthdcarsounds;

/**
 * A live stream's status as its SHOUTcast server reports it. empty() is the one shared "no stream
 * data" marker, which the screens compare by identity.
 */
public class TrackInfo {
    /**
     * Built once so that empty() always returns the same object. A parsed page of zeros and an
     * empty title is a different object and does not count as empty.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int listeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    public final String songTitle;

    TrackInfo(int listeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
              int bitrate, String songTitle) {
        this.listeners = listeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSummary never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song now playing; "" when none. */
    public String getSummary() {
        return songTitle;
    }
}
