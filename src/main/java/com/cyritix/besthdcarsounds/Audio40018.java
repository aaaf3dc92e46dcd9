/*
 * Shows a fixed soundboard playlist in a RecyclerView and drives playback by binding an audio
 * service and sending it play, pause, stop, next and previous intents. Expandable playlists go
 * through a playlist manager service that loads, expands and saves a JSON file and answers by
 * local broadcast; the receiver then swaps the shared playlist field, hands it to the service and
 * rebuilds the adapter. Context-menu actions set system sounds after permission round trips, share
 * text, manage cache downloads and fetch track info into dialogs. Binding and receivers live
 * between onStart and onStop.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

/**
 * Activity for one soundboard screen; it serves as click, row-click and row-context-menu listener
 * for its own adapter, which setupRecyclerAdapter builds with this activity passed three times.
 */
public class Audio40018 extends AndromoActivity implements View.OnClickListener,
                                                           AudioListAdapter.ItemClickListener,
                                                           AudioListAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * Obtained in onCreate; onStart registers the three receivers through it and onStop
     * unregisters them, so all broadcasts handled here stay in-process.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; saved and restored with the
     * instance state so a recreated menu matches.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * The refresh item is null until the menu exists; startProgressWhenReady remembers a spinner
     * request made before then so onCreateOptionsMenu can start it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    /**
     * The activity's playlist; replaced by the service's own instance when both match on connect
     * and by playlists delivered from the manager. It may stay null until an expandable playlist
     * finishes loading.
     */
    private Playlist playlist = null;

    /**
     * Both are set in their connection callbacks and null until bound; audioService is also nulled
     * in onDestroy so late callbacks skip the service.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlayerType playbackMode = PlayerType.STREAM;

    private TextView currentTimeView = null;
    private SeekBar seekBar = null;

    private int playbackFlags = -536870913;
    private int cacheFlags = -536870913;

    private String statusText;

    /**
     * True while dialog 2 is meant to be open; saved and restored so onPrepareDialog refills the
     * recreated dialog, and cleared when the user dismisses it.
     */
    boolean showingTrackInfo;

    private TextView trackTitleView;

    int themeColor = -1;

    /**
     * Track-info strings shown by dialog 2; kept as fields so they go into the saved bundle and
     * are read back by onPrepareDialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState while the dialog is open
     * and reapplied by a posted scrollTo.
     */
    int trackInfoScrollY;

    private View trackInfoView;
    /**
     * Item whose info fetch is running or about to start; saved as a Parcelable so a recreated
     * progress dialog still knows which item to fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewFailedUrl before a live stream is queried; saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastFailedUrl;

    /**
     * Display rotation captured at the end of onCreate; onPause compares against it. It is -1
     * until then.
     */
    private int initialRotation = -1;
    private boolean autoPlayFirst;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none; whichever of onServiceConnected or
     * setupRecyclerAdapter can act first plays it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Sound-setting request in flight: the request type (1 ringtone, 2 notification, 3 alarm) and
     * track index, both -1 when none; they carry the choice across permission dialogs and the
     * settings screen.
     */
    private int pendingTrackIndex = -1;
    private int pendingPermissionRequest = -1;
    private int toolbarColor;

    /**
     * Audio service connection; on connect it reconciles the playlist with the one the service
     * holds and then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the reference unwrapped with get(); the null
            // check below skips the playlist step if that yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // An empty or missing service playlist is replaced by this one; a non-empty one is
            // adopted only when isSamePlaylist matches, and the adapter then shows the service's
            // instance. A service playing a different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startMode = 1;
                    audioService.setPreservePosition(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startMode = 1;
                        audioService.setPreservePosition(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // An explicit track from the AutoPlayTrack extra wins over autoPlayFirst; both
                // flags are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection; on connect the shared cache file is merged in and this screen's
     * own cache file is made current.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Both cache file names are fixed strings; the merge runs before the current cache is
            // switched.
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrentCache("Audio40018_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheOwner is dropped with the connection.
            cacheOwner = null;
        }
    };

    /**
     * Builds share text for an item: the title followed by any non-empty artist, album and year in
     * parentheses, then the URL for web links. Without a title the URL alone is used, and a null
     * item gives an empty description; the result always goes through the listening_to format
     * string.
     */
    private String describeTrack(AudioItem item) {
        String trackDesc = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean haveArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean haveAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean haveYear = (trackYear != null) && (trackYear.length() > 0);

                // Example: title "Idle", empty artist, album "Revs", year "2001" gives "Idle
                // (Revs, 2001)"; only artist "X" gives "Idle (X)"; none of the three adds no
                // parentheses at all.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += trackArtist;
                        if (haveAlbum) {
                            title += ", ";
                            title += trackAlbum;
                            if (haveYear) {
                                title += ", ";
                                title += trackYear;
                            }
                        } else if (haveYear) {
                            title += ", ";
                            title += trackYear;
                        }
                    } else if (haveAlbum) {
                        title += trackAlbum;
                        if (haveYear) {
                            title += ", ";
                            title += trackYear;
                        }
                    } else if (haveYear) {
                        title += trackYear;
                    }

                    title += ")";
                }

                // Web links get their URL appended after a space, for example "Idle (X) u1".
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                trackDesc = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackDesc = item.url;
                }
            }
        }

        return getString(R.string.listening_to, trackDesc);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later state save
                                // does not record the dialog as open and onPrepareDialog(2) stops
                                // refilling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog pdLoading = new ProgressDialog(this);
                dialog = pdLoading;
                String message = getString(R.string.getting_track_info);
                pdLoading.setMessage(message);
                pdLoading.setIndeterminate(true);
                pdLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the running fetch, forgets the
                        // pending item and removes dialog 3 so a fresh one is built next time;
                        // nothing happens if no fetch is recorded.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Skipped unless the dialog is meant to be open and its view exists. Each section
                // below shows heading, divider and text only for a non-empty value and hides all
                // three otherwise; the title falls back to a placeholder string.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out; an
                        // immediate scrollTo would be clamped against the old content height.
                        // trackInfoScrollY comes from the saved bundle, so recreation keeps the
                        // reader's place.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Three fetch paths: live streams query stream info unless isNewFailedUrl rejects
                // the URL, assets are read through an AssetFileDescriptor, and anything else is
                // loaded by URL. Each path records its task in trackInfoTask so cancel and
                // onDestroy can stop it.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewFailedUrl(item.url)) {
                            pendingTrackInfoItem = item;
                            StreamInfoCallback infoCallback = new StreamInfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(infoCallback);
                            trackInfoTask = task;

                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                        break;
                    }

                    pendingTrackInfoItem = item;
                    TrackInfoReadyCallback callback = new TrackInfoReadyCallback(this, item);

                    if (item.isAsset()) {
                        TrackInfoTask task = new TrackInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            AssetManager am = getAssets();

                            String url = item.url;
                            String playlistFolder = playlist.folder;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                // Assets sit under the playlist folder when one is set; folder
                                // "sounds" and url "horn.mp3" open "sounds/horn.mp3", while a null
                                // or empty folder opens "horn.mp3".
                                url = playlistFolder + "/" + url;
                            }
                            AssetFileDescriptor descriptor = am.openFd(url);

                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFailedRunnable(this, item));
                            }
                        }
                    } else {
                        TrackInfoLoader loader = new TrackInfoLoader(callback);
                        trackInfoTask = loader;

                        loader.execute(item.url);
                    }
                } else if (handler != null) {
                    handler.post(new TrackInfoMissingRunnable(this));
                }
                break;
        }
    }

    /**
     * A null URL counts as not new, so a live stream without one shows empty info instead of
     * fetching; lastFailedUrl "u1" with url "u2" returns true, with "u1" it returns false.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /** Clears the track-info fields and the saved scroll position before new values are written. */
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /** Turns the null values just written (an item or tag without one) into "". */
    void prepareTrackInfo() {
        trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
        trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
    }

    /**
     * Refills the track-info view, if dialog 2 has made one, from the fields with the rules of
     * onPrepareDialog(2): the title or its placeholder, and each section (heading, divider and
     * text) shown only for a non-empty value.
     */
    void updateTrackInfoView() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        int[][] sections = {
                {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        String[] values = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        for (int i = 0; i < sections.length; i++) {
            boolean shown = values[i] != null && values[i].length() > 0;
            for (int viewId : sections[i]) {
                View view = trackInfoView.findViewById(viewId);
                if (view != null) {
                    view.setVisibility(shown ? View.VISIBLE : View.GONE);
                }
            }
            TextView text = (TextView) trackInfoView.findViewById(sections[i][2]);
            if (shown && text != null) {
                text.setText(values[i]);
            }
        }
    }

    /**
     * Last step of a stream-info request: clears the task bookkeeping at once, then on the
     * handler's thread closes the progress dialog, fills the fields and opens dialog 2. The
     * handler was created with the activity, so the field writes and dialog calls run on that
     * thread even when a background callback calls this.
     */
    void showTrackInfo(AudioItem item, TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            final AudioItem taskItem = item;
            final TrackInfo taskInfo = info;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The check compares against TrackInfo.empty() with !=, so it relies on
                    // empty() returning the same object each time; any other info object is
                    // formatted even if its counts are zero.
                    if (taskInfo != null && taskInfo != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String descText = taskInfo.getSummary();
                        if (descText.length() > 0) {
                            // Title becomes the item title, a blank line and the summary: title
                            // "Live" and summary "Rock" give "Live\n\nRock" where the line
                            // separator is "\n". An empty summary leaves just the title.
                            descText = taskItem.title + lineSeparator + lineSeparator + taskInfo.getSummary();
                        } else {
                            descText = taskItem.title;
                        }
                        trackInfoTitle = descText;

                        descText = "";
                        // Status 0 reads offline and any other value online; the listener, peak,
                        // maximum and bitrate lines follow, each from a format string and
                        // separated by the platform line separator.
                        String onlineStatus = getString(taskInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        descText += onlineStatus;
                        descText += lineSeparator;

                        descText += getString(R.string.metadata_current_listeners, taskInfo.listeners, taskInfo.uniqueListeners);
                        descText += lineSeparator;

                        descText += getString(R.string.metadata_peak_listeners, taskInfo.peakListeners);
                        descText += lineSeparator;

                        descText += getString(R.string.metadata_max_listeners, taskInfo.maxListeners);
                        descText += lineSeparator;

                        descText += getString(R.string.metadata_bitrate, taskInfo.bitrate);

                        trackInfoShoutcast = descText;
                    } else {
                        trackInfoTitle = taskItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Stream info never fills artist, album or year; the description is the
                    // playlist's own text for the item and the dialog scroll starts at the top.
                    trackInfoDescription = taskItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                } // run
            }); // handler.post
        } // if (handler != null)
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when hasPhoneService reports a phone; the other entries
            // depend just on their flags.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            Intent intent = null;

            switch (item.getGroupId()) {
                // Sound actions pass two gates: the system write-settings grant, with a
                // settings-screen round trip ending in onActivityResult, then the storage
                // permission in setSoundWithPermission. The type and track ride in
                // pendingPermissionRequest and pendingTrackIndex across both.
                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(PERMISSION_REQUESTING_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUESTING_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case MENU_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(PERMISSION_REQUESTING_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUESTING_SOUND, trackIndex);
                        }
                    }
                    break;

                case MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(PERMISSION_REQUESTING_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUESTING_ALARM, trackIndex);
                        }
                    }
                    break;

                case MENU_SHARE:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);

                            if (shareItem != null) {
                                String infoStr = describeTrack(shareItem);
                                // An empty description falls back to listening_to around the
                                // channel name for themeColor.
                                if (infoStr.length() == 0) {
                                    String name = ChannelNames.getName(this, themeColor);
                                    infoStr = getString(R.string.listening_to, name);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, infoStr);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Queues a full download that starts playback when done: the autoplay intent names
                // the track, player type 1, playlist id, manager prefix and title, and carries a
                // second PendingIntent for the manager's load call. Live streams and
                // non-downloadable items are ignored.
                case MENU_COMPLETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.trackType.isLiveStream()) {
                                // Fresh ids from IdGenerator serve as request codes; with flags 0,
                                // getService returns an existing PendingIntent whose code and
                                // intent match and keeps its old extras, so distinct codes keep
                                // each download's extras apart.
                                int autoPlayId = IdGenerator.nextId();

                                Playlist playlist = this.playlist;
                                String autoPlayTitle = audioItem.title;

                                Intent autoPlayIntent = new Intent("com.cyritix.besthdcarsounds.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.cyritix.besthdcarsounds.extra.TRACK_INDEX", trackIndex);
                                autoPlayIntent.putExtra("com.cyritix.besthdcarsounds.extra.PLAYER_TYPE", 1);

                                if (playlist != null) {
                                    autoPlayIntent.putExtra("com.cyritix.besthdcarsounds.extra.PLAYLIST_ID", playlist.id);
                                }

                                String managerPrefix = Audio40018_PlaylistManager.getActionPrefix();
                                autoPlayIntent.putExtra("com.cyritix.besthdcarsounds.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);

                                if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                    autoPlayIntent.putExtra("com.cyritix.besthdcarsounds.extra.TITLE", autoPlayTitle);
                                }

                                // The load PendingIntent for Audio40018_playlist.json gets its own
                                // fresh request code for the same reason and travels inside the
                                // autoplay intent.
                                Intent loadPlaylistIntent = Audio40018_PlaylistManager.createLoadIntent(this, "Audio40018_playlist.json");
                                int requestCode = IdGenerator.nextId();
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode,
                                                                                           loadPlaylistIntent, 0);

                                autoPlayIntent.putExtra("com.cyritix.besthdcarsounds.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayId,
                                                                                        autoPlayIntent, 0);
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent carrying the URL, the autoplay flag
                                // and the PendingIntent starts the cache service.
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.downloadItem(audioItem.url, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("com.cyritix.besthdcarsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.cyritix.besthdcarsounds.extra.FROM_URI", audioItem.url);
                                        intent.putExtra("com.cyritix.besthdcarsounds.extra.AUTOPLAY", true);
                                        intent.putExtra("com.cyritix.besthdcarsounds.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    Analytics.logEvent("Soundboard", "Play", "Audio40018");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Download without playback: the same bound and unbound split, with AUTOPLAY false
                // and the same skip for live streams and non-downloadable items.
                case MENU_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.trackType.isLiveStream()) {
                                if (cacheService == null) {
                                    intent = new Intent("com.cyritix.besthdcarsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cyritix.besthdcarsounds.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.cyritix.besthdcarsounds.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.download(audioItem.url);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the choice does nothing.
                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Deleting works bound or unbound, the unbound case through a DELETE intent to the
                // cache service.
                case MENU_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.cyritix.besthdcarsounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyritix.besthdcarsounds.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(audioItem.url);
                            }
                        }
                    }
                    break;

                // Resume and start both go through playTrack, which moves the playlist index and
                // sends a play intent with the track index.
                case MENU_RESUME_DOWNLOAD:
                case MENU_START_DOWNLOAD:
                    playTrack(trackIndex);
                    Analytics.logEvent("Soundboard", "Play", "Audio40018");
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current index; choosing them on another row does nothing.
                case MENU_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        boolean canPause = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex);
                        if (canPause) {
                            audioService.startMode = 1;
                            audioService.setPreservePosition(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean canStop = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex);
                        if (canStop) {
                            audioService.startMode = 1;
                            audioService.setPreservePosition(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track, service playback is reset first and cache progress zeroed
                // when the cache is bound; for any other track only cache progress is zeroed,
                // which needs the bound cache. The list is redrawn only after a reset.
                case MENU_RESET_DOWNLOAD:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        boolean progressReset = false;
                        boolean wasCurrentTrack = playlist.isSamePlaylist(servicePlaylist)
                                                           && playlist.isCurrentIndex(trackIndex);
                        if (wasCurrentTrack) {
                            audioService.startMode = 1;
                            audioService.setPreservePosition(false);
                            audioService.resetPlayback();

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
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

                // Info goes through dialog 3: the item is parked in pendingTrackInfoItem and
                // onPrepareDialog(3) starts the fetch.
                case MENU_GET_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            } // switch

            return true;
        } // if (trackIndex != -1)

        return super.onContextItemSelected(item);
    }

    /**
     * Second gate for sound setting: records type and track, then asks for WRITE_EXTERNAL_STORAGE
     * if missing, with a confirm dialog first when the system suggests a rationale. The type
     * doubles as the request code so onRequestPermissionsResult maps the answer back; with the
     * permission held the sound is set at once and the pending pair cleared.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String message;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is tapped, so it
                                // is whatever was stored at the time of the tap.
                                ActivityCompat.requestPermissions(Audio40018.this,
                                                                  new String[] {
                                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                  },
                                                                  pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button clears the pending pair so a later
                                // result cannot act on a stale track.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else { // !shouldShowRequestPermissionRationale
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  type);
            }
        } else { // permission is already granted, pending request is resolved
            switch (type) {
            case PERMISSION_REQUESTING_RINGTONE:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUESTING_SOUND:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUESTING_ALARM:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUESTING_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case PERMISSION_REQUESTING_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case PERMISSION_REQUESTING_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the system "modify system settings" screen
        if (requestCode == 50) {
            // Request code 50 is the one requestWriteSettingsPermission starts the settings screen
            // with. If the grant is now present the flow continues into the storage check with the
            // saved type and track; otherwise the pending pair is dropped.
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Final step: checks that external storage is mounted, the playlist exists, the index is valid
     * and the item is not a live stream, then hands the item, playlist folder and RingtoneManager
     * type to SetRingtoneService. Each failure shows a toast naming the problem.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        if (hasExternalStorage()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyritix.besthdcarsounds.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyritix.besthdcarsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyritix.besthdcarsounds.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; only ringtone, notification and alarm are
     * accepted and anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId = 0;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0) return;

        playTrack(trackIndex);

        Analytics.logEvent("Soundboard", "Play", "Audio40018");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio40018_activity_title);
    }

    /**
     * Stores the text in statusText so onSaveInstanceState carries it across recreation, and looks
     * up the title view lazily because onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Marks the track current in the activity's playlist, then, only if the adapter has an item
     * there and the service is bound, makes the service use this playlist and sends a play intent
     * with the index. Without a bound service nothing is sent, but the index still moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startMode = 1;
            audioService.setPreservePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyritix.besthdcarsounds.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // If the connection is not established a bind with the play intent is requested too;
            // bindRequested lets onStop unbind even before onServiceConnected runs.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        } // if item
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // context menu group ids
    private static final int MENU_RINGTONE = 1;
    /**
     * Group ids read by onContextItemSelected; they share values 1 to 3 with the permission
     * request codes, but the two sets are used in different callbacks.
     */
    private static final int MENU_SOUND = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_GET_INFO = 6;
    private static final int MENU_COMPLETE_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_RESUME_DOWNLOAD = 14;
    private static final int MENU_START_DOWNLOAD = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_RESET_DOWNLOAD = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Per-feature switches checked when building and handling the context and options menus.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheOperations cacheOwner;

    /**
     * One toast is reused so rapid repeat-mode changes replace the message instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    private boolean timeVisible = false;
    /**
     * Pulls the position from the service, moves the seek bar and time label, and reposts itself
     * every 1000 ms while audio plays; a position of -1 shows "0:00". Once playback stops it is
     * not rescheduled.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPos));
                        }
                    } else {
                        seekBar.setProgress(seekPos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } // if seekBar
            } // if audioService
        }
    };

    /**
     * Each run toggles the current-time label between visible and invisible, giving a blink; it
     * does nothing until the label has been found.
     */
    private BlinkScheduler blinkRunner = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists in the
     * cache directory.
     */
    private boolean isCacheFilePresent(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCacheDirectory(), filename).exists();
    }

    /**
     * Reconciles cache records with files and playback state off the main thread: records marked
     * downloaded whose file vanished lose the flag, DOWNLOADED records gain the flag or fall back
     * to NONE, queued items start downloading when allowed, and stale PLAYING or STREAMING marks
     * become STOPPED. The list is redrawn if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground dereferences it right away.
         */
        Audio40018 owner;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                AudioCacheService cacheService = owner.cacheService;

                // Both checks are taken once per run; unavailable storage makes every cached file
                // count as missing.
                boolean storageAvailable = ConnectivityChecker.isStorageAvailable();
                boolean autoDownloadAllowed = ConnectivityChecker.isDownloadAllowed();

                if (owner.audioService != null) {
                    Playlist servicePlaylist = owner.audioService.getPlaylist();

                    boolean samePlaylist = owner.playlist.isSamePlaylist(servicePlaylist);

                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item so isSameAs matches no row.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem()
                                                         : AudioItem.empty();

                    final int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageAvailable && owner.isCacheFilePresent(cacheItem.filename);
                                    if (!fileExists) {
                                        cacheService.setItemPersisted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && owner.isCacheFilePresent(cacheItem.filename);
                                    if (fileExists) {
                                        cacheService.setItemPersisted(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued items download only when auto download is allowed and
                                // they are downloadable non-streams. Example: the service plays
                                // row 2 of this playlist; row 5 still marked PLAYING becomes
                                // STOPPED, and row 2 is set below.
                                if (autoDownloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        cacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING
                                            || status == CacheItem.CacheItemStatus.STREAMING)
                                           && (!samePlaylist || !isCurrent)) {
                                    cacheService.setItemStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            } // if already exists in cache

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED when paused. This runs whether or not containsItem
                            // was true for the URL.
                            if (samePlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    cacheService.setItemStatus(url,
                                                           owner.audioService.isStreaming()
                                                               ? CacheItem.CacheItemStatus.STREAMING
                                                               : CacheItem.CacheItemStatus.PLAYING);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        } // if item is non-null
                    } // for each item in the playlist
                } else { // audio service not connected
                    // Without the audio service only the file checks run; play statuses stay as
                    // they are.
                    final int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageAvailable && owner.isCacheFilePresent(cacheItem.filename);
                                    if (!fileExists) {
                                        cacheService.setItemPersisted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && owner.isCacheFilePresent(cacheItem.filename);
                                    if (fileExists) {
                                        cacheService.setItemPersisted(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        } // if item is non-null
                    } // for each item in the playlist
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this one, whether or
     * not audio is playing; receivers and next/previous use it to choose between acting through
     * the service or on the local playlist.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                playing = true;
            }
        }

        return playing;
    }

    /**
     * Created with the activity, so runnables posted from background callbacks run on the
     * activity's thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause, so onDestroy and
     * onUserLeaveHint keep audio playing across a configuration change.
     */
    private boolean configChanging;

    /**
     * Applies the mode to the service and the playlist, persists its name under REPEAT_MODE in the
     * preferences file loadRepeatMode reads, and shows msg in the reused toast when non-empty.
     * commit() writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences("com.cyritix.besthdcarsounds.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 leaves the previous toolbar color in place.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * OK and Cancel both call the same listener, which tells them apart by its which argument;
     * back or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The stored preference wins; loadRepeatMode returns null only when preferences are
     * unavailable, and then the playlist, the service and finally OFF are tried in that order.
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
     * Reads the saved mode by name, defaulting to OFF; valueOf throws IllegalArgumentException if
     * the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getSharedPreferences("com.cyritix.besthdcarsounds.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String repeatModeId = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeId);
        }

        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Scrolls to the row saved by saveScrollPosition in this activity's own preferences, or row 0
     * when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        int listIndex = 0;

        if (layoutManager != null) {
            // NO_POSITION, as with an empty or not yet laid out list, is stored as 0 so a restore
            // scrolls to the top; nothing is saved before the layout manager exists.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Write-settings is a special grant only from API 23 (M) on; on earlier versions this returns
     * true.
     */
    private boolean canWriteSystemSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * First gate for sound setting: stores the pending pair and asks the user to open the system
     * write-settings screen for this package; onActivityResult picks up request code 50 on return.
     */
    private void requestWriteSettingsPermission(int pendingRequest, int trackIndex) {
        pendingPermissionRequest = pendingRequest;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the page for this app directly instead of the general
                    // list.
                    intent.setData(Uri.parse("package:com.cyritix.besthdcarsounds"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
     * neither branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyritix.besthdcarsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.cyritix.besthdcarsounds.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the audio service's local broadcasts. Every action is ignored unless the service
     * holds this activity's playlist, so playback of another playlist does not touch this list or
     * seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.cyritix.besthdcarsounds.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyritix.besthdcarsounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    int currentPosition = intent.getIntExtra("com.cyritix.besthdcarsounds.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(currentPosition));
                    }
                } // if seekbar != null
            } else if ("com.cyritix.besthdcarsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The text is read from the service, not the intent; setTrackTitle also stores it
                // for state saving.
                setTrackTitle(audioService.getNowPlayingText());
            } else if ("com.cyritix.besthdcarsounds.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyritix.besthdcarsounds.broadcast.ERROR".equals(action)) {
                // An error replaces the title line with its message; a broadcast without one
                // changes nothing.
                String msg = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service
     * playlist differs in content but is the same playlist, the service's current track is found
     * in the new list and made current; a service holding another playlist makes the method return
     * with no change.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameContent(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item there still equals the
                    // service's current item; otherwise the current item is searched by equality,
                    // then by URL. Example: current item "b.mp3" at old index 3 found at 1 makes
                    // index 1 current; not found leaves the new list's index as it was.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                                                         audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's shuffle state into the new playlist whenever the service
                // had a playlist and no early return happened.
                newPlaylist.shuffleState = audioService.getShuffleState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startMode = 1;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyritix.besthdcarsounds.Audio40018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service takes the loaded list
                // only when it has none or already holds this one, so playback of another playlist
                // is not taken over.
                boolean shouldAutoPlay = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio40018_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat and shuffle come from preferences and current state, overriding the
                    // values in the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    setupRecyclerAdapter();

                    // Loaded playlists are saved back at once; expanded ones are not, because the
                    // EXPAND request already asks the manager to save after expanding.
                    savePlaylist();

                    if (shouldAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startMode = 1;
                    }
                }

            } else if ("com.cyritix.besthdcarsounds.Audio40018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                expandPlaylist();

            } else if ("com.cyritix.besthdcarsounds.Audio40018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldAutoPlay = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio40018_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    setupRecyclerAdapter();

                    if (shouldAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startMode = 1;
                    }
                }

                // The refresh spinner stops whether or not a playlist came back.
                stopRefreshIndicator();

            } else if ("com.cyritix.besthdcarsounds.Audio40018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyritix.besthdcarsounds.Audio40018.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshIndicator();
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

    @Override
    public void onClick(View view) {
        if (view == null) return;

        Intent intent = null;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startMode = 1;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cyritix.besthdcarsounds.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.cyritix.besthdcarsounds.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    Analytics.logEvent("Soundboard", "Play", "Audio40018");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.TrackAdvance.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                }
                break;

            // Each tap moves repeat one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // persisting it and showing a toast.
            case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                    }
                }
                break;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater soundboardMenuInflater = getMenuInflater();
        soundboardMenuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(soundboardMenuInflater, menu, true);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Refresh saves the scroll position first so setupRecyclerAdapter can return to it
            // when the expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                Analytics.logEvent("Soundboard", "Refresh", "Audio40018");
                break;

            case R.id.share:
                {
                    String shareStr = "";

                    // Share text prefers the service's now-playing text, skipped when empty or
                    // equal to the no_track string, plus the URL for web-link items. Without an
                    // active track it describes the playlist's current item; an empty result
                    // becomes listening_to around the channel name.
                    if (audioService != null && audioService.hasActiveTrack()) {
                        String trackName = audioService.getNowPlayingText();

                        if (trackName != null
                            && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                            shareStr = getString(R.string.listening_to, trackName);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isWebLink()) {
                            if (shareStr.length() > 0) {
                                shareStr += " ";
                            }
                            shareStr += audioItem.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareStr = describeTrack(audioItem);
                    }

                    if (shareStr.length() == 0) {
                        String name = ChannelNames.getName(this, themeColor);
                        shareStr = getString(R.string.listening_to, name);
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);

                    startActivity(shareIntent);
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOffMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = super.onOptionsItemSelected(item);
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOnMode = Playlist.ShuffleMode.SHUFFLE;
                handled = super.onOptionsItemSelected(item);
                break;

            // With a playlist the choice is applied here; without one the superclass handles the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // permission request codes
    private static final int PERMISSION_REQUESTING_RINGTONE = 1;
    private static final int PERMISSION_REQUESTING_SOUND = 2;
    private static final int PERMISSION_REQUESTING_ALARM = 3;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio40018_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ChannelNames.getThemeColor(this);
        }

        // True when a track-info dialog was open or a fetch pending; in that case maxAgeMillis
        // stays 0 rather than one day for the load below.
        boolean hadStateToRestore = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hadStateToRestore = showingTrackInfo;
            // Restores lastFailedUrl so isNewFailedUrl keeps comparing against the same value
            // after recreation.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hadStateToRestore = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =  savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        {
            Intent intent = getIntent();
            if (intent != null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
        }

        autoPlayFirst = false;

        // When the manager is already loading or expanding no new load is started; its result is
        // left to the receiver registered in onStart.
        if (!Audio40018_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio40018_track_types,
                    R.array.Audio40018_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = 0;

                if (!showingTrackInfo && !hadStateToRestore) {
                    // One day is the age limit for the cached playlist file on a fresh start.
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }

                startPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable playlist gets the id Audio40018/playlist_1 and MANUAL expand
                // mode, the same values expandPlaylist uses, with tracks from the four resource
                // arrays.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio40018/playlist_1";
                expander = expander.addTracks(this,
                        R.array.Audio40018_track_files,
                        R.array.Audio40018_track_titles,
                        R.array.Audio40018_track_descriptions,
                        R.array.Audio40018_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();

                setupRecyclerAdapter();
            }
        } else {
            // On a fresh create the expandable and refresh flags are computed again; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio40018_track_types,
                        R.array.Audio40018_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio40018_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // onPause compares this rotation with the one current at pause time to tell a rotation
        // from leaving the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Asks the manager to load Audio40018_playlist.json with the given age limit; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.cyritix.besthdcarsounds.Audio40018.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio40018_PlaylistManager.class);

        String filename = "Audio40018_playlist.json";

        loadIntent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Publishes the playlist to the manager's static slot before starting SAVE, because the intent
     * carries only the filename.
     */
    private void savePlaylist() {
        String filename = "Audio40018_playlist.json";
        Intent intent = new Intent("com.cyritix.besthdcarsounds.Audio40018.PlaylistManager.action.SAVE", null, this, Audio40018_PlaylistManager.class);
        intent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.FILENAME", filename);
        Audio40018_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist in the manager service: a playlist with this id, modes and class name
     * but no tracks goes into the manager's static slot, and the intent carries the four array
     * resource ids, the filename and a save-after flag. The spinner starts now and stops on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.cyritix.besthdcarsounds.Audio40018.PlaylistManager.action.EXPAND",
                                         null, getApplicationContext(),
                                         Audio40018_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio40018/playlist_1";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio40018_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40018_track_files);
        expandIntent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40018_track_titles);
        expandIntent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio40018_track_descriptions);
        expandIntent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40018_track_types);

        String filename = "Audio40018_playlist.json";
        expandIntent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.FILENAME", filename);

        expandIntent.putExtra("com.cyritix.besthdcarsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshIndicator();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, returns to the saved scroll row and
     * runs any pending autoplay if the service is bound. Autoplay flags are cleared here even when
     * playback was not started.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio40018);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = null;
            boolean currentPlaylistIsThis = false;

            if (autoPlayTrack >= 0) {
                servicePlaylist = audioService.getPlaylist();
                currentPlaylistIsThis = playlist.isSamePlaylist(servicePlaylist);

                // && binds tighter than ||, so this reads idle, or paused on another playlist.
                // Paused on this playlist means no autoplay and the paused track stays; paused on
                // a different playlist means the requested track starts.
                if (audioService.isIdle() || audioService.isPaused() && !currentPlaylistIsThis) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                servicePlaylist = audioService.getPlaylist();
                currentPlaylistIsThis = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isIdle() || audioService.isPaused() && !currentPlaylistIsThis) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean isSavingOrExpanding = Audio40018_PlaylistManager.isSavingOrExpanding(this);
            if (!isSavingOrExpanding) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is undone too; unbinding resets bindRequested, so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so setTrackTitle and the seek bar code look their views up again after the
        // activity returns.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio40018_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        AudioItem item = pendingTrackInfoItem;
        if (item != null) {
            bundle.putParcelable("GettingTrackInfo", item);
        }

        bundle.putString("LastBad7Html", lastFailedUrl);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View dialogView = trackInfoView;
            if (dialogView != null) {
                View scrollViewItem = dialogView.findViewById(R.id.scrollview);
                if (scrollViewItem != null) {
                    trackInfoScrollY = scrollViewItem.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (audioService != null && !configChanging) {
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    private boolean serviceBound = false;
    private boolean bindRequested = false;

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start, so a player preference changed elsewhere applies on return.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while one is outstanding; onServiceConnected then
        // sets serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.cyritix.besthdcarsounds.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.cyritix.besthdcarsounds.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when onStop has cleared it, so repeated starts never
        // register twice.
        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyritix.besthdcarsounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyritix.besthdcarsounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyritix.besthdcarsounds.Audio40018.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyritix.besthdcarsounds.Audio40018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyritix.besthdcarsounds.Audio40018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyritix.besthdcarsounds.Audio40018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyritix.besthdcarsounds.Audio40018.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    // stop playback unless the pause comes from a rotation
                    if (initialRotation == rotation) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }

        saveScrollPosition();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configChanging) {
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    /**
     * Expands the refresh action view now if the menu exists; otherwise the request is flagged so
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu created later does not show a spinner for a refresh
     * that has ended.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
