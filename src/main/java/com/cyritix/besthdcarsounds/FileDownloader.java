package com.cyritix.besthdcarsounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request, in turn, for AudioCacheService: fetches FROM_URI over HTTP,
 * writes it to TO_PATH + ".part" and moves it to TO_PATH when complete. Each reply is a local
 * broadcast that carries all the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), and then exactly one of DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 * A CANCEL request cancels the queued or running downloads of its FROM_URI asked for up to its
 * TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.cyritix.besthdcarsounds.extra.";
    private static final String ACTION_CANCEL = "com.cyritix.besthdcarsounds.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.cyritix.besthdcarsounds.FileDownloader.broadcast.";

    /** Each cancelled URI with the time of its latest cancel. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here, on arrival, so it reaches the download that is running; it still goes
        // through the queue, where it does nothing, so the service stops in order.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP records 0, which cancels only requests whose TIMESTAMP is
            // 0 or missing.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request with a later TIMESTAMP than the latest cancel still runs. A missing TIMESTAMP
        // counts as 0.
        return null != cancelTime && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private Intent reply(Intent request, String name) {
        Intent reply = new Intent(BROADCAST + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries every request extra, so a receiver can match the reply to its request.
        reply.putExtras(request);
        return reply;
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private Intent progress(Intent request, long done, long total) {
        return reply(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            // Already recorded in onStartCommand; it only passes through the queue here.
            return;
        }
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File tempFile = new File(AudioCacheMap.tempPathFor(toPath));
        HttpURLConnection connection = null;
        try {
            if (!isCancelled(request)) {
                connection = connect(request.getStringExtra(EXTRA + "FROM_URI"), request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                String contentType = connection.getContentType();
                List<String> refusedTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (null != contentType && null != refusedTypes) {
                    // Parameters are dropped before comparing, so "audio/mpeg; charset=x" is
                    // checked as "audio/mpeg".
                    String mimeType = contentType.split(";")[0].trim();
                    for (String refused : refusedTypes) {
                        if (refused.equalsIgnoreCase(mimeType)) {
                            throw new IOException("Unacceptable content type " + mimeType);
                        }
                    }
                }
                // getContentLength gives -1 when the size is unknown; that becomes 0, so
                // TOTAL_BYTES 0 means unknown.
                long total = Math.max(0, connection.getContentLength());
                // Sent only after the content type has passed the check.
                send(reply(request, "DOWNLOADING"));
                long done = 0;
                long lastReport = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked before each read, so a cancel stops the copy after
                    // at most one more 8 KB buffer.
                    for (int n; !isCancelled(request) && -1 != (n = in.read(buffer)); ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // At most one PROGRESS every 250 ms. Because lastReport starts at 0, the
                        // first chunk normally reports at once.
                        if (SystemClock.uptimeMillis() - lastReport >= 250) {
                            lastReport = SystemClock.uptimeMillis();
                            send(progress(request, done, total));
                        }
                    }
                }
                // A cancel during the copy falls through to the delete and CANCELLED below.
                if (!isCancelled(request)) {
                    // The file appears at TO_PATH only when complete; until then the data is only
                    // in the .part file.
                    if (!tempFile.renameTo(new File(toPath))) {
                        throw new IOException("Unable to move " + tempFile + " to " + toPath);
                    }
                    // A final PROGRESS with the full count, because the 250 ms throttle may have
                    // skipped the last chunk.
                    send(progress(request, done, total));
                    send(reply(request, "DOWNLOADED"));
                    return;
                }
            }
            // Reached when the request was cancelled before connecting or during the copy.
            tempFile.delete();
            send(reply(request, "CANCELLED"));
        } catch (IOException | RuntimeException e) {
            // Any failure, a bad URI as well, still ends the download with its one final reply.
            tempFile.delete();
            send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                    null != e.getMessage() ? e.getMessage() : e.getClass().getSimpleName()));
        } finally {
            if (null != connection) {
                // Also runs after the return that follows DOWNLOADED.
                connection.disconnect();
            }
        }
    }

    /**
     * Opens the URI with the given Accept header and follows up to five redirects, also between
     * http and https, which HttpURLConnection does not follow itself. A status other than 2xx
     * throws with the status as its message.
     */
    private static HttpURLConnection connect(String uri, String acceptHeader) throws IOException {
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Connect gives up after 15 s; each read gives up after 30 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (null != acceptHeader) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx without Location, or a sixth redirect (redirects is then 5), is not followed
            // and throws in the non-2xx branch below.
            if (3 == status / 100 && null != location && redirects < 5) {
                // Resolved against the current URL, so a relative Location works.
                url = new URL(url, location);
                connection.disconnect();
            } else if (2 != status / 100) {
                String message = "HTTP " + status + " " + connection.getResponseMessage();
                connection.disconnect();
                throw new IOException(message);
            } else {
                return connection;
            }
        }
    }
}
