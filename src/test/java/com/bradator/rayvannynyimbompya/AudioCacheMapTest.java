/*
 * Checks AudioCacheMap.mergeFrom on two maps built by hand, then checks through AudioCacheService
 * that an entry set before any cache file is named survives the first setCurrentFile. The first
 * test covers three cases: a key holding only a state, a key with a full entry on both sides, and
 * a key present only in the incoming map.
 */
package com.bradator.rayvannynyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The merge rule of the cache map: the other map wins, but a bare state keeps the loaded file; and
 * the entries made before any file is set are merged into the first one.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void mergeTakesOtherEntriesButKeepsPathsUnderABareState() {
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setPath("a", "/cache/a.wav");
        loaded.setPersisted("a", true);
        loaded.setState("a", CacheItem.CacheState.DOWNLOADED);
        loaded.setPath("b", "/cache/b.wav");
        loaded.setState("b", CacheItem.CacheState.CANCELLED);
        // For "a" only a state is set here, with no path or persisted flag; for "b" this map holds
        // a full entry of its own; "c" is absent from the loaded map.
        AudioCacheMap placeholder = new AudioCacheMap(null);
        placeholder.setState("a", CacheItem.CacheState.PLAYING);
        placeholder.setPath("b", "/cache/1_b.wav");
        placeholder.setPersisted("b", true);
        placeholder.setState("b", CacheItem.CacheState.DOWNLOADED);
        placeholder.setState("c", CacheItem.CacheState.QUEUED);

        // The expected results are as follows: "a" takes PLAYING but keeps "/cache/a.wav" and
        // persisted; "b" takes this map's path, flag and DOWNLOADED; "c" is added as QUEUED.
        loaded.mergeFrom(placeholder);

        CacheItem a = loaded.getItem("a");
        assertEquals(CacheItem.CacheState.PLAYING, a.state);
        assertEquals("/cache/a.wav", a.fileName);
        assertTrue(a.persisted);
        CacheItem b = loaded.getItem("b");
        assertEquals(CacheItem.CacheState.DOWNLOADED, b.state);
        assertEquals("/cache/1_b.wav", b.fileName);
        assertTrue(b.persisted);
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getState("c"));
    }

    @Test
    public void firstFileSetKeepsTheUnnamedMapsEntries() {
        AppHost host = new AppHost();
        AudioCacheService service = host.service(AudioCacheService.class.getName());
        // The state is set while the service has no current file at all.
        service.setItemState("http://localhost:8296/a.wav", CacheItem.CacheState.QUEUED);
        service.setCurrentFile("first_cache.dat");
        // The state is read only after the host has pumped, so any work that the file switch hands
        // on has already run.
        host.pump();
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://localhost:8296/a.wav").state);
    }
}
