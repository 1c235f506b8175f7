/*
 * Two static flags that both start true and have no setter in this class, so isEnabled and
 * isAutoDownloadEnabled always return true.
 */
package com.bradator.rayvannynyimbompya;

/** Audio cache settings. The app has no settings screen, so these keep their defaults. */
public final class CachePreferences {
    private static boolean enabled = true;
    private static boolean autoDownloadEnabled = true;

    private CachePreferences() {
    }

    /** Downloads and deletes are refused when false. */
    public static boolean isEnabled() {
        return enabled;
    }

    /** Queued downloads are started again by the cache sync tasks. */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
