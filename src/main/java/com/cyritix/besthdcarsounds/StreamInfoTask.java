package com.cyritix.besthdcarsounds;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a live stream's SHOUTcast (v1) server for its status page, 7.html at the stream's base
 * address, whose body reads
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * On the main thread the callback gets the status; after a failure it gets onSourceFailed and
 * then TrackInfo.empty(), so the screen always hears back. A cancelled task reports nothing.
 */
public class StreamInfoTask extends AsyncTask<String, Void, TrackInfo> implements MetadataTask {
    /** The server could not be reached or read (the address included). */
    public static final int ERROR_CONNECTION = -1;
    /** The server answered with something that is not a status page. */
    public static final int ERROR_BAD_PAGE = -3;

    /** SHOUTcast v1 serves the status page only to browsers; others get the stream itself. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    /**
     * Used for connecting and for each read, so a silent server ends as ERROR_CONNECTION.
     */
    private static final int TIMEOUT_MS = 10000;
    /** The page is one short line; a longer answer is not a status page (or is the stream). */
    private static final int MAX_PAGE_CHARS = 8192;

    public interface TrackCallback {
        void onTrackInfo(TrackInfo info);

        void onSourceFailed(String url, int reason);
    }

    private final TrackCallback callback;
    private String url;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes the write visible on the
     * main thread.
     */
    private int failure;

    public StreamInfoTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            // The absolute path replaces the stream's own path and keeps its scheme, host and
            // port. A malformed address throws MalformedURLException, an IOException.
            page = fetch(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            failure = ERROR_CONNECTION;
            return null;
        }
        // An HTTP error and an unparsable page both end as ERROR_BAD_PAGE.
        TrackInfo info = page != null ? parse(page) : null;
        if (info == null) {
            failure = ERROR_BAD_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // doInBackground returns null only after setting failure.
        if (info == null) {
            callback.onSourceFailed(url, failure);
            info = TrackInfo.empty();
        }
        callback.onTrackInfo(info);
    }

    /** The page text, or null when the server answers with an HTTP error. */
    private static String fetch(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any status but 200 is treated as having no page, and the connection is still closed
            // in finally.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so up to 8192 + 1023 = 9215 chars may be
                // kept.
                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The status in a 7.html page, or null when the page has no body with six numbers and a song
     * title (which may itself hold commas).
     */
    static TrackInfo parse(String page) {
        // Lower-cased only to find the tags; the fields are cut from the original page, so the
        // title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The search starts at the opening tag. When that tag is missing, start is -1, which
        // searches from 0, and the check below rejects it.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps commas in the title: "5,1,9,100,40,128,Song, Part 2" gives the
        // title "Song, Part 2".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
