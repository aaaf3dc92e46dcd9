/*
 * Drives AudioCacheService only through the intents and broadcasts the app uses. setUp builds the
 * AndroidHost, starts a local HTTP server whose answer depends on the request path, and registers
 * a receiver that records every AudioCache broadcast in heard. Each test sends actions with
 * command or download, lets the host pump the looper and started services, and waits with await,
 * which searches heard through find. tearDown releases any blocked /slow request, destroys the
 * services, stops the server and clears the static sharedCaches, so no state leaks into the next
 * test.
 */
package com.cyritix.besthdcarsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache through AudioCacheService's own intents and broadcasts, with its helper
 * services run by the host and the remote files served from 127.0.0.1: download, download and
 * play from a screen's menu, cancel, a failing server, delete, save and load; then the refused
 * MIME type, a track already cached, the shared cache merged once, and a download finished after
 * the cache was switched.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the action, broadcast and extra names built below.
     */
    private static final String P = "com.cyritix.besthdcarsounds.";
    /**
     * Every response body is this many zero bytes, so a finished download's file must be exactly
     * SIZE long.
     */
    private static final int SIZE = 20000;

    private Application app;
    private AndroidHost host;
    private HttpServer server;
    private String base;
    /**
     * Counts requests to the server; the already-cached test expects a count of 1, showing no
     * second fetch.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds every /slow request open until counted down, ten seconds at most; tearDown counts it
     * down so no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String acceptHeader;
    /** The AudioCache broadcasts, in order. */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The host is built before the receiver is registered, because the host drops the
        // process-wide LocalBroadcastManager; a receiver registered earlier would sit on the
        // discarded instance.
        host = new AndroidHost(app);
        // /slow waits for the test; /fail is a server error; /page is an HTML page; others audio.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/wav");
            // /fail still sends a full body with status 500, so the failure comes from the status
            // code rather than from a short read.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE]);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Listens for all eight AudioCache broadcasts the tests look for, in the order they
        // arrive.
        for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        host.close();
        server.stop(0);
        // The static cache field outlives the test's application, so it is reset here to keep one
        // test's caches out of the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sharedCaches", null);
    }

    @Test
    public void downloadWritesTheFileBroadcastsDownloadedAndEndsTheNotification() {
        String url = base + "/track.wav";
        AudioCacheService cache = command("DOWNLOAD", url);
        // The notification is checked right after command returns, because the service is in the
        // foreground while the download runs.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        Intent downloaded = await("DOWNLOADED", url);
        assertNotNull(find("DOWNLOADING", url));
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(SIZE, file.length());
        assertEquals(file.getPath(), cache.getItemPath(url));
        assertTrue(cache.isCached(url));
        // The download asked only for audio types.
        assertEquals("audio/*", acceptHeader);
        assertNoNotification();
    }

    @Test
    public void downloadAndPlayFromTheScreenMenuPlaysTheTrackWhenDownloaded() throws Exception {
        Audio40018 screen = Robolectric.buildActivity(Audio40018.class).setup().get();
        // The screen loads its playlist asynchronously; the test waits until the field is set.
        assertTrue(host.await(() -> ReflectionHelpers.getField(screen, "playlist") != null));
        // Track 1 becomes a download at the local server, also in the saved playlist that the
        // PLAY of the finished download reloads.
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        String url = base + "/engine.wav";
        playlist.getItem(1).url = url;
        playlist.getItem(1).trackType = AudioItem.TrackType.DOWNLOAD;
        new Playlist.PlaylistLoader(playlist).save(app, "Audio40018_playlist.json");

        // Drives the screen's context menu with item id 1 in group 11, the download-and-play
        // choice for track 1 that this test exercises.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(11);
        screen.onContextItemSelected(item);
        AudioService player = host.service(AudioService.class);
        // Waits until the player reports a non-negative position, then checks it is playing the
        // downloaded URL from the cache.
        assertTrue(host.await(() -> player.getCurrentPosition() >= 0));
        assertEquals(url, player.getCurrentItem().url);
        assertTrue(new File(host.service(AudioCacheService.class).getItemPath(url)).exists());
        assertNoNotification();
    }

    @Test
    public void cancelEndsTheDownloadAsCancelled() {
        String url = base + "/slow.wav";
        // /slow keeps the download unfinished, so the cancel arrives while it is still running.
        AudioCacheService cache = command("DOWNLOAD", url);
        cache.cancelDownload(url);
        // Delivers any intents that cancelDownload started before the server is allowed to answer.
        host.deliver();
        release.countDown();
        assertTrue(host.await(() -> cache.getItem(url).status == CacheItem.CacheItemStatus.CANCELLED));
        assertNull(find("DOWNLOADED", url));
        // A cancelled download leaves neither the final file nor the temporary one.
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertFalse(new File(cache.getItemTempPath(url)).exists());
        assertNoNotification();
    }

    @Test
    public void serverErrorEndsTheDownloadAsErrorWithItsMessage() {
        String url = base + "/fail";
        AudioCacheService cache = command("DOWNLOAD", url);
        // The URL is not matched here because the error names its file in extra.FILE, checked on
        // the next line.
        Intent error = await("ERROR", null);
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("500"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getItem(url).status);
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertNoNotification();
    }

    @Test
    public void deleteRemovesTheFileAndItsEntryOrReportsWhyNot() {
        String url = base + "/track.wav";
        String locked = base + "/locked.wav";
        AudioCacheService cache = download(url);
        download(locked);
        command("DELETE", url);
        await("DELETED", url);
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertFalse(cache.isCached(url));
        // A non-empty folder in place of the file cannot be deleted.
        File file = new File(cache.getItemPath(locked));
        // A non-empty folder in place of the cached file makes the delete fail; the entry must
        // stay cached and the error must carry the resource message with the path.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        command("DELETE", locked);
        Intent error = await("ERROR", null);
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(cache.isCached(locked));
    }

    @Test
    public void saveThenLoadGivesTheSameItems() {
        String url = base + "/track.wav";
        String paused = base + "/paused.wav";
        AudioCacheService cache = download(url);
        // The paused entry is set directly with progress 1234, without a download, so the save
        // holds one finished and one unfinished item.
        cache.setItemStatusAndProgress(paused, 1234, CacheItem.CacheItemStatus.PAUSED);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "Audio40018_cache.dat"));
        await("SAVED", null);
        CacheItem before = cache.getItem(url);
        String path = cache.getItemPath(url);
        // Simulates a new process, so the next service instance can only know the items from the
        // saved file.
        restart();

        AudioCacheService loaded = host.service(AudioCacheService.class);
        // Setting the current cache is what loads the file; the test waits for LOADED before
        // reading items.
        loaded.setCurrentCache("Audio40018_cache.dat");
        await("LOADED", null);
        CacheItem after = loaded.getItem(url);
        assertEquals(before.filename, after.filename);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, after.status);
        assertTrue(after.downloaded);
        assertEquals(path, loaded.getItemPath(url));
        assertEquals(CacheItem.CacheItemStatus.PAUSED, loaded.getItem(paused).status);
        assertEquals(1234, loaded.getItem(paused).progress);
        assertFalse(loaded.getItem(paused).downloaded);
    }

    @Test
    public void refusedMimeTypeIsAnErrorAndLeavesNoFile() {
        String url = base + "/page";
        AudioCacheService cache = command("DOWNLOAD", url);
        Intent error = await("ERROR", null);
        // The server's text/html type is refused, and the message names it.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertFalse(new File(cache.getItemTempPath(url)).exists());
        assertFalse(cache.isCached(url));
        assertNoNotification();
    }

    @Test
    public void aCachedTrackIsReportedAlreadyInTheCacheAndPlaysAtOnce() {
        String url = base + "/track.wav";
        AudioCacheService cache = download(url);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 7, play, 0)), 0, 99);
        assertEquals(AudioService.ACTION_PLAY, shadowOf(app).getNextStartedService().getAction());
        await("ALREADY_IN_CACHE", url);
        // One request in total: the DOWNLOAD for a cached track made no new request.
        assertEquals(1, hits.get());
        assertNoNotification();

        // Offline, a request starts nothing and leaves no notification behind.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "/other.wav"));
        assertNoNotification();
    }

    @Test
    public void theSharedCacheIsMergedOnceAndDeleted() throws Exception {
        String shared = base + "/shared.wav";
        writeSharedCache(shared);
        // As the screens do on connecting: the shared cache, then their own.
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The same order as the screens: merge the shared file, then switch to the screen's own
        // cache.
        cache.loadAndMerge("audio_cache.dat");
        cache.setCurrentCache("Audio40018_cache.dat");
        await("LOADED", null);
        // The shared file is deleted once merged, which the test waits for.
        assertTrue(host.await(() -> !app.getFileStreamPath("audio_cache.dat").exists()));
        assertEquals(CacheItem.CacheItemStatus.STOPPED, cache.getItem(shared).status);

        // A shared file that turns up again is not read a second time.
        writeSharedCache(base + "/late.wav");
        cache.loadAndMerge("audio_cache.dat");
        // The second merge queues no started service, so the reappearing shared file is not read
        // again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadFinishedAfterASwitchIsWrittenIntoItsOwnCache() throws Exception {
        String url = base + "/slow.wav";
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The download starts while Audio39635 is the current cache.
        cache.setCurrentCache("Audio39635_cache.dat");
        command("DOWNLOAD", url);
        cache.setCurrentCache("Audio40018_cache.dat");
        // Switching caches saves the old one; the download is still held back by /slow at that
        // point.
        await("SAVED", null);
        release.countDown();
        await("DOWNLOADED", url);
        // The late download lands in the cache it started under, read straight from that file, and
        // not in the current one.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("Audio39635_cache.dat")).isCached(url));
        assertFalse(cache.isCached(url));
        assertNoNotification();
    }

    /** Starts the cache service with the action for the URL, as the screens do. */
    private AudioCacheService command(String action, String url) {
        // startService only records the intent; deliver hands it to the service and runs the
        // looper.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url));
        host.deliver();
        return host.service(AudioCacheService.class);
    }

    private AudioCacheService download(String url) {
        AudioCacheService cache = command("DOWNLOAD", url);
        await("DOWNLOADED", url);
        return cache;
    }

    private void writeSharedCache(String key) throws Exception {
        // A map with no listener, written to the shared file name that loadAndMerge reads.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        map.setStatus(key, CacheItem.CacheItemStatus.STOPPED);
        map.write(app.getFileStreamPath("audio_cache.dat"));
    }

    /** Ends the services and forgets the caches held in memory, as a new process would. */
    private void restart() {
        host.close();
        // Drains starts still queued, since a new process would have none.
        while (shadowOf(app).getNextStartedService() != null) {
            // a new process has no pending starts
        }
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sharedCaches", null);
        heard.clear();
    }

    /** The first AudioCache broadcast heard with the name and, if given, FROM_URI. */
    private Intent find(String name, String url) {
        for (Intent intent : heard) {
            // Matching ".DOWNLOADED" by suffix keeps DOWNLOADING and DOWNLOADED apart; a null url
            // accepts any FROM_URI.
            if (intent.getAction().endsWith("." + name) && (url == null || url.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
                return intent;
            }
        }
        return null;
    }

    private Intent await(String name, String url) {
        // Fails with the broadcast's name if it is not heard within the host's ten seconds.
        assertTrue(name + " not heard", host.await(() -> find(name, url) != null));
        return find(name, url);
    }

    /** The cache service's "Downloading" notification is gone. */
    private void assertNoNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification is looked up by its fixed id.
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }
}
