/*
 * Persists cache maps. onHandleIntent looks up the map registered under a file name and calls
 * save(), which AudioCacheUpdater also calls directly. startForeground() gives both helper
 * services the same notification. Because the service is started as a foreground service, it posts
 * that notification in onStartCommand, before the queued work runs. Replies go out by local
 * broadcast.
 */
package com.bradator.rayvannynyimbompya;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that app-private file and
 * replies SAVED or ERROR with FILENAME. Started with startForegroundService by AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.rayvannynyimbompya.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so go foreground at once
        startForeground(this, 1);
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as the error reply, so a missing map and a failed save both send ERROR.
        String action = "com.example.rayvannynyimbompya.AudioCacheSaver.broadcast.ERROR";
        // null when no map is registered under the name; the file is then left as it is.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                save(this, filename, map);
                action = "com.example.rayvannynyimbompya.AudioCacheSaver.broadcast.SAVED";
            } catch (Exception e) {
                // reply error
            }
        }
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Writes the map to a temporary file renamed over the cache file, so a failed save leaves the
     * old file whole. Synchronized, as AudioCacheUpdater saves from its own thread.
     */
    static synchronized void save(Context context, String filename, AudioCacheMap map)
            throws IOException {
        // getFileStreamPath resolves the bare name in the app's private files directory, the same
        // place openFileInput reads from.
        File file = context.getFileStreamPath(filename);
        File temp = context.getFileStreamPath(filename + ".tmp");
        // Writing to the .tmp sibling first means a reader of the real file never sees a
        // half-written map.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(temp)));
        try {
            map.write(out);
        } finally {
            // Closing flushes the buffer; an exception from close propagates and skips the rename.
            out.close();
        }
        // renameTo reports failure by returning false, so the failure is turned into an
        // IOException and callers reply ERROR.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to rename " + temp);
        }
    }

    /** Shows the notification of a cache helper on the "audio_cache" channel AudioCacheService made. */
    static void startForeground(Service service, int id) {
        // Built with a channel id, so on Android 8 and later the "audio_cache" channel must
        // already exist.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // The saver uses id 1 and the updater id 2, which keeps their notifications apart.
        service.startForeground(id, notification);
    }
}
