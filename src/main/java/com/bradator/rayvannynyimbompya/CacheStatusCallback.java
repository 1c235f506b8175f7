/*
 * One callback that receives an entry's key and its new CacheState.
 */
package com.bradator.rayvannynyimbompya;

/** Receives state changes of audio cache entries. */
public interface CacheStatusCallback {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
