/*
 * Shows one soundboard list of tracks and drives a separate playback service through start intents
 * that carry a track index. onStart binds to that service and registers local broadcast receivers,
 * and onStop saves the list and undoes both. The playlist is built from resource arrays, or it is
 * loaded, expanded and saved by a playlist manager service. That service passes the list through a
 * static slot and answers with broadcasts, which PlaylistManagerReceiver merges back into the list
 * and the service. Context menu rows set ringtone, notification or alarm sounds after permission
 * steps, share a description, show a track info dialog, or drive the audio cache.
 */
package com.cyritix.besthdcarsounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio39635 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Last text given to setStatusText; onSaveInstanceState keeps it under "StatusText" so
     * onCreate can put it back on the title view after recreation.
     */
    private String statusText;
    /**
     * Set when serviceConnection connects and cleared in onDestroy; while it is null, the play,
     * pause, stop and track-start paths do nothing, and prev and next fall back to moving the
     * local playlist only.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, download, delete and download-then-play requests are sent to the cache
     * service as start intents instead of direct calls, and a cancel request is dropped.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a running reconciliation does not outlive the visible
     * activity.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Inflated once by onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to fill the sections and read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by showTrackInfo, shown by onPrepareDialog for dialog 2, and saved
     * and restored with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; it is non-null only while a fetch is pending, and a
     * value restored in onCreate makes the next onPrepareDialog start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it so its
     * callback does not open dialog 2 afterwards.
     */
    MetadataTask trackInfoTask;
    /**
     * Stream address whose info fetch last failed with a bad page or connection error; declared
     * volatile so a write from the stream info callback is seen by later reads on other threads.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resources describe a list that must be expanded by the playlist manager
     * instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList starts track 0 if the service is idle
     * or paused on another list.
     */
    private boolean playPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while true, onDestroy
     * and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, or when the refresh item is removed from the menu;
     * showRefreshItem and hideRefreshItem test it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshItem call made before the menu existed, so onCreateOptionsMenu can
     * replay it; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable lists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheOperations cacheOwner;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 means not yet looked up; onCreate fills it from ChannelNames, and the share paths use it
     * to name the channel.
     */
    int themeColor = -1;
    /**
     * A sound type 1 to 3 and the track index waiting on a permission step; -1 in both means
     * nothing is pending. Every path that ends the wait resets them together.
     */
    private int permissionType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced, so quick repeat mode changes replace the message
     * instead of stacking toasts.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * serviceBinding marks a bind that has been requested; together with serviceBound it stops
     * onStart from binding twice, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on; shareMenuEnabled controls the share item of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick; the label takes the old value's visibility, then the flag
     * inverts.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so it posts onto the thread that built the activity;
     * showTrackInfo and onPrepareDialog use it to change dialogs from callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation seen in onCreate; onPause compares the current rotation with it to tell a
     * rotation from the user leaving.
     */
    private int startRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once by
     * refreshList or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds this activity to the playback service and, on connect, matches the service's playlist
     * with the one shown here before any pending auto-play runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference; if get() yields null,
            // serviceBound is still set but the playlist reconciliation below is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty list keeps it: only when it is this
                // same list is the service's instance adopted, so the rows show the service's
                // current index and state. A different list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startMode = 1;
                        audioService.setPreservePosition(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no list or an empty list in the service, this activity's playlist is
                    // handed over.
                    audioService.setPlaylist(playlist);
                    audioService.startMode = 1;
                    audioService.setPreservePosition(false);
                }
                // A requested auto-play track wins over playPending, and both are cleared so
                // neither fires again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playPending = false;
                    return;
                }
                if (playPending) {
                    playTrack(0);
                    playPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; serviceBinding stays set until onStop, so onStart will
            // not rebind while a reconnect may still arrive.
            serviceBound = false;
        }
    };

    /**
     * Connects to the audio cache service, merging the shared cache file and then switching to
     * this list's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The merge runs before setCurrentCache, so entries from the shared file are loaded
            // before the per-list file becomes current.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio39635_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache owner is dropped together with the binding, so it is never used against a
            // dead cache service.
            cacheBound = false;
            cacheOwner = null;
        }
    };

    // Toggles the current time label on each tick so it blinks.
    private BlinkScheduler timeBlinker = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            // With no time view nothing happens, not even the flip, so the blink phase only
            // advances while the label exists.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position and reposts itself every second
     * while the service reports playing; once playback stops, the loop ends until started again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar still receives -1,
                    // which ProgressBar clamps to 0, and the label shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for a track. With a title, artist, album and year are added
     * in brackets, joined by commas and skipping empty ones. For example, title "Horn", artist
     * "Ann" and year "1999" with no album give "Horn (Ann, 1999)". A web link then gets its url
     * appended after a space. Without a title the url alone is used, or an empty string, and a
     * null item also gives an empty string; the result is passed through R.string.listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription;
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                trackDescription = audioItem.url;
                if (trackDescription == null || trackDescription.length() <= 0) {
                    trackDescription = "";
                } else {
                    trackDescription = audioItem.url;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                trackDescription = trackTitle;
                if (haveArtist || haveAlbum || haveYear) {
                    trackDescription += " (";
                    if (haveArtist) {
                        trackDescription += artist;
                        if (haveAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (haveYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackDescription += album;
                        if (haveYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (haveYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }
                if (audioItem.isWebLink()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.url;
                }
            }
        } else {
            trackDescription = "";
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Entry point for setting a sound once write-settings is granted. soundType 1 to 3 doubles as
     * the permission request code, so onRequestPermissionsResult can finish the job with the
     * stored track index. Without storage permission it either shows a rationale dialog first or
     * asks straight away. With permission it calls setRingtone at once and clears the pending
     * state.
     */
    private void requestSetSound(final int soundType, final int trackIndex) {
        this.permissionType = soundType;
        this.permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons; only OK requests the permission,
                        // and any other button clears the pending state so a later result is
                        // ignored.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39635.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrackIndex = -1;
                    }
                });
                // The pending fields stay set on both early returns, because the dialog or the
                // permission result will use them.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            return;
        }
        // Request codes 1..3 map to ringtone types 1, 2 and 4.
        switch (soundType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionType = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAgeMillisecs as
     * its age limit; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.action.LOAD", null,
                this, Audio39635_PlaylistManager.class);
        intent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.FILENAME", "Audio39635_playlist.json");
        intent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Finishes an info fetch. Task and item references are cleared at once, so cancel paths no
     * longer see a pending fetch. The dialog work is posted to handler so callbacks from
     * background tasks touch dialogs only on the handler's thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // TrackInfo.empty() is compared by reference, so the empty result takes the
                    // plain branch with the item title and no stream details.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String titleText = audioItem.title;
                        String newline = System.getProperty("line.separator");
                        // The summary goes below the title after a blank line; for example, title
                        // "Radio" and summary "Live" give "Radio", two line separators, then
                        // "Live".
                        if (trackInfo.getSummary().length() > 0) {
                            titleText += newline + newline + trackInfo.getSummary();
                        }
                        trackInfoTitle = titleText;
                        // A non-zero status picks the online text; listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        trackInfoShoutcast = getString(
                                (trackInfo.status != 0) ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, trackInfo.listeners, trackInfo.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // three sections for every info dialog shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist and stores its enum name under
     * "REPEAT_MODE", where getRepeatMode reads it first. A toast is shown only for non-empty text:
     * the repeat indicator passes text, the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Same preferences file and key that loadRepeatMode reads, so the choice survives restarts
        // and wins over the playlist's own mode.
        SharedPreferences settings = getSharedPreferences("com.cyritix.besthdcarsounds.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (modeText != null && modeText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(modeText);
                toast.show();
            }
        }
    }

    /**
     * Builds an OK/Cancel dialog that sends both buttons to one listener, which must tell them
     * apart by the button code; back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks a cache file name against the cache service's directory; false when there is no cache
     * service or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Explains the write-settings grant and, on OK, opens the system screen for this app with
     * request code 50; onActivityResult then continues the stored sound request.
     */
    private void requestWriteSettings(final int soundType, final int trackIndex) {
        this.permissionType = soundType;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface confirmDialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.cyritix.besthdcarsounds"));
                            Audio39635.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionType = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface confirmDialog) {
                    permissionType = -1;
                    permissionTrackIndex = -1;
                }
            }
        );
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over when the service is unbound or the new list is null; a service
        // that has no playlist yet simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list has the same content as the shown list, the index fix-up
                // is skipped. Otherwise a service playing some other list is left untouched.
                if (!servicePlaylist.isSameContent(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while its item is still the one playing.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by url. For example, when the service reports -1 but plays an item the
                    // new list holds at row 2, the new list's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's shuffle state is copied onto the new list whenever the service had
                // a list, so handing it over does not reset shuffling.
                newPlaylist.shuffleState = audioService.getShuffleState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startMode = 1;
        }
    }

    /**
     * True only for a non-null uri that differs from lastFailedUrl. Dialog 3 uses this to decide
     * whether to fetch stream info again.
     */
    private boolean isNewFailedUrl(String streamUrl) {
        boolean isNewUrl;
        if (streamUrl != null
                && !streamUrl.equals(lastFailedUrl)) {
            isNewUrl = true;
        } else {
            isNewUrl = false;
        }
        return isNewUrl;
    }

    /**
     * Stores the text for instance state and shows it on the track title view, which is looked up
     * again after playTrack or onStop drop the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the index as current and, when the adapter has an item there and the service is
     * connected, hands the list to the service and sends a play intent with the index. If the
     * service is not yet bound, the same intent also binds it. With no service only the index
     * changes. recyclerView must already exist, so this cannot run before onCreate.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startMode = 1;
                audioService.setPreservePosition(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.cyritix.besthdcarsounds.extra.TRACK_INDEX", index);
                startService(intent);
                // Drops the cached title view so the next setStatusText looks it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone for the ringtone type; each failure shows a long toast and stops. Only when all
     * pass does SetRingtoneService get the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony cannot get a ringtone, but notification and alarm
                    // sounds still go ahead.
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyritix.besthdcarsounds.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cyritix.besthdcarsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyritix.besthdcarsounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; the callers in this class pass only these three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Makes the playlist manager rebuild the list from the track resource arrays. A new descriptor
     * with the same id as the one onCreate builds, plus the current shuffle and repeat modes, goes
     * into the manager's static slot before the service starts. The list is saved after expanding,
     * and the result comes back as PLAYLIST_EXPANDED while the refresh item shows progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39635_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio39635/playlist_0";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio39635_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39635_track_files);
        intent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39635_track_titles);
        intent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39635_track_descriptions);
        intent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39635_track_types);
        intent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.FILENAME", "Audio39635_playlist.json");
        intent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Puts the current playlist in the list, creating the adapter the first time and swapping its
     * playlist later, then restores the scroll position. With a service connected, a pending
     * auto-play runs only if the service is idle or paused on another list, so it never interrupts
     * playback of anything. Without a service, the pending request waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio39635);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean currentPlaylistIsThis = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isIdle() || (audioService.isPaused() && !currentPlaylistIsThis)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when the service was busy, so the launching
                // intent's track is tried once only.
                autoPlayTrack = -1;
            } else if (playPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean currentPlaylistIsThis = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isIdle() || (audioService.isPaused() && !currentPlaylistIsThis)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, playPending is left as it is.
                return;
            }
            playPending = false;
        }
    }

    /**
     * The stored preference wins; the playlist's mode, then the service's mode, then OFF are only
     * used when loadRepeatMode yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The result is SEQUENTIAL in every case, so the playlists built here and the shuffle
     * indicator see sequential order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the repeat mode saved by setRepeatMode, defaulting to OFF when nothing was stored;
     * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences settings = getSharedPreferences("com.cyritix.besthdcarsounds.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String storedName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(storedName);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * Looks up the time label on first use and caches it; if the layout has no such view the text
     * is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Scrolls to the row saved by saveScroll in this activity's own preferences, or to row 0 when
     * nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScroll() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for example with an empty list,
            // is stored as 0 so restoreScroll gets a valid row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this list, whether or not it is playing; prev, next and the
     * service receiver use it to decide whether the service or the local list acts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 no special grant exists for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean gotIt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gotIt = Settings.System.canWrite(this);
        } else {
            gotIt = true;
        }
        return gotIt;
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as a
     * device without one.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view; if the menu is not built yet, progressWhenReady
     * makes onCreateOptionsMenu do it later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and clears any deferred request, so a menu built later does not
     * show progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Hands the current list to the manager through its static slot before starting the SAVE
     * action, so the service finds it when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.action.SAVE", null,
                this, Audio39635_PlaylistManager.class);
        intent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.FILENAME", "Audio39635_playlist.json");
        Audio39635_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            Analytics.logEvent("Soundboard", "Play", "Audio39635");
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected decodes. Nothing is added for an index outside the playlist, and the
     * ringtone entry also needs a device with a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem contextAudioItem = playlist.getItem(trackIndex);
        if (contextAudioItem != null) {
            menu.setHeaderTitle(contextAudioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, trackIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio39635_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, passing the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen opened by requestWriteSettings. If the
        // grant was given and a request is still pending, requestSetSound resumes and moves on to
        // the storage permission. Otherwise the pending state is cleared.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionType != -1 && permissionTrackIndex != -1) {
                        requestSetSound(permissionType, permissionTrackIndex);
                    }
                } else {
                    permissionType = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            // Play hands the list to the service and starts its current index, or 0 without a
            // list. The PLAYER_TYPE extra is 1, the same value onStart uses when binding.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startMode = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cyritix.besthdcarsounds.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.cyritix.besthdcarsounds.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    Analytics.logEvent("Soundboard", "Play", "Audio39635");
                    return;
                }
                return;
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list it moves to the previous track itself.
                // Otherwise only the local list's current index moves and the rows are redrawn,
                // with no playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (viewId == R.id.next) {
                // Next works like previous: the service advances when it holds this list,
                // otherwise the local index moves manually.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle is not applied here; only the mode and its message are looked up.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, and shows the new mode in a toast.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index and the group id the action, as set by
        // onCreateTrackContextMenu. Every handled group returns true even when a guard skipped the
        // work, and unknown groups go to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 first need the write-settings grant; requestWriteSettings reaches
                // requestSetSound later through onActivityResult, and requestSetSound then handles
                // storage permission.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        int resourceId = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String trackDescription = describeTrack(audioItem);
                                // An empty description falls back to "listening to" with the
                                // channel name for themeColor.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                            ChannelNames.getName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                resourceId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            resourceId = R.string.error_no_playlist;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    // Queues the item for dialog 3; onPrepareDialog starts the fetch when the
                    // progress dialog shows.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download the track and start playing it once it is cached.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams are fetched; other
                        // rows do nothing.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // PendingIntents count as equal when their intents match apart from
                            // extras and their request codes match, so fresh ids keep this play
                            // and load pair from reusing an older one with stale extras.
                            final int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.cyritix.besthdcarsounds.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.cyritix.besthdcarsounds.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.cyritix.besthdcarsounds.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.cyritix.besthdcarsounds.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.cyritix.besthdcarsounds.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio39635_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.cyritix.besthdcarsounds.extra.TITLE", title);
                            }
                            // The play intent carries a PendingIntent that reloads the saved
                            // playlist file, along with the playlist id and the manager's action
                            // prefix.
                            Intent loadIntent = Audio39635_PlaylistManager.createLoadIntent(this,
                                    "Audio39635_playlist.json");
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.nextId(), loadIntent, 0);
                            playIntent.putExtra("com.cyritix.besthdcarsounds.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // The bound cache service receives the play PendingIntent to fire
                                // after the download. Without a binding, the DOWNLOAD action
                                // carries the same intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.url, false, true,
                                            playPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.cyritix.besthdcarsounds.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cyritix.besthdcarsounds.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.cyritix.besthdcarsounds.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.cyritix.besthdcarsounds.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                Analytics.logEvent("Soundboard", "Play", "Audio39635");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Same guard as the download-and-play group, but the download does not
                        // start playback afterwards.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.cyritix.besthdcarsounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.cyritix.besthdcarsounds.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.cyritix.besthdcarsounds.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // here.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    Analytics.logEvent("Soundboard", "Play", "Audio39635");
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service holds; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startMode = 1;
                        audioService.setPreservePosition(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startMode = 1;
                        audioService.setPreservePosition(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Group 18 sets a row's stored progress to 0. If that row is playing, playback
                // is reset first. The list is redrawn only when a progress was actually reset.
                case 18:
                    // Nothing happens without both a service and a playlist; without a cache
                    // service, a row that is not playing is left as it is.
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startMode = 1;
                            audioService.setPreservePosition(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                            }
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deleting goes to the bound cache service directly or through a DELETE intent
                    // carrying the item url.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.cyritix.besthdcarsounds.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.cyritix.besthdcarsounds.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up after super.onCreate, and the layout manager is set before any
        // adapter is attached by refreshList.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio39635_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ChannelNames.getThemeColor(this);
        }
        boolean trackInfoPending = false;
        // Restores the dialog, status and menu state written by onSaveInstanceState; a restored
        // pending item marks an info fetch that must run again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playPending = false;

        // When the playlist manager is idle, an expandable list is loaded from its saved file and
        // the reply arrives later through the receiver registered in onStart. A fixed list is
        // built at once from the resource arrays and shown.
        if (!Audio39635_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39635_track_types, R.array.Audio39635_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs;
                // The saved file may be up to a day old unless a track info dialog is showing or
                // pending, in which case the limit is 0.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.id = "Audio39635/playlist_0";
                expander = expander.addTracks(this,
                        R.array.Audio39635_track_files, R.array.Audio39635_track_titles,
                        R.array.Audio39635_track_descriptions,
                        R.array.Audio39635_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is still busy, a fresh start works out the expandable flag itself,
            // a recreated one keeps its restored flags, and an expansion in progress shows the
            // refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39635_track_types, R.array.Audio39635_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio39635_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded here, so after a rotation the recreated activity compares
        // against its new orientation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs once per id: 2 is the track info dialog and 3 the progress dialog
     * for a fetch. onPrepareDialog fills both each time they show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int button) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dlg) {
                            // Cancelling stops the fetch and removes dialog 3 so the next
                            // showDialog(3) builds it again. With no task running, the cancel
                            // leaves those fields alone.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // Share is pinned to the toolbar when enabled and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a deferred
        // showRefreshItem request is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Playback stops when the activity is really finishing; during a configuration change
        // retainingInstance is set and it keeps playing.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
        }
        // A running info fetch is cancelled so its callback cannot show a dialog for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int selectedId = item.getItemId();
        switch (selectedId) {
            case R.id.share:
                // The share text prefers the service's now-playing text, unless it equals the "no
                // track" string, with a web link's url appended. Without an active track it
                // describes the list's current item, and an empty result falls back to the channel
                // name.
                String description = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            description = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isWebLink()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentAudioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            ChannelNames.getName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it when the expanded list arrives.
                saveScroll();
                expandPlaylist();
                Analytics.logEvent("Soundboard", "Refresh", "Audio39635");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Shuffle items are not handled here and go to the base class.
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            // The repeat items need a playlist; without one they go to the base class. null text
            // means no toast, since the menu's check mark shows the choice.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop playback when leaving, but not when the pause comes from a rotation.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                // A rotation differing from the one at onCreate is taken as an orientation change.
                // For example, starting at 0 and pausing at 1 keeps playing, while pausing at 0
                // stops playback.
                int rotation = display.getRotation();
                if (startRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveScroll();
        // onRetainCustomNonConfigurationInstance runs after onPause and before onDestroy, so
        // clearing the flag here limits it to the destroy of the current configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            // Sections with a non-empty value show their heading, divider and text; empty or null
            // ones hide all three. A missing title shows the "no title" string instead.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle != null
                                && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View trackInfoArtistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView trackInfoArtistTextView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistTextView != null) {
                            trackInfoArtistTextView
                                    .setText(trackInfoArtist);
                            trackInfoArtistTextView
                                    .setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading
                                    .setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistTextView != null) {
                            trackInfoArtistTextView
                                    .setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView trackInfoAlbumTextView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumTextView != null) {
                            trackInfoAlbumTextView
                                    .setText(trackInfoAlbum);
                            trackInfoAlbumTextView
                                    .setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumTextView != null) {
                            trackInfoAlbumTextView
                                    .setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    TextView trackInfoYearTextView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setText(trackInfoYear);
                            trackInfoYearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastTextView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                            trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView trackInfoDescriptionTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(
                                    View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionTextView != null) {
                            trackInfoDescriptionTextView
                                    .setText(trackInfoDescription);
                            trackInfoDescriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(
                                            R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out and
                                // the text has its height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionTextView != null) {
                            trackInfoDescriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            break;


            case 3:
                // This runs each time dialog 3 is shown, including when it is restored after
                // recreation, so a restored pendingTrackItem starts its fetch again.
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    if (audioItem.trackType.isLiveStream()) {
                        // A stream whose uri equals lastFailedUrl is not fetched again, and the
                        // dialog shows empty info.
                        if (isNewFailedUrl(audioItem.url)) {
                            pendingTrackItem = audioItem;
                            final StreamInfoTask.TrackCallback streamInfoCallback =
                                    new StreamInfoTask.TrackCallback() {
                                        @Override
                                        public void onTrackInfo(TrackInfo trackInfo) {
                                            showTrackInfo(audioItem, trackInfo);
                                        }

                                        @Override
                                        public void onSourceFailed(String url, int reason) {
                                            // Only these two reason codes record the address.
                                            if (reason == StreamInfoTask.ERROR_BAD_PAGE || reason == StreamInfoTask.ERROR_CONNECTION) {
                                                lastFailedUrl = url;
                                            }
                                        }
                                    };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.url);
                        } else {
                            // A known failed stream skips the network and opens dialog 2 with the
                            // plain item details.
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        final ResultCallback trackInfoCallback = new ResultCallback() {
                            @Override
                            public void onInfoReady(ResultInfo resultInfo) {
                                // The dialog shows the item's own title and description only.
                                showTrackInfo(audioItem, TrackInfo.empty());
                            }
                        };
                        // Assets are read from the playlist folder. For example, folder "sounds"
                        // and url "horn.mp3" open "sounds/horn.mp3", and an empty or null folder
                        // opens "horn.mp3". This branch reads playlist.folder, so a playlist must
                        // exist.
                        if (audioItem.isAsset()) {
                            TrackInfoTask assetTrackInfoTask = new TrackInfoTask(trackInfoCallback);
                            this.trackInfoTask = assetTrackInfoTask;
                            try {
                                String baseName = audioItem.url;
                                String subdirectory = playlist.folder;
                                String filename = baseName;
                                if (subdirectory != null && !"".equals(subdirectory)) {
                                    filename = subdirectory + "/" + baseName;
                                }
                                assetTrackInfoTask.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch is abandoned and the
                                // dialog falls back to the plain item details.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are not assets are read from their url.
                            TrackInfoLoader urlTrackInfoTask = new TrackInfoLoader(trackInfoCallback);
                            this.trackInfoTask = urlTrackInfoTask;
                            urlTrackInfoTask.execute(audioItem.url);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed through a posted
                    // runnable, so this runs after the current show call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatSubmenu = repeatModeMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                MenuItem menuItem;
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                // Checks the submenu entry for the current repeat mode; any unlisted mode marks
                // OFF.
                switch (mode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = repeatSubmenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ones requestSetSound passes. When granted, the sound is set for the
        // stored track; when denied, nothing is set.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes the
        // base class handled.
        permissionType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. An expanded list is expanded again, a
        // saved one is reloaded with a one-day age limit, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39635_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this when the activity is being destroyed for a configuration
        // change, so marking it here keeps onDestroy from stopping playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those onCreate reads. The scroll offset is read from the live view only
        // while dialog 2 is showing; otherwise the key is absent and onCreate uses 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start, so a changed preference applies after
        // returning to the activity.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binds to SoundboardService with a START action; serviceBinding blocks a second bind
        // until onStop unbinds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.cyritix.besthdcarsounds.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.cyritix.besthdcarsounds.extra.PLAYER_TYPE", 1);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now playing text, position, track change and error,
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.cyritix.besthdcarsounds.broadcast.STATE_CHANGED");
            filter.addAction("com.cyritix.besthdcarsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyritix.besthdcarsounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyritix.besthdcarsounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyritix.besthdcarsounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyritix.besthdcarsounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyritix.besthdcarsounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Load, not-loaded, save, expand and error replies from the playlist manager, handled by
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless a save or an expansion is already running.
        if (playlistExpandable && !Audio39635_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // A bind still pending is undone too; the binding flags are cleared with the unbind, so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Receivers are unregistered and cleared so the next onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again, and any refresh progress is
        // hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchId) {
        // -1 from the base class means no colour, and the last good colour is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves on purpose, such as pressing Home; playback stops unless a
        // configuration change is retaining the instance.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyritix.besthdcarsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyritix.besthdcarsounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager replies: load and expand results replace the shown list and are
     * synced to the service. A missing saved file starts an expansion, and an expansion error
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUsesThisPlaylist = false;
            if ("com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before playlist is replaced, so it asks whether the service had no list
                // or held the old one; only then is the new list forced onto it.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceUsesThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded list through its static slot; the current repeat
                // and shuffle modes are applied to it before it is shown or synced.
                Playlist loadedPlaylist = Audio39635_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved back through the manager.
                    savePlaylist();
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startMode = 1;
                    }
                }
                return;
            }
            if ("com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceUsesThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio39635_PlaylistManager.getCurrentPlaylist();
                // Handled like a load but without saving, since expandPlaylist already asks the
                // manager to save after expanding, and the refresh progress is hidden.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startMode = 1;
                    }
                }
                hideRefreshItem();
                return;
            }
            if (!"com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException if the status extra names no
                // PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects playback broadcasts in the list, seek bar and title, but only while the service
     * holds this list; TRACK_CHANGED passes the checks without any action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is false when the service is gone, so the later audioService
            // call cannot see null.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cyritix.besthdcarsounds.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.cyritix.besthdcarsounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.cyritix.besthdcarsounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.cyritix.besthdcarsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                setStatusText(audioService.getNowPlayingText());
                return;
            }
            if (!"com.cyritix.besthdcarsounds.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyritix.besthdcarsounds.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio39635 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is reconciled without a playlist and a cache service, and the result is then
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = ConnectivityChecker.isStorageAvailable();
                boolean autoDownloadAllowed = ConnectivityChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    // With a service, a row's status can also depend on whether it is the track
                    // being played, and that counts only when the service holds this list.
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A row marked downloaded whose file is missing, or whose storage
                                // is unavailable, loses its persisted flag.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setItemPersisted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemPersisted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // When auto-download is allowed, queued rows that can be
                                // downloaded start downloading. Rows left PLAYING or STREAMING
                                // that are not the current track are set to STOPPED.
                                if (autoDownloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!isThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING while playing, or
                            // PAUSED while paused; in any other service state its status is left
                            // alone.
                            if (isThisPlaylist && isCurrent) {
                                CacheItem.CacheItemStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the stored download state is reconciled; rows that
                    // already agree with the disk are skipped and do not count as changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPersisted(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemPersisted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when a row changed and the task was not cancelled, and only
            // if the list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
