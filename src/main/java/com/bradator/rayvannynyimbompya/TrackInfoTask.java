/*
 * Fetches a stream server's status page on the worker thread, cuts out the body, splits it into
 * seven fields and parses the six numbers into a LoadResult. doInBackground records a failure as
 * an error code; onPostExecute reports that code and then still calls onLoaded.
 */
package com.bradator.rayvannynyimbompya;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page (7.html) of the Shoutcast server behind a live stream URL. Its body is
 * one comma-separated line: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate, song title. The callback runs on the main thread and always ends
 * with onLoaded, given LoadResult.empty() after an onError.
 */
final class TrackInfoTask extends PlaylistAsyncTask<String, LoadResult> {

    interface LoadCallback {
        void onLoaded(LoadResult loadResult);

        /**
         * @param url the stream URL that gave no usable status page
         * @param code -1 when no page could be read, -3 when the page held no status line
         */
        void onError(String url, int code);
    }

    /**
     * The limit is checked before each 1024-char read, so the page can go past it by one buffer:
     * 8000 + 1024 = 9024 chars.
     */
    private static final int MAX_PAGE_CHARS = 8192;

    private final LoadCallback callback;
    private String url;
    /**
     * Set, like url, on the worker thread and read in onPostExecute; it means something only when
     * the result is null.
     */
    private int errorCode;

    TrackInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = readStatusPage(url);
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -1;
            return null;
        }

        // Lowercased only to find the tags in any case; the cut itself is taken from the original
        // text.
        String lowerPage = page.toLowerCase(Locale.US);
        int start = lowerPage.indexOf("<body>");
        int end = lowerPage.indexOf("</body>");
        // Unless both tags are present in that order, the whole text is parsed.
        if (start >= 0 && end > start) {
            page = page.substring(start + "<body>".length(), end);
        }

        // The song title is the rest of the line, commas included.
        String[] fields = page.trim().split(",", 7);
        // Example: "5,1,10,100,3,128,Artist - Song, Live" gives seven fields, the last being
        // "Artist - Song, Live"; six or fewer commas give code -3.
        if (fields.length < 7) {
            errorCode = -3;
            return null;
        }
        try {
            // fromHtml turns entities such as &amp; back into characters before the trim.
            LoadResult result = new LoadResult(Html.fromHtml(fields[6]).toString().trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            callback.onError(url, errorCode);
            result = LoadResult.empty();
        }
        callback.onLoaded(result);
    }

    /** Fetches http://host:port/7.html of the stream's server. */
    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Keeps the protocol, host and port; a URL without a port gives -1, which URL treats as
        // the protocol's default port.
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            // The server sends the audio stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // With these limits, a silent server ends as code -1 instead of holding the task.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + statusPage);
            }

            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            reader.close();
            return page.toString();
        } finally {
            // disconnect runs on every path, including a bad status or a read error.
            connection.disconnect();
        }
    }
}
