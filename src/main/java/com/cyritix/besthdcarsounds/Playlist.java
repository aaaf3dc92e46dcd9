package com.cyritix.besthdcarsounds;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen's list of tracks with its current index and play modes. Built from the screen's
 * resource arrays by a PlaylistExpander, and saved to and loaded from a JSON file in the app's
 * files folder by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: a user's press, or the end of the track. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    /** How an expansion is started; the screens start theirs by hand (the refresh action). */
    public enum ExpandMode { MANUAL }

    public String id;
    public String title;
    /** Asset sub-folder of the asset tracks; null or "" = the assets root. */
    public String folder;
    public String description;
    public String category;
    public String author;
    public String tags;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The playback service's shuffle state, carried with the playlist; 0 = none. */
    public int shuffleState;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. Any out-of-range value behaves the same way, because
     * getCurrentItem then gives null.
     */
    private int currentIndex = -1;

    public Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** -1 when there is no current track (a new playlist has none). */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; an invalid index reads as no current track.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // False whenever the index is invalid, so -1 never counts as current.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that isSameAs the given one, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compared with isSameAs, not equals.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this url, or -1. */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, not even an item whose url is null.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id (the tracks may differ). False for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Two distinct playlists whose ids are both null are never the same.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** The same tracks (by url) in the same order. */
    public boolean isSameContent(Object other) {
        // Any non-Playlist, null included, gives false.
        if (!(other instanceof Playlist) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String url = getUrl(i);
            // Two null urls at the same index count as equal.
            if (url == null ? ((Playlist) other).getUrl(i) != null : !url.equals(((Playlist) other).getUrl(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the current index to the next track and returns whether there is one. With no current
     * track the first track is next. ONE_TRACK on an AUTOMATIC advance stays on the track; on a
     * MANUAL advance ONE_TRACK moves like OFF, which stops at the last track; ALL_TRACKS wraps to
     * the first. The order is always the list order.
     */
    public boolean moveToNext(TrackAdvance advance) {
        // Example with 3 tracks at index 2: OFF returns false and keeps index 2, while ALL_TRACKS
        // moves to 0.
        if (items.isEmpty()) {
            return false;
        }
        // An invalid index, such as -1 or a loaded index past the end, restarts at the first
        // track, even under ONE_TRACK.
        if (!isValidIndex(currentIndex)) {
            currentIndex = 0;
        } else if (repeatMode == RepeatMode.ONE_TRACK && advance == TrackAdvance.AUTOMATIC) {
            return true;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            // The index stays on the last track. A null repeatMode also ends up here, so null acts
            // like OFF.
            return false;
        }
        return true;
    }

    /**
     * Moves the current index to the previous track and returns whether there is one. With no
     * current track the first track is taken. ALL_TRACKS wraps from the first track to the last;
     * OFF and ONE_TRACK stop at the first.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // Like moveToNext, an invalid index starts at the first track rather than the last.
        if (!isValidIndex(currentIndex)) {
            currentIndex = 0;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Whether the playlist has entries that are not bundled assets, so the playlist manager has to
     * expand (and save and reload) it. A playlist of assets only is built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        // Goes by the length of files. A shorter types array throws
        // ArrayIndexOutOfBoundsException, and extra types are ignored.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions, track
     * types), one item per file. cancel() may come from another thread while tracks are added;
     * the adding then stops and isCancelled() answers true (build() still gives what was added).
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String category;
        public String author;
        public String tags;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen that owns the playlist. */
        public String activityClassName;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so that a cancel() from another thread is seen by the adding loop.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /** For a screen: the playlist takes the screen's title. */
        public PlaylistExpander(Context context) {
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return withTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                              res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
                                           String[] trackTypes) {
            // A cancel before this call adds nothing. Each call that does start appends to the
            // tracks of earlier calls.
            if (start()) {
                // Checked per track, so a cancel stops after the item being added. The titles,
                // descriptions and types arrays must be at least as long as files.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    items.add(new AudioItem(titles[i], null, null, null, files[i], descriptions[i],
                                            AudioItem.TrackType.fromWord(trackTypes[i])));
                }
                finish();
            }
            return this;
        }

        /** A new playlist with the tracks added so far and no current track. */
        public Playlist build() {
            // A copy, so later withTracks calls do not change a playlist that is already built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.tags = tags;
            // folder and shuffleState stay at their defaults, null and 0.
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * Synchronized with start and finish, so that RUNNING or DONE never overwrites a cancel.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        private synchronized boolean start() {
            if (state == PlaylistLoader.LoadState.CANCELLED) {
                return false;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            return true;
        }

        private synchronized void finish() {
            // CANCELLED is final; DONE never replaces it.
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = PlaylistLoader.LoadState.DONE;
            }
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files folder. The file
     * holds the time it was saved ("timestamp", ms), every playlist field, the current index and
     * every item field. A missing file gives FileNotFoundException, a damaged one IOException.
     * Setting state to CANCELLED (from any thread) stops a load, which then delivers nothing.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Callers may set CANCELLED directly; volatile makes it visible to the loading thread.
         * start and finish never move it away from CANCELLED.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded or saved file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            // A cancelled loader returns at once, without reading and without throwing.
            if (!start()) {
                return;
            }
            try {
                String text;
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    // UTF-8, the same encoding save writes.
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                // A cancelled load returns here or below without setting playlist or timestamp, so
                // nothing half-loaded is delivered.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                if (isCancelled()) {
                    return;
                }
                // Read before playlist is set, so a file without a timestamp fails (as damaged)
                // and leaves the previous playlist in place.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                finish(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoadState.FAILED);
                throw new IOException("Damaged playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            // The result is ignored, so save still writes on a cancelled loader, whose state stays
            // CANCELLED.
            start();
            try {
                // Set before writing, so timestamp changes even when the write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist).put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of this name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /** The loaded playlist (or the one given to save); null before a load succeeds. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private synchronized boolean start() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private synchronized void finish(LoadState end) {
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("title", item.title)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("url", item.url)
                        .put("description", item.description)
                        .put("trackType", item.trackType != null ? item.trackType.name() : null));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("folder", playlist.folder)
                    .put("description", playlist.description)
                    .put("category", playlist.category)
                    .put("author", playlist.author)
                    .put("tags", playlist.tags)
                    .put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null)
                    .put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null)
                    .put("shuffleState", playlist.shuffleState)
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            // A cancel part-way leaves a short list, which load then discards.
            for (int i = 0; i < array.length() && !isCancelled(); i++) {
                JSONObject item = array.getJSONObject(i);
                String type = string(item, "trackType");
                items.add(new AudioItem(string(item, "title"), string(item, "artist"),
                                        string(item, "album"), string(item, "year"),
                                        string(item, "url"), string(item, "description"),
                                        type != null ? AudioItem.TrackType.valueOf(type) : null));
            }
            Playlist playlist = new Playlist(items);
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.folder = string(json, "folder");
            playlist.description = string(json, "description");
            playlist.category = string(json, "category");
            playlist.author = string(json, "author");
            playlist.tags = string(json, "tags");
            String repeat = string(json, "repeatMode");
            // A missing repeatMode or shuffleMode loads as null, not as the default.
            playlist.repeatMode = repeat != null ? RepeatMode.valueOf(repeat) : null;
            String shuffle = string(json, "shuffleMode");
            playlist.shuffleMode = shuffle != null ? ShuffleMode.valueOf(shuffle) : null;
            // getInt throws when the key is absent, so shuffleState and currentIndex are required
            // fields.
            playlist.shuffleState = json.getInt("shuffleState");
            // Not checked against the number of items; an out-of-range value reads as no current
            // track.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        /** A string field; null when absent (JSONObject.put drops null values). */
        private static String string(JSONObject json, String name) throws JSONException {
            // isNull is true both for a missing key and for JSON null. getString turns other
            // values, such as numbers, into their text.
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
