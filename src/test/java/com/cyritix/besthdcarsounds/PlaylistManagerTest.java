/*
 * Drives the two playlist managers through startService, using the same action and extra strings
 * the screens use. It then checks what they report back: their local broadcasts, the playlist held
 * in each manager's static slot, the saved file and the status that readStatus returns. A receiver
 * registered in setUp turns every broadcast into a short text in received; run clears that list,
 * starts the requests and waits for a given number of entries. The hand, held and status helpers
 * cover the different method names each screen's manager uses. Most tests loop over both screens,
 * each with its own file name.
 */
package com.cyritix.besthdcarsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The two playlist managers as the screens start them: their own intent strings in, their local
 * broadcasts and the playlist file in the app's files folder out, and the playback service that
 * waits for a playlist the manager loads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix shared by every action, broadcast and extra name built below.
     */
    private static final String P = "com.cyritix.besthdcarsounds.";
    /**
     * For example, EXTRA + "FILENAME" gives
     * "com.cyritix.besthdcarsounds.PlaylistManager.extra.FILENAME"; both screens' managers use
     * this one prefix.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String[] SCREENS = { "Audio39635", "Audio40018" };

    private Application app;
    private AndroidHost host;
    /** The managers' broadcasts, as "PLAYLIST_LOADED" or "ERROR:CANCELLED_LOADING" (action:status). */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
        IntentFilter filter = new IntentFilter();
        // The filter carries the default category so that broadcasts sent with it still match,
        // since an intent matches only when the filter holds all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : SCREENS) {
            // Five broadcast names for each of the two screens, ten actions in all.
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Only the part of the action after its last dot is kept, followed by the status
                // when there is one; for example, "...Audio40018.PlaylistManager.broadcast.ERROR"
                // with status CANCELLED_LOADING becomes "ERROR:CANCELLED_LOADING".
                received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void expandThenLoadGivesBackTheSameTracks() {
        for (String screen : SCREENS) {
            String file = screen + "_playlist.json";
            int[] arrays = arrays(screen);
            // An empty seed playlist carrying the id that the expanded playlist must keep.
            Playlist seed = new Playlist.PlaylistExpander(screen + "/playlist", screen).build();
            hand(screen, seed);
            AudioService player = host.service(AudioService.class);
            // The player holds the seed, so the test can check later that it moves to the expanded
            // playlist.
            player.setPlaylist(seed);
            Intent expand = request(screen, "EXPAND", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
            // EXPAND with SAVE_AFTER_EXPANDING set must report the expansion and then the save, in
            // that order.
            assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(2, expand));
            Playlist expanded = held(screen);
            // The player that held the seed takes the expanded playlist too.
            assertTrue(host.await(() -> player.getPlaylist() == expanded));
            // Emptying the slot means the LOAD below has to build a new playlist rather than hand
            // back the expanded one.
            hand(screen, null);

            assertEquals(screen, Arrays.asList("PLAYLIST_LOADED"), run(1, request(screen, "LOAD", file)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
            Playlist loaded = held(screen);
            assertNotSame(expanded, loaded);
            assertEquals(screen + "/playlist", loaded.id);
            String[][] texts = new String[4][];
            for (int a = 0; a < 4; a++) {
                texts[a] = app.getResources().getStringArray(arrays[a]);
            }
            assertEquals(texts[0].length, loaded.size());
            for (int i = 0; i < loaded.size(); i++) {
                AudioItem item = loaded.getItem(i);
                // Each track must match the same index in all four arrays; the type text is
                // upper-cased so it can be compared with the enum name, for example "asset"
                // against ASSET.
                assertEquals(Arrays.asList(texts[0][i], texts[1][i], texts[2][i], texts[3][i].toUpperCase()),
                             Arrays.asList(item.url, item.title, item.description, item.trackType.name()));
            }
            assertEquals(PlaylistStatus.FRESH, status(screen));
        }
    }

    /** STALE, ERROR_LOADING and NOT_FOUND: a saved file aged past the maximum, then cut short, then gone. */
    @Test
    public void aFileThatIsNotLoadedSaysWhy() throws Exception {
        for (String screen : SCREENS) {
            String file = screen + "_playlist.json";
            // A one-track playlist is enough to produce a small file to save.
            hand(screen, new Playlist.PlaylistExpander(screen + "/playlist", screen)
                    .withTracks(new String[] { "a.wav" }, new String[] { "A" }, new String[] { "" }, new String[] { "asset" }).build());
            assertEquals(screen, Arrays.asList("PLAYLIST_SAVED"), run(1, request(screen, "SAVE", file)));
            // Sleeping 20 ms makes the file older than the 10 ms maximum given below, so the load
            // reports STALE.
            Thread.sleep(20);
            Intent load = request(screen, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
            assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run(1, load));
            assertEquals(PlaylistStatus.STALE, status(screen));

            // The file is read into a 1024-byte buffer and written back with only its first half,
            // so 200 bytes read would leave 100 kept; the text then no longer parses, and the same
            // load reports ERROR_LOADING.
            byte[] bytes = new byte[1024];
            int length;
            try (FileInputStream in = app.openFileInput(file)) {
                length = in.read(bytes);
            }
            try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write(bytes, 0, length / 2);
            }
            assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(1, load));

            // Once the file is deleted, the same load request reports NOT_FOUND.
            assertTrue(app.deleteFile(file));
            assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(1, load));
            assertEquals(PlaylistStatus.NOT_FOUND, status(screen));
        }
    }

    /** A CANCEL that comes while a load of a good file waits on the worker thread ends it as CANCELLED_LOADING. */
    @Test
    public void cancelEndsALoad() {
        String file = "Audio40018_playlist.json";
        hand("Audio40018", new Playlist.PlaylistExpander("Audio40018/playlist", "t").build());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(1, request("Audio40018", "SAVE", file)));

        // The manager's worker looper is read from its mServiceLooper field by reflection so that
        // the test can hold it.
        Looper worker = ReflectionHelpers.getField(host.service(Audio40018_PlaylistManager.class), "mServiceLooper");
        // While the worker is paused, the LOAD waits in its queue and cannot finish, so the CANCEL
        // started next arrives before the load completes.
        shadowOf(worker).pause();
        app.startService(Audio40018_PlaylistManager.createLoadIntent(app, file));
        app.startService(request("Audio40018", "CANCEL", null));
        host.deliver();
        shadowOf(worker).unPause();
        // Called with no requests, run only clears the list and waits for one broadcast, the one
        // sent once the released load ends.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), run(1));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status("Audio40018"));
    }

    /**
     * A finished download's PLAY for a playlist the player does not hold carries the screen's load
     * intent; the manager loads the file and the waiting player plays the asked track from it.
     */
    @Test
    public void aWaitingPlayerPlaysTheLoadedPlaylist() {
        String file = "Audio40018_playlist.json";
        int[] arrays = arrays("Audio40018");
        hand("Audio40018", new Playlist.PlaylistExpander("Audio40018/playlist_1", "t")
                .addTracks(app, arrays[0], arrays[1], arrays[2], arrays[3]).build());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(1, request("Audio40018", "SAVE", file)));
        // Emptying the slot leaves the manager holding nothing until the player's load intent
        // runs.
        hand("Audio40018", null);

        // Clearing here drops the SAVE broadcast, so only the broadcasts caused by the load remain
        // to check.
        received.clear();
        PendingIntent load = PendingIntent.getService(app, 1, Audio40018_PlaylistManager.createLoadIntent(app, file), 0);
        // The PLAY intent is written out with raw action and extra strings; it asks for track 1 of
        // a playlist the player does not hold and carries the load intent needed to get it.
        app.startService(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio40018/playlist_1").putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load));
        AudioService player = host.service(AudioService.class);
        assertTrue(host.await(player::isPlaying));
        assertEquals("Audio40018/playlist_1", player.getPlaylist().id);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        // The playing item's url must be entry 1 of the files array, which shows the track came
        // from the loaded file.
        assertEquals(app.getResources().getStringArray(arrays[0])[1], player.getCurrentItem().url);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);
    }

    /** Starts the requests and waits for that many broadcasts, which it returns. */
    private List<String> run(int count, Intent... requests) {
        received.clear();
        for (Intent request : requests) {
            app.startService(request);
        }
        host.await(() -> received.size() >= count);
        // A copy is returned so that a later clear of received does not change the list the caller
        // compares.
        return new ArrayList<>(received);
    }

    /** A request as the screens write it: the screen's action name, aimed at its manager. */
    private Intent request(String screen, String action, String file) {
        Class<?> manager = screen.equals("Audio40018") ? Audio40018_PlaylistManager.class : Audio39635_PlaylistManager.class;
        // For example, screen Audio40018 with action LOAD gives the action
        // "...Audio40018.PlaylistManager.action.LOAD" aimed at Audio40018_PlaylistManager; CANCEL
        // passes a null file name.
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", file);
    }

    /** The screen's files, titles, descriptions and track types arrays. */
    private static int[] arrays(String screen) {
        return screen.equals("Audio40018")
                ? new int[] { R.array.Audio40018_track_files, R.array.Audio40018_track_titles, R.array.Audio40018_track_descriptions, R.array.Audio40018_track_types }
                : new int[] { R.array.Audio39635_track_files, R.array.Audio39635_track_titles, R.array.Audio39635_track_descriptions, R.array.Audio39635_track_types };
    }

    /** Puts the playlist in the manager's static slot, as the screens do before EXPAND and SAVE. */
    private static void hand(String screen, Playlist playlist) {
        if (screen.equals("Audio40018")) {
            Audio40018_PlaylistManager.setLoadedPlaylist(playlist);
        } else {
            // Audio39635's manager uses setCurrentPlaylist for the slot that Audio40018's manager
            // fills through setLoadedPlaylist.
            Audio39635_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private static Playlist held(String screen) {
        // Reads back the slot that hand fills, through each manager's own getter.
        return screen.equals("Audio40018") ? Audio40018_PlaylistManager.getLoadedPlaylist() : Audio39635_PlaylistManager.getCurrentPlaylist();
    }

    private PlaylistStatus status(String screen) {
        // Each manager reads its own status, which takes the application context.
        return screen.equals("Audio40018") ? Audio40018_PlaylistManager.readStatus(app) : Audio39635_PlaylistManager.readStatus(app);
    }
}
