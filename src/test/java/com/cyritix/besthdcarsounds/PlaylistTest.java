/*
 * Checks the Playlist and AudioItem rules directly, without any service or screen. It covers how
 * moving next, moving previous or reaching a track's end changes the current index under each
 * repeat mode, and that an AudioItem written to a Parcel reads back with all seven fields equal.
 */
package com.cyritix.besthdcarsounds;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the playlist jobs rest on: moving through the tracks, and an item kept in a screen's state. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** Each case: repeat mode, start index, move (next, auto = a track's end, prev), then the index or stop@index. */
    @Test
    public void nextAndPreviousUnderEachRepeatModeAtBothEnds() {
        // Example: { "OFF", "2", "next", "stop@2" } starts on the last of three tracks, so
        // moveToNext returns false, the index stays 2 and the result is "stop@2"; under ALL_TRACKS
        // the same move wraps to 0.
        String[][] cases = {
                { "OFF", "-1", "next", "0" }, { "OFF", "0", "auto", "1" },
                { "OFF", "2", "next", "stop@2" }, { "OFF", "2", "auto", "stop@2" }, { "OFF", "0", "prev", "stop@0" },
                { "ONE_TRACK", "1", "auto", "1" }, { "ONE_TRACK", "2", "auto", "2" }, { "ONE_TRACK", "1", "next", "2" },
                { "ONE_TRACK", "2", "next", "stop@2" }, { "ONE_TRACK", "0", "prev", "stop@0" },
                { "ALL_TRACKS", "2", "next", "0" }, { "ALL_TRACKS", "2", "auto", "0" },
                { "ALL_TRACKS", "0", "prev", "2" }, { "ALL_TRACKS", "1", "prev", "0" },
        };
        for (String[] c : cases) {
            // A fresh three-item list for every case keeps one case's index and repeat mode from
            // carrying into the next.
            List<AudioItem> items = new ArrayList<>();
            for (String url : new String[] { "a", "b", "c" }) {
                // The url is passed as both the title and the url, and the other text fields are
                // null.
                items.add(new AudioItem(url, null, null, null, url, null, AudioItem.TrackType.ASSET));
            }
            Playlist playlist = new Playlist(items);
            playlist.repeatMode = Playlist.RepeatMode.valueOf(c[0]);
            playlist.setCurrentIndex(Integer.parseInt(c[1]));
            boolean moved = c[2].equals("prev") ? playlist.moveToPrevious()
                    : playlist.moveToNext(c[2].equals("auto") ? Playlist.TrackAdvance.AUTOMATIC : Playlist.TrackAdvance.MANUAL);
            // The case array serves as the failure message, so a failing row names itself.
            assertEquals(Arrays.toString(c), c[3], (moved ? "" : "stop@") + playlist.getCurrentIndex());
        }
    }

    @Test
    public void anItemWithEveryFieldSurvivesAParcel() {
        AudioItem item = new AudioItem("Title", "Artist", "Album", "1999", "http://127.0.0.1/a.mp3", "Words",
                                       AudioItem.TrackType.DOWNLOAD);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to the start is needed before reading back what was written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // recycle hands the parcel back to the pool once the copy has been read from it.
        parcel.recycle();
        assertEquals(Arrays.asList(item.title, item.artist, item.album, item.year, item.url, item.description, item.trackType),
                     Arrays.asList(copy.title, copy.artist, copy.album, copy.year, copy.url, copy.description, copy.trackType));
    }
}
