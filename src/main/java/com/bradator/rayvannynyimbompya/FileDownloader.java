/*
 * IntentService queues the requests and handles them one at a time on one worker thread, while
 * onStartCommand runs earlier on the main thread. The two threads share only the synchronized
 * cancelled set. A request first checks for a cancel, then sends DOWNLOADING, follows redirects,
 * checks the status and content type, and streams into the .part file with throttled PROGRESS.
 * After the rename it sends DOWNLOADED with the autoplay extras. Any exception deletes the partial
 * file and ends in ERROR.
 */
package com.bradator.rayvannynyimbompya;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, for AudioCacheService. The file is written
 * to TO_PATH + ".part" and renamed when complete, so only a whole download is found at TO_PATH.
 * Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each echoing
 * AUDIO_CACHE_FILENAME. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.rayvannynyimbompya.FileDownloader.action.CANCEL";
    /**
     * reply appends the kind to this prefix, for example BROADCAST + "ERROR".
     */
    private static final String BROADCAST = "com.example.rayvannynyimbompya.FileDownloader.broadcast.";
    /**
     * These three extras are echoed back in every reply so that a receiver can match it to its
     * request.
     */
    private static final String EXTRA_FROM_URI = "com.example.rayvannynyimbompya.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.rayvannynyimbompya.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.rayvannynyimbompya.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.example.rayvannynyimbompya.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.example.rayvannynyimbompya.extra.AUTOPLAY_INTENT";

    /** URIs to stop, added on the main thread and taken by the download of that URI. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * IntentService names its worker thread with this string.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is flagged here, on the main thread, because onHandleIntent would only see it after
     * the running download. It is still queued; if no download took the flag by then, it replies
     * CANCELLED itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is added before super.onStartCommand queues the intent, so it is already
            // set when the worker next checks.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and sends no broadcast.
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (cancelled.remove(fromUri)) {
            // cancelled before it started, or a CANCEL no download took
            send(reply("CANCELLED", intent));
            return;
        }
        // A CANCEL whose flag the running download already took ends here silently, because that
        // download already replied CANCELLED.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // For a TO_PATH of /x/a.mp3 the data is written to /x/a.mp3.part.
        final File temp = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            send(reply("DOWNLOADING", intent));
            URL url = new URL(fromUri);
            // follow redirects, also between http and https
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(false);
                String accept = intent.getStringExtra("com.example.rayvannynyimbompya.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // The loop stops on any code outside 3xx, on a 3xx with no Location, or after five
                // followed redirects; a sixth 302 is kept and then fails the 2xx check as "HTTP
                // 302 ...".
                if (code / 100 != 3 || location == null || redirects >= 5) {
                    break;
                }
                // A relative Location is resolved against the current URL.
                url = new URL(url, location);
                // Each replaced connection is closed here, and the last one in the finally block.
                connection.disconnect();
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                // The finally block still disconnects after this return.
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.example.rayvannynyimbompya.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, without parameters and in lower case, so
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg"; a missing header or list skips
            // the check.
            if (type != null && unacceptable != null && unacceptable.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }
            // getContentLength gives -1 when the length is unknown; max turns that into 0, so
            // PROGRESS then reports TOTAL_BYTES 0.
            long total = Math.max(0, connection.getContentLength());
            long bytes = 0;
            // Starting at 0 means the first chunk always sends PROGRESS, and after that at most
            // one is sent every 500 ms.
            long progressTime = 0;
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs once per chunk, so a cancel acts on the next read, up to 8192
                    // bytes later or after a read that waits up to the 30 s timeout.
                    if (cancelled.remove(fromUri)) {
                        // The stream is closed before the partial file is deleted; the finally
                        // block below closes it again.
                        out.close();
                        temp.delete();
                        send(reply("CANCELLED", intent));
                        return;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (System.currentTimeMillis() - progressTime >= 500) {
                        progressTime = System.currentTimeMillis();
                        Intent progress = reply("PROGRESS", intent);
                        progress.putExtra("com.example.rayvannynyimbompya.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.example.rayvannynyimbompya.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // The rename runs only after the whole body was read, so TO_PATH never holds a partial
            // file; a failed rename reaches the catch, which deletes temp and sends ERROR.
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to rename " + temp + " to " + file);
            }
            Intent downloaded = reply("DOWNLOADED", intent);
            // Autoplay defaults to false, and the PendingIntent is passed on unchanged, as null
            // when it is absent.
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            send(downloaded);
        } catch (Exception e) {
            temp.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast of the given kind echoing FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. */
    private static Intent reply(String kind, Intent request) {
        final Intent intent = new Intent(BROADCAST + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent error = reply("ERROR", request);
        error.putExtra("com.example.rayvannynyimbompya.extra.ERROR_MESSAGE", message);
        send(error);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app's process.
     */
    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
