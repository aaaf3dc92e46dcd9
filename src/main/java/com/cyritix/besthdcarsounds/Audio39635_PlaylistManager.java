/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one action
 * intent at a time, and reports each outcome as a local broadcast. Every status change is kept
 * both in a volatile field and in private shared preferences, so the static helpers can read it
 * from any ContextWrapper without a service instance. The playlist last loaded or expanded is held
 * in a static field, and expand and save both read that field, so it must be set first by a
 * successful load or expand or by setCurrentPlaylist. A cancel request is acted on in
 * onStartCommand on the main thread, where it sets a flag and cancels the current loader or
 * expander while the worker may still be busy.
 */
package com.cyritix.besthdcarsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39635_PlaylistManager extends IntentService
{

    /**
     * Each outgoing broadcast action is BROADCAST_ACTION plus a suffix, and receivers match on the
     * full string.
     */
    public static final String BROADCAST_ACTION = "com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.broadcast";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION + ".PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION + ".PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION + ".PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = BROADCAST_ACTION + ".ERROR";

    /**
     * Request actions that onHandleIntent dispatches on, apart from ACTION_CANCEL, which
     * onStartCommand handles.
     */
    public static final String ACTION_LOAD = "com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.action.CANCEL";

    /**
     * Keys shared by request intents and outgoing broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name.
     */
    public static final String EXTRA_PREFIX = "com.cyritix.besthdcarsounds.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * setStatus persists the status name in this preferences file under this key, and readStatus
     * reads it back.
     */
    private static final String PL_MAN_PREFS_NAME = "com.cyritix.besthdcarsounds.Audio39635.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Each holds the latest loader or expander, replaced by each loadPlaylist, savePlaylist or
     * expandPlaylist call, so a cancel reaches whichever one is in use.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;

    /**
     * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio39635_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audio39635_PlaylistManager()
    {
        super("Audio39635_PlaylistManager");
    }

    /**
     * BROADCAST_ACTION and the ACTION_ request strings all begin with this prefix; EXTRA_PREFIX
     * does not.
     */
    public static String getActionPrefix()
    {
        return "com.cyritix.besthdcarsounds.Audio39635.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent theIntent = new Intent(Audio39635_PlaylistManager.ACTION_LOAD, null, context, Audio39635_PlaylistManager.class);
        theIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAgeMillisecs > 0; without this extra, onHandleIntent uses one day.
        theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return theIntent;
    }

    /**
     * These helpers read the persisted status, so they report the last status written, even one
     * written by an earlier service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;

    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader, which savePlaylist created for the save, is left
        // running; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (mLoader != null)
            {
                if (mLoader.isPending() || mLoader.isRunning())
                {
                    // A loader is cancelled by setting its state directly, while an expander is
                    // cancelled through cancel().
                    mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (mExpander != null)
        {
            if (mExpander.isPending() || mExpander.isRunning())
            {
                mExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent theIntent;
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before anything else, so isLoadingOrExpanding is true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String theFilename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((theFilename == null) || ("".equals(theFilename)))
                {
                    // For a null filename, broadcastError leaves the filename extra out; an empty
                    // filename is still sent as an empty string.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(theFilename, null);
                }
                else
                {
                    // loadPlaylist sets the result status itself: FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    final Playlist thePlaylist = loadPlaylist(theFilename, maxAgeMillisecs);
                    // A loader cancelled while loadPlaylist ran is treated here as a
                    // cancellation, so no playlist is broadcast in that case.
                    if ((cancelled) || ((mLoader != null) && (mLoader.isCancelled())) || ((mExpander != null) && (mExpander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(theFilename, null);
                    }
                    else
                    {
                        if (thePlaylist != null)
                        {
                            broadcastPlaylistLoaded(thePlaylist, theFilename);
                        }
                        else
                        {
                            // With no cancellation and no playlist, the broadcast carries
                            // whichever status loadPlaylist left, for example STALE for a file
                            // older than the maximum age.
                            theIntent = new Intent();
                            theIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            theIntent.putExtra(EXTRA_STATUS, status.name());
                            theIntent.putExtra(EXTRA_FILENAME, theFilename);
                            broadcaster.sendBroadcast(theIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final String theFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A local snapshot of the static field, so a reassignment during expansion does
                // not change the playlist being expanded.
                final Playlist thePlaylist = currentPlaylist;
                if (thePlaylist != null)
                {
                    final String thePlaylistId = thePlaylist.id;
                    // A missing resource id extra defaults to 0.
                    final int theFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int theTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int theDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int theTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A save is only done when asked for and the filename is not empty; a null
                    // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(theFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    final Playlist expandedPlaylist;
                    // A cancel that arrives before expansion starts skips expansion and reports
                    // CANCELLED_EXPANDING here.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thePlaylistId);
                        expandedPlaylist = null;
                    }
                    else
                    {
                        expandedPlaylist = expandPlaylist(thePlaylist, theFilesResId, theTitlesResId, theDescriptionsResId, theTrackTypesResId);
                    }

                    // Checked again after expansion, so a cancel during expansion discards the
                    // result even if building it finished.
                    if ((mExpander != null) && (mExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thePlaylistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The expanded playlist goes to AudioService and becomes current
                            // through the broadcast.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                // Save the expanded playlist
                                savePlaylist(expandedPlaylist, theFilename);
                            }
                        }
                        else if (!cancelled)
                        {
                            // Only reached when not cancelled, so the early-cancel path above does
                            // not also report an expansion error.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, thePlaylistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here even when savePlaylist then rejects its arguments and sets
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String theFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, theFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (mLoader != null)
                {
                    mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (mExpander != null)
                {
                    mExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: maxAgeMillisecs is one day (86,400,000 ms) and the file's timestamp is two days
     * before loadTime, so the age is 172,800,000 ms, which exceeds the limit; the result is STALE
     * and null is returned. A negative age, from a timestamp after loadTime, is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist thePlaylist = null;
        PlaylistStatus thePlaylistStatus = null;
        // Assigned before load runs, so a cancel from onStartCommand can reach this loader during
        // the load.
        mLoader = new Playlist.PlaylistLoader();

        if (mLoader != null)
        {
            try
            {
                // Taken before load, so the time the load itself takes does not count toward the
                // playlist's age.
                final long loadTime = System.currentTimeMillis();
                mLoader.load(this, filename);
                // A cancelled load, or one that failed without throwing, sets no status here and
                // returns null.
                if (!mLoader.isCancelled() && !mLoader.hasFailed())
                {
                    final long playlistAgeInMilliSecs = loadTime-mLoader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((playlistAgeInMilliSecs < 0) || (playlistAgeInMilliSecs > maxAgeMillisecs)))
                    {
                        thePlaylistStatus = PlaylistStatus.STALE;
                    }
                    else
                    {
                        thePlaylist = mLoader.getPlaylist(this);
                        // FRESH is set and AudioService is told before onHandleIntent checks for
                        // cancellation.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(thePlaylist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; in the other order the code does not compile.
                thePlaylistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                thePlaylistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the non-fresh outcomes are written here, because FRESH was already set above.
            if (thePlaylistStatus != null)
            {
                setStatus(thePlaylistStatus);
            }
        }
        return thePlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast; success returns before that point.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in mLoader, so onDestroy sees a SAVING status and leaves this loader running.
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader == null)
            {
                return;
            }
            try
            {
                mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The four resource ids must name string arrays. The expander builds the tracks from them and
     * takes the playlist's description, category, author and tags.
     */
    private Playlist expandPlaylist(Playlist thePlaylist, int theFilesResId, int theTitlesResId, int theDescriptionsResId, int theTrackTypesResId)
    {
        final Resources r = getResources();
        Playlist expandedPlaylist = null;
        if ((r != null) && (thePlaylist != null))
        {
            // Assigned before the build, so a cancel can reach this expander while it runs.
            mExpander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.title);
            if (mExpander != null)
            {
                // getStringArray throws Resources.NotFoundException for an id that does not exist,
                // such as the 0 that onHandleIntent uses when an extra is missing.
                final String[] theFiles = r.getStringArray(theFilesResId);
                final String[] theTitles = r.getStringArray(theTitlesResId);
                final String[] theDescriptions = r.getStringArray(theDescriptionsResId);
                final String[] theTrackTypes = r.getStringArray(theTrackTypesResId);
                mExpander.description = thePlaylist.description;
                mExpander.category = thePlaylist.category;
                mExpander.author = thePlaylist.author;
                mExpander.tags = thePlaylist.tags;
                expandedPlaylist = mExpander.withTracks(theFiles, theTitles, theDescriptions, theTrackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    private void broadcastPlaylistLoaded(Playlist thePlaylist , String filename)
    {
        if (thePlaylist != null)
        {
            final Intent theIntent = new Intent();
            theIntent.setAction(ACTION_PLAYLIST_LOADED);
            theIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast goes out, so a receiver calling
            // getCurrentPlaylist gets this one.
            currentPlaylist = thePlaylist;
            theIntent.putExtra(EXTRA_FILENAME, filename);
            theIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
            broadcaster.sendBroadcast(theIntent);
        }
    }
    private void broadcastPlaylistExpanded(Playlist thePlaylist)
    {
        if (thePlaylist != null)
        {
            final Intent theIntent = new Intent();
            theIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            theIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before sending, for the same reason as in broadcastPlaylistLoaded.
            currentPlaylist = thePlaylist;
            theIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
            broadcaster.sendBroadcast(theIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent theIntent = new Intent();
        theIntent.setAction(ACTION_PLAYLIST_SAVED);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        theIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(theIntent);
    }

    /**
     * The status extra is taken from the current field, so callers set the status before calling
     * this; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent theIntent = new Intent();
        theIntent.setAction(ACTION_ERROR);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        theIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            theIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            theIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(theIntent);
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        // UNKNOWN is returned when no status has ever been written; otherwise the stored name is
        // turned back into the enum value.
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(PL_MAN_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(PREFS_STATUS_KEY))
            {
                final String theStatusString = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                theStatus = PlaylistStatus.valueOf(theStatusString);
            }
        }
        return theStatus;
    }

    private void writeStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(PL_MAN_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(key, value.name());
                // commit writes synchronously, so readStatus callers see the new status once this
                // returns.
                edit.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy always move
     * together.
     */
    private void setStatus(PlaylistStatus aStatus)
    {
        status = aStatus;
        writeStatus(PREFS_STATUS_KEY, status);
    }

}
