package com.cyritix.besthdcarsounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback service: plays the tracks of one playlist through MediaPlayer, steered by the PLAY,
 * PAUSE, STOP, PREV and NEXT intents, and reports its state with local broadcasts. The screens
 * bind its subclass SoundboardService; a finished download sends PLAY to this class.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "AudioService";
    private static final String PREFIX = "com.cyritix.besthdcarsounds.";

    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The player's state, sent by name in the STATE_CHANGED broadcast. */
    private enum State { IDLE, PREPARING, PLAYING, PAUSED }

    /** The created instances, for the playlist manager's statics; used on the main thread only. */
    private static final List<AudioService> instances = new ArrayList<>();

    /** The player type of the last request (1 from the soundboard screens); sent with STATE_CHANGED. */
    public int startMode;

    private Playlist playlist;
    private boolean preservePosition;
    private MediaPlayer player;
    private State state = State.IDLE;
    /** The item last loaded into the player; kept after a stop, cleared by resetPlayback. */
    private AudioItem currentItem;
    /** Where the next start of currentItem begins: the position a stop kept while preservePosition was set. */
    private int resumePosition;
    /** A PLAY for a playlist this service does not hold waits here for onPlaylistLoaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist manager loaded a playlist (on its worker thread): every running service that
     * holds or waits for a playlist with that id takes it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /** An empty playlist is not handed over. */
    private static void handOver(final Playlist loaded) {
        // An empty playlist is never handed over, since play would find no track in it.
        if (loaded != null && loaded.size() > 0) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // The loop runs over a copy, so a service created or destroyed during the loop
                // does not disturb it.
                for (AudioService service : new ArrayList<>(instances)) {
                    service.adopt(loaded);
                }
            });
        }
    }

    private void adopt(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        } else if (loaded.isSamePlaylist(playlist)) {
            // The new instance keeps the place of the track in the player.
            int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            playlist = loaded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        instances.remove(this);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the previous player type is kept.
            startMode = intent.getIntExtra(EXTRA_PLAYER_TYPE, startMode);
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A different playlist id waits for its load. The same id, or no id, plays from the
            // playlist already held. With no id and no playlist nothing happens.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is reloaded by the intent that came with the request; adopt plays it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    // Without a load intent, the request waits until a playlist with that id is
                    // handed over.
                    if (loadIntent != null) {
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // Cleared so a later load of that id does not start playing.
                    pendingPlaylistId = null;
                    broadcastError(e);
                }
            } else if (playlist != null) {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while the track is still preparing is ignored.
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist.moveToPrevious()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist.moveToNext(Playlist.TrackAdvance.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
        return START_NOT_STICKY;
    }

    /** Resumes the paused track when it is the one asked for; otherwise starts the track (-1 = the current one, or the first). */
    private void play(int trackIndex) {
        if (trackIndex < 0) {
            // -1 means the current track, or track 0 when none is current: Math.max(-1, 0) gives
            // 0.
            trackIndex = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resume only continues the same paused item. Any other track starts fresh.
        if (state == State.PAUSED && AudioItem.isSame(playlist.getItem(trackIndex), currentItem)) {
            player.start();
            setState(State.PLAYING);
        } else {
            startTrack(trackIndex);
        }
    }

    /** An asset opens from the playlist's folder in the assets; any other item plays from its url. */
    private void startTrack(int trackIndex) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        release();
        // A kept position applies only when the same item starts again.
        if (!item.isSameAs(currentItem)) {
            resumePosition = 0;
        }
        playlist.setCurrentIndex(trackIndex);
        currentItem = item;
        // Set before any step can throw, so the stop in the catch sees a non-IDLE state and
        // broadcasts the return to IDLE.
        state = State.PREPARING;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The descriptor may be closed as soon as setDataSource returns;
                // try-with-resources does that.
                try (AssetFileDescriptor afd = getAssets().openFd(assetPath(playlist.folder, item.url))) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
            broadcast(BROADCAST_TRACK_CHANGED);
            broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            setState(State.PREPARING);
        } catch (IOException e) {
            stop();
            broadcastError(e);
        }
    }

    /** The path of an asset track: its url under the playlist's folder (null or "" = the assets root). */
    static String assetPath(String folder, String url) {
        // Folder "sounds" and url "a.mp3" give "sounds/a.mp3".
        return folder == null || folder.isEmpty() ? url : folder + "/" + url;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The saved position is used once, then cleared.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(State.PLAYING);
    }

    /** The end of a track moves on under the repeat mode; with no next track playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.moveToNext(Playlist.TrackAdvance.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Released first, so stop does not query a failed player. Its position then reads -1,
        // which onPrepared ignores. Returning true marks the error handled, so onCompletion is not
        // called for it.
        release();
        stop();
        broadcastError(new IOException("MediaPlayer error " + what + ", " + extra));
        return true;
    }

    private void stop() {
        // Read before release, since getCurrentPosition gives -1 once the player is gone.
        resumePosition = preservePosition ? getCurrentPosition() : 0;
        release();
        // Repeated stops broadcast nothing after the first.
        if (state != State.IDLE) {
            setState(State.IDLE);
            broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        }
        // A bound service keeps running after stopSelf until its clients unbind.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // Every category of the intent must appear in a receiver's filter, so filters must list
        // DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, startMode);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Exception e) {
        Log.w(TAG, "Unable to play " + (currentItem != null ? currentItem.url : ""), e);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_start_audio_service));
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a stop keeps the position, so the next start of the same track goes on from there. */
    public void setPreservePosition(boolean preservePosition) {
        this.preservePosition = preservePosition;
    }

    /** Stops and forgets the track and its position. */
    public void resetPlayback() {
        stop();
        // stop may have kept a position; it is cleared here, after stop.
        resumePosition = 0;
        currentItem = null;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The position in milliseconds, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        // PREPARING is excluded because a player that is not yet prepared has no valid position.
        return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
    }

    /** True from the start request until a pause or stop, including while the track prepares. */
    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isIdle() {
        return state == State.IDLE;
    }

    /** Playing from a url rather than from a bundled asset. */
    public boolean isStreaming() {
        // isPlaying implies a currentItem, since startTrack sets it before entering PREPARING.
        return isPlaying() && !currentItem.isAsset();
    }

    public boolean hasActiveTrack() {
        return state != State.IDLE && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track playing or paused, or the "no track" text. */
    public String getNowPlayingText() {
        return hasActiveTrack() ? currentItem.title : getString(R.string.no_track);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the mode is not stored.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int getShuffleState() {
        return playlist.shuffleState;
    }
}
