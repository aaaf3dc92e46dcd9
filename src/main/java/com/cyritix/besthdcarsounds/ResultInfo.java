package com.cyritix.besthdcarsounds;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year tags of a track; each is null when the file has no such tag.
 */
public class ResultInfo {
    /**
     * The tags are copied out in the constructor, so the retriever may be released right after it
     * returns.
     */
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags from a retriever whose data source is set. */
    ResultInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
