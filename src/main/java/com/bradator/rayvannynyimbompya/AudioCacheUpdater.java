/*
 * Updates a single entry of a cache file from outside the service's current map: it finds the map,
 * marks the key downloaded at its path, saves the whole file and replies. Requests run one at a
 * time on the IntentService thread. save() is synchronized, so a write of the same file by
 * AudioCacheSaver is serialized with this one.
 */
package com.bradator.rayvannynyimbompya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a download that finished for a cache file that is no longer current: in the map of
 * AUDIO_CACHE_FILENAME (registered, else loaded from the file) KEY becomes DOWNLOADED at PATH and
 * persisted, and the file is saved. Replies SAVED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService by AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so go foreground at once
        AudioCacheSaver.startForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is ignored and gets no reply.
        if (intent == null || !"com.example.rayvannynyimbompya.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.example.rayvannynyimbompya.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.rayvannynyimbompya.extra.KEY");
        final String path = intent.getStringExtra("com.example.rayvannynyimbompya.extra.PATH");
        String action;
        try {
            // A registered map is changed in place, so every holder of that map sees the update.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, an empty map makes this download the file's first entry.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath runs first and deletes a different file the key pointed to before. Persisted
            // and state follow, so a status callback, if the map has one, fires only after the
            // path and flag are set.
            map.setPath(key, path);
            map.setPersisted(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            action = "com.example.rayvannynyimbompya.AudioCacheUpdater.broadcast.SAVED";
        } catch (Exception e) {
            action = "com.example.rayvannynyimbompya.AudioCacheUpdater.broadcast.ERROR";
        }
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so a receiver can match the reply to its KEY and read
        // AUTOPLAY.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
