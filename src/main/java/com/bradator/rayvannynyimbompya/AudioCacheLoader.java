/*
 * Works as a queued worker: each start intent's file is read into a fresh AudioCacheMap by load(),
 * the map is handed to AudioCacheService, and a local broadcast reports the outcome. IntentService
 * handles requests one at a time on its own thread, so two loads never overlap. AudioCacheUpdater
 * also calls load() directly when no map is registered for a file.
 */
package com.bradator.rayvannynyimbompya;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache file (app-private, by bare file name) into a new AudioCacheMap, registers
 * it with AudioCacheService under the file name and replies LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE echoed. Started only by AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.rayvannynyimbompya.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.rayvannynyimbompya.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts a load whenever it sets its current file, before it downloads,
        // so the audio directory of the maps is set here.
        AudioCacheMap.setDirectory(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no file to load and no file name to reply with.
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // registerCache is reached only if load returns, so a missing or unreadable file
            // leaves the service's map for this name untouched.
            AudioCacheService.registerCache(filename, load(this, filename));
            action = "com.example.rayvannynyimbompya.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.example.rayvannynyimbompya.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            action = "com.example.rayvannynyimbompya.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // Defaults to false when the request did not set it.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Reads the cache file written by AudioCacheSaver.save into a map without callbacks. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)));
        try {
            // No delete callback, so a path replaced on this map deletes the old file without any
            // report.
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        } finally {
            // Closing in finally releases the file even when read throws on a truncated or corrupt
            // file.
            in.close();
        }
    }
}
