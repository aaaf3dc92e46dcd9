/*
 * Runs every playback test once for each soundboard screen, driving the real activity through
 * Robolectric and checking both the playback service and the screen's title text after each step.
 * Each test starts a screen and acts through the start, tap, click, menu and run helpers, and
 * every helper calls host.deliver() before it returns, so the checks that follow each action come
 * after that call. setUp takes the service from a new host and tearDown closes that host, so each
 * test begins with its own host. The titles array read from the screen's resources gives the
 * expected title for each row index.
 */
package com.cyritix.besthdcarsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Playback through each soundboard screen and the real SoundboardService: a tap on a row, the
 * player buttons and menu items, the end of a track under each repeat mode, a track that cannot
 * be played, the screen and the service sharing one playlist, and the PLAY intent of a finished
 * download.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Each row holds the screen's resource-name prefix, its activity class, the other screen's
     * class and the playlist id the screen uses; the "{0}" pattern puts the prefix into each
     * test's name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio39635", Audio39635.class, Audio40018.class, "Audio39635/playlist_0"},
            {"Audio40018", Audio40018.class, Audio39635.class, "Audio40018/playlist_1"},
        });
    }

    private final Class<? extends Activity> screen;
    private final Class<? extends Activity> otherScreen;
    private final String playlistId;
    private final String name;
    /**
     * Titles of the screen's tracks in row order, which assertPlaying compares against by index.
     */
    private final String[] titles;
    private Application app;
    private AndroidHost host;
    private AudioService service;

    public PlaybackTest(String name, Class<? extends Activity> screen, Class<? extends Activity> otherScreen,
                        String playlistId) {
        // name must be assigned before titles is read, because array() builds the resource name
        // from it.
        this.name = name;
        this.screen = screen;
        this.otherScreen = otherScreen;
        this.playlistId = playlistId;
        this.titles = RuntimeEnvironment.getApplication().getResources().getStringArray(array("titles"));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
        service = host.service(SoundboardService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void aTapPlaysTheRowThenNextAndPreviousMoveAndNextStopsAtTheEnd() {
        Activity activity = start(screen).get();
        tap(activity, 1);
        assertPlaying(activity, 1);
        click(activity, R.id.next);
        assertPlaying(activity, 2);
        assertTrue(row(activity, 2).isActivated());
        assertFalse(row(activity, 1).isActivated());
        click(activity, R.id.prev);
        assertPlaying(activity, 1);
        click(activity, R.id.next);
        click(activity, R.id.next);
        // Starting from track 1, the first next reaches row 2, which this test treats as the last
        // row, and the second next goes past the end, which must leave the service idle.
        assertTrue(service.isIdle());
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        Activity activity = start(screen).get();
        tap(activity, 0);
        // 300 ms on the main looper lets playback move on, so the paused position must be at least
        // 300.
        run(Duration.ofMillis(300));
        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        assertTrue(position >= 300);
        click(activity, R.id.play);
        assertPlaying(activity, 0);
        // Resuming must not move back before the position where playback paused.
        assertTrue(service.getCurrentPosition() >= position);
    }

    @Test
    public void stopButtonAndStopMenuItemStop() {
        Activity activity = start(screen).get();
        tap(activity, 0);
        click(activity, R.id.stop);
        assertTrue(service.isIdle());
        // After a stop, the title view shows the no-track text in place of a title.
        assertEquals(app.getString(R.string.no_track), trackTitle(activity));
        tap(activity, 1);
        menu(activity, R.id.stop);
        assertTrue(service.isIdle());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Activity activity = start(screen).get();
        menu(activity, R.id.repeat_mode_off);
        tap(activity, 1);
        // With repeat off, a wait of 1100 ms carries track 1 past its end into track 2, and a
        // second wait past the end of track 2 stops playback.
        run(Duration.ofMillis(1100));
        assertPlaying(activity, 2);
        run(Duration.ofMillis(1100));
        assertTrue(service.isIdle());

        menu(activity, R.id.repeat_mode_all);
        tap(activity, 2);
        run(Duration.ofMillis(1100));
        // Repeat all wraps from the last row, 2, to the first row, 0.
        assertPlaying(activity, 0);

        menu(activity, R.id.repeat_mode_single);
        tap(activity, 1);
        run(Duration.ofMillis(1100));
        assertPlaying(activity, 1);
        // Under single repeat the same track starts again, so after the wait its position is back
        // below 1000 ms.
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void aMissingAssetEndsInTheErrorMessageNotACrash() {
        // The service holds this screen's playlist with a track whose file is not bundled; the
        // screen adopts it when it binds.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(playlistId, "Old");
        // The four arrays are files, titles, descriptions and types, with one entry each.
        expander.withTracks(new String[] {"gone.wav"}, new String[] {"Gone"}, new String[] {""}, new String[] {"asset"});
        // Because this playlist carries the screen's own playlistId, the screen takes it in place
        // of its own playlist.
        service.setPlaylist(expander.build());
        Activity activity = start(screen).get();
        tap(activity, 0);
        // Tapping the unplayable track leaves the service idle, and the title view shows the error
        // text instead of a title.
        assertTrue(service.isIdle());
        assertEquals(app.getString(R.string.error_unable_to_start_audio_service), trackTitle(activity));
    }

    @Test
    public void aScreenAdoptsThePlaylistThatPlaysAndLeavesAnotherAlone() {
        Activity first = start(screen).get();
        tap(first, 1);
        Playlist playing = service.getPlaylist();

        // Another screen's playlist is left to play; a second instance of this screen adopts it.
        start(otherScreen);
        // Starting the other screen must not replace the playlist the service is already playing.
        assertSame(playing, service.getPlaylist());
        Activity second = start(screen).get();
        // A new instance of this screen marks row 1 as active from the adopted playlist, and next
        // then moves within that same playlist object.
        assertTrue(row(second, 1).isActivated());
        click(second, R.id.next);
        assertSame(playing, service.getPlaylist());
        assertPlaying(second, 2);
    }

    @Test
    public void leavingOrClosingTheScreenStopsPlaybackButTurningItDoesNot() {
        ActivityController<? extends Activity> controller = start(screen);
        tap(controller.get(), 0);
        // userLeaving alone must be enough to stop playback.
        controller.userLeaving();
        host.deliver();
        assertTrue(service.isIdle());

        tap(controller.get(), 1);
        // After the switch to landscape, the test uses controller.get() rather than a saved
        // reference, so its checks follow whichever instance the controller now holds.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        host.deliver();
        assertPlaying(controller.get(), 1);
        click(controller.get(), R.id.next);
        assertPlaying(controller.get(), 2);

        // Going through pause, stop and destroy must stop playback.
        controller.pause().stop().destroy();
        host.deliver();
        assertTrue(service.isIdle());
    }

    @Test
    public void playForAnUnknownPlaylistLoadsItThenPlaysTheTrack() throws Exception {
        // A finished download's PLAY: the service holds no playlist, the saved one is reloaded.
        Playlist saved = new Playlist.PlaylistExpander(playlistId, "Saved")
                .addTracks(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
        // The playlist built from the screen's four resource arrays is saved as saved.json, so the
        // load intent can read it back.
        new Playlist.PlaylistLoader(saved).save(app, "saved.json");
        // Each screen has its own manager, so the load intent comes from the manager that matches
        // the screen.
        Intent load = screen == Audio40018.class ? Audio40018_PlaylistManager.createLoadIntent(app, "saved.json")
                : Audio39635_PlaylistManager.createLoadIntent(app, "saved.json");
        // The PLAY intent names track 2 and the playlist id, and it carries the load intent
        // wrapped in a PendingIntent that targets a service.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlistId)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, 0));
        app.startService(play);
        AudioService player = host.service(AudioService.class);
        // The player must reach the playing state with the reloaded playlist at index 2.
        assertTrue(host.await(player::isPlaying));
        assertEquals(playlistId, player.getPlaylist().id);
        assertEquals(2, player.getPlaylist().getCurrentIndex());
    }

    /** The screen's resource array of this kind (files, titles, descriptions, types). */
    private int array(String kind) {
        Application app = RuntimeEnvironment.getApplication();
        // For example, name Audio40018 and kind titles look up the array Audio40018_track_titles;
        // getIdentifier returns 0 when no such resource exists.
        return app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName());
    }

    private ActivityController<? extends Activity> start(Class<? extends Activity> type) {
        // setup() takes the activity through create, start and resume, so the screen is fully
        // shown before the test acts on it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        host.deliver();
        return controller;
    }

    private void tap(Activity activity, int index) {
        row(activity, index).performClick();
        host.deliver();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        host.deliver();
    }

    /** Lets the media player's clock run. */
    private void run(Duration duration) {
        // idleFor runs the main looper's tasks that fall due within the duration, for example 300
        // ms, and this is how the tests move time forward.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        host.deliver();
    }

    private View row(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling to the row and then measuring and laying out at the list's current size makes
        // the RecyclerView bind that row, so findViewHolderForAdapterPosition can find it even
        // when it was off screen.
        list.scrollToPosition(index);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String trackTitle(Activity activity) {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * A row counts as playing only when the service is playing, its current item has the row's
     * title, and the screen shows that same title.
     */
    private void assertPlaying(Activity activity, int index) {
        assertTrue(service.isPlaying());
        assertEquals(titles[index], service.getCurrentItem().title);
        assertEquals(titles[index], trackTitle(activity));
    }
}
