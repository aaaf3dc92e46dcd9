/*
 * Runs playlist jobs on a background worker thread. The intent's action picks the job: load from a
 * file, expand with tracks from string-array resources, or save to a file. Each job records its
 * progress as a PlaylistStatus in a field and in shared preferences, so the static helpers can
 * query it from other components. Each job reports its outcome through local broadcasts. A loaded
 * or expanded playlist is kept in the static loadedPlaylist, which expand and save read, so these
 * need a prior load or setLoadedPlaylist. Cancel intents are caught in onStartCommand on the main
 * thread, which sets flags the worker checks after loading or expanding.
 */
package com.cyritix.besthdcarsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio40018_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.cyritix.besthdcarsounds.Audio40018.PlaylistManager.";
    // Extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.cyritix.besthdcarsounds.PlaylistManager.";

    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    static final String PREFS = "com.cyritix.besthdcarsounds.Audio40018.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true only in onStartCommand and never reset in this class, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance, which the system destroys once its
     * intent queue is empty.
     */
    private static Playlist loadedPlaylist;

    public Audio40018_PlaylistManager() {
        super("Audio40018_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * falls back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio40018_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the loader finishes without cancelling or failing and the file is fresh
     * enough. A cancelled or failed load returns null without changing the status, which stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        playlistStore = new Playlist.PlaylistLoader();

        if(playlistStore != null) {
            try {
                long loadTimestamp = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // The age is measured from the timestamp the loader read from the stored
                    // playlist to the moment this load started.
                    long age = loadTimestamp - playlistStore.timestamp;

                    // For example, with maxAgeMillis = 86,400,000 (one day) and a file saved 25
                    // hours ago, age is 90,000,000, so the result is STALE and null. A negative
                    // age, meaning a timestamp in the future, also counts as stale.
                    if( (maxAgeMillis > 0L) && ( (age < 0) || (age > maxAgeMillis)) ) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of it.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when the key was never written. The valueOf call throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if(prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. That broadcast may carry no filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && !filename.equals("") ) {
            updateStatus(PlaylistStatus.SAVING);

            // The loader also writes the playlist to the file.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if(playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(!saved) {
            //Couldn't save, so store an error status:
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field supplies EXTRA_STATUS in broadcasts, and the preference feeds readStatus, so the
     * two must change together.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPreference(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intentBroadcast);
    }

    private void writeStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after this call sees the new
                // value. Blocking is acceptable because this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so callers set the failure status before
     * calling this, as every caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ACTION_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        intentBroadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intentBroadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This and the next two helpers read the persisted status. They report the last status
     * written, whether or not a job is still running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * broadcastManager must exist before any broadcast. onCreate runs before the first
     * onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops a running or pending load and expansion, but leaves a save running while the status is
     * SAVING. The load is stopped by setting the loader's state directly.
     */
    @Override
    public void onDestroy() {

        //Not cancelling the save routine:
        if((status != PlaylistStatus.SAVING) &&
                (playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ( (playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                updateStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
                // absent.
                final long maxAgeMillis = intent.getLongExtra(Audio40018_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (filename != null && !("".equals(filename)) ) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns. A cancel overrides
                    // a playlist that loaded successfully.
                    if (cancelled ||
                            ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled()) ) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null here means stale, not found, or an I/O error. The status in the
                // not-loaded broadcast tells these apart, except when the loader failed, which
                // leaves LOADING.
                if(playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the static loadedPlaylist. If it is null, the job ends in
                // ERROR_EXPANDING with a null playlist id.
                Playlist playlist = loadedPlaylist;

                Playlist expanded = null;
                String playlistId = null;
                int titlesResId = 0;
                int filesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = "";
                boolean saveAfter = false;

                if(playlist != null) {

                    playlistId = playlist.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this check, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if(cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {

                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {

                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                if (playlistExpander != null) {
                                    String[] fileNames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the source playlist's metadata.
                                    // Only the tracks come from the resource arrays.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.tags = playlist.tags;
                                    expanded = playlistExpander.withTracks(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after build, so a cancel that arrives during expansion discards the
                    // result.
                    if ( (playlistExpander != null) && playlistExpander.isCancelled() ) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }

                if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // broadcastExpanded also replaces loadedPlaylist with the expanded playlist.
                    // Saving happens last, so the save's own status replaces EXPANDED.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastExpanded(expanded);
                    if (saveAfter) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. Setting it here first means a null playlist
                // still shows SAVING before it ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander while the worker is busy. The cancel intent still goes to super and later reaches
     * onHandleIntent, where its branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if(Audio40018_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Storing the playlist in loadedPlaylist here is what makes later expand and save jobs work on
     * it. With a null playlist, nothing is stored or sent.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if(playlist != null) {
            loadedPlaylist = playlist;
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
            broadcastManager.sendBroadcast(intentBroadcast);
        }
    }

    /**
     * Carries the current status, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
     * why no playlist came back.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        intentBroadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * As with a load, the expanded playlist becomes the shared loadedPlaylist before the broadcast
     * goes out.
     */
    private void broadcastExpanded(Playlist playlist) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if(playlist != null) {
            loadedPlaylist = playlist;
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
            broadcastManager.sendBroadcast(intentBroadcast);
        }
    }
}
