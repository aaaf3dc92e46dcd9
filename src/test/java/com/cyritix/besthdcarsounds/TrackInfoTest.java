/*
 * Covers the track-info flow. setTrack swaps a screen's playlist by reflection, a RoboMenuItem in
 * group 6 triggers the lookup, and askInfo waits for the info AlertDialog, whose fields text reads
 * as null when hidden. A local HttpServer on a free port serves statusPage at /7.html and counts
 * requests. holdAnswer and the answer latch let a test keep one request open. tearDown releases
 * the latch before stopping the server, and the last tests call StreamInfoTask.parse directly and
 * check how the screen records failures and cancellations.
 */
package com.cyritix.besthdcarsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track-info job: a screen's context-menu group 6 opens "getting track info" (dialog 3), runs
 * the lookup that fits the item and shows the result in dialog 2; then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Read against parsesStatusPage's mapping: 12 listeners, status 1, peak 30, limit 100, 9
     * unique, 128 kbps, then the song title, which keeps its comma.
     */
    private static final String STATUS_PAGE = "<html><body>12,1,30,100,9,128,Some Song, Part 2</body></html>";

    private AndroidHost host;
    private ActivityController<? extends Activity> controller;
    private HttpServer server;
    /**
     * volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile String statusPage = STATUS_PAGE;
    /**
     * Counts hits on /7.html, so a test can tell whether a lookup asked the server again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Counted down once, by a test or in tearDown; a held handler waits on it.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private volatile boolean holdAnswer;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost(RuntimeEnvironment.getApplication());
        // Port 0 picks a free port; base() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            try {
                // The wait happens only when a test sets holdAnswer; otherwise the page is sent at
                // once.
                if (holdAnswer) {
                    answer.await();
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and still sends the page.
                Thread.currentThread().interrupt();
            }
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting so its thread can finish; stop(0) does not wait for
        // open exchanges.
        answer.countDown();
        server.stop(0);
        host.close();
    }

    @Test
    public void assetShowsItsTagsTitleAndDescription() {
        // The shadow retriever names an fd data source by the descriptor; the asset task's one
        // descriptor gets a fixed name here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Engines");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        Audio40018 screen = start(Audio40018.class);

        Dialog info = askInfo(screen, 0);

        // Title and description come from the first track's own resources, and the tags from the
        // metadata registered above.
        assertEquals("Engine Start (220 Hz tone)", text(info, R.id.title_text));
        assertEquals("Test Artist", text(info, R.id.artist_text));
        assertEquals("Engines", text(info, R.id.album_text));
        assertEquals("2018", text(info, R.id.year_text));
        assertEquals("Placeholder for an engine starting: one second of a 220 Hz tone.", text(info, R.id.description_text));
        // A track that is not a stream has no status text, and its heading is hidden.
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void fileAtUrlShowsItsTags() {
        String url = base() + "/music/track.mp3";
        // The metadata is registered under the URL, the data source of a "download" track.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        Audio40018 screen = start(Audio40018.class);
        setTrack(screen, "download", url);

        Dialog info = askInfo(screen, 0);

        assertEquals("Night Drive", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
        // Tags that are absent hide their views, so text returns null.
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("A test item", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsStatusLinesOnBothScreens() {
        // The expected lines are joined with the platform line separator.
        String nl = System.getProperty("line.separator");
        for (Class<? extends Activity> type : screens()) {
            Activity screen = start(type);
            setTrack(screen, "stream", base() + "/stream");

            Dialog info = askInfo(screen, 0);

            // The track title, a blank line, then the song title from the status page's last
            // field.
            assertEquals(type.getSimpleName(), "Night Drive" + nl + nl + "Some Song, Part 2", text(info, R.id.title_text));
            // Numbers from STATUS_PAGE: 12 listeners with 9 unique, peak 30, limit 100, 128 kbps;
            // status 1 is shown as online.
            assertEquals("The stream is online" + nl + "Listeners now: 12 (9 unique)" + nl + "Most listeners: 30" + nl
                    + "Listener limit: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals("A test item", text(info, R.id.description_text));
            assertNull(text(info, R.id.artist_text));
        }
    }

    @Test
    public void turnKeepsInfoDialogOnBothScreens() {
        for (Class<? extends Activity> type : screens()) {
            Activity screen = start(type);
            setTrack(screen, "stream", base() + "/stream");
            Dialog before = askInfo(screen, 0);

            // Destroys and rebuilds the activity, saving and restoring its state along the way.
            controller.recreate();
            host.deliver();
            // Robolectric keeps shown dialogs itself, outside the activity's saved state, so the
            // test plays the system's part of a turn: it shows the restored dialog again.
            controller.get().showDialog(2);

            Dialog after = ShadowDialog.getLatestDialog();
            // A different, showing dialog instance proves it was rebuilt; the loop below checks
            // that its content matches.
            assertTrue(type.getSimpleName(), after != before && after instanceof AlertDialog && after.isShowing());
            for (int id : new int[] {R.id.title_text, R.id.shoutcast_text, R.id.description_text, R.id.artist_text}) {
                assertEquals(text(before, id), text(after, id));
            }
        }
    }

    @Test
    public void parsesStatusPage() {
        // Tag case and extra tags do not matter, a leading space before the numbers is tolerated,
        // and the title keeps its commas.
        TrackInfo info = StreamInfoTask.parse("<HTML><meta x><BODY> 3,0,7,50,2,64,A, B, C</BODY></HTML>");
        assertEquals(3, info.listeners);
        assertEquals(0, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("A, B, C", info.songTitle);
        // A page whose title field is empty still parses, and its summary is empty.
        assertEquals("", StreamInfoTask.parse("<body>1,1,1,1,1,1,</body>").getSummary());
        // Each of these gives null: no body, only six fields, a field that is not a number, and a
        // body close tag before the open tag.
        assertNull(StreamInfoTask.parse("ICY 200 OK"));
        assertNull(StreamInfoTask.parse("<body>1,1,1,1,1,Song</body>"));
        assertNull(StreamInfoTask.parse("<body>1,x,1,1,1,1,Song</body>"));
        assertNull(StreamInfoTask.parse("</body><body>1,1,1,1,1,1,Song"));
    }

    @Test
    public void failingStreamIsRecordedAndNotAskedAgain() {
        // The page is not a status page, so parsing fails on each screen.
        statusPage = "<html><body>Not a status page</body></html>";
        String url = base() + "/stream";
        for (Class<? extends Activity> type : screens()) {
            // Reset per screen, so the count below covers only this screen's lookups.
            statusRequests.set(0);
            Activity screen = start(type);
            setTrack(screen, "stream", url);

            Dialog info = askInfo(screen, 0);
            assertEquals("Night Drive", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("A test item", text(info, R.id.description_text));
            // The screen records the failed URL in its lastFailedUrl field.
            assertEquals(url, ReflectionHelpers.getField(screen, "lastFailedUrl"));

            info = askInfo(screen, 0);
            // Asking again for the same URL leaves the count at 1: the screen skips the lookup for
            // a URL that has just failed.
            assertEquals(type.getSimpleName(), 1, statusRequests.get());
            assertEquals("Night Drive", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void streamThatDoesNotAnswerIsRecorded() throws Exception {
        String url;
        // Binds a free port and releases it when the block ends, so the URL points at a port where
        // nothing listens.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            url = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        }
        Audio40018 screen = start(Audio40018.class);
        setTrack(screen, "stream", url);

        Dialog info = askInfo(screen, 0);

        assertEquals("Night Drive", text(info, R.id.title_text));
        // A connection that fails is recorded in the same way as a page that does not parse.
        assertEquals(url, screen.lastFailedUrl);
    }

    @Test
    public void noPendingItemEndsWithMessage() {
        Audio40018 screen = start(Audio40018.class);
        // Shows the progress dialog directly, with no item chosen through the menu.
        screen.showDialog(3);
        host.deliver();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog is gone from the screen's managed dialogs, and a toast gives the
        // reason.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableAssetShowsTitleAndDescription() {
        for (Class<? extends Activity> type : screens()) {
            Activity screen = start(type);
            setTrack(screen, "asset", "no_such_sound.wav");

            Dialog info = askInfo(screen, 0);

            assertEquals("Night Drive", text(info, R.id.title_text));
            assertNull(text(info, R.id.artist_text));
            assertEquals("A test item", text(info, R.id.description_text));
        }
    }

    @Test
    public void cancellingProgressCancelsLookup() {
        // The server holds its answer, so the lookup stays in flight until the latch is released.
        holdAnswer = true;
        Audio40018 screen = start(Audio40018.class);
        setTrack(screen, "stream", base() + "/stream");
        // Triggers the lookup without askInfo, which would wait for the info dialog.
        screen.onContextItemSelected(menuItem(0));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        StreamInfoTask task = (StreamInfoTask) screen.trackInfoTask;
        // The request has reached the server, so the task is running.
        assertTrue(host.await(() -> statusRequests.get() == 1));

        // Cancelling the progress dialog must clear the screen's trackInfoTask.
        progress.cancel();
        host.deliver();
        assertNull(screen.trackInfoTask);
        // Releases the held answer so the task's background work ends; its result must not be
        // shown.
        answer.countDown();
        // The result of this wait is not asserted; deliver then runs whatever the finished task
        // posts.
        host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        host.deliver();

        assertTrue(task.isCancelled());
        assertFalse(screen.showingTrackInfo);
        // No info dialog appeared after the cancellation.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity>[] screens() {
        // A raw Class array, hence the unchecked warning that is suppressed.
        return new Class[] {Audio40018.class, Audio39635.class};
    }

    private <T extends Activity> T start(Class<T> type) {
        // Kept in a field so turnKeepsInfoDialogOnBothScreens can recreate the activity.
        controller = Robolectric.buildActivity(type).setup();
        host.deliver();
        return type.cast(controller.get());
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Gives the screen a one-track playlist of the given type word. */
    private static void setTrack(Activity screen, String type, String url) {
        // Parallel one-element arrays: the url, title "Night Drive", description "A test item" and
        // the type word.
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test").withTracks(new String[] {url},
                new String[] {"Night Drive"}, new String[] {"A test item"}, new String[] {type}).build();
        // Replaces the screen's private playlist field, so the menu acts on this track.
        ReflectionHelpers.setField(screen, "playlist", playlist);
    }

    private static RoboMenuItem menuItem(int track) {
        // The track index is the item id, and group 6 picks track info.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        return item;
    }

    /** Chooses track info for the track and waits for the info dialog (dialog 2). */
    private Dialog askInfo(Activity screen, int track) {
        // Dismisses any earlier dialog, so the wait below cannot succeed on a dialog still showing
        // from a previous ask.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The screen must report the item as handled.
        assertTrue(screen.onContextItemSelected(menuItem(track)));
        assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog view, or null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden covers both GONE and INVISIBLE, and both give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
