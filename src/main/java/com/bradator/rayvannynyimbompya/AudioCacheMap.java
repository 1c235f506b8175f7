/*
 * Keeps one CacheItem per source URI, holding state, file path, persisted flag and position, and
 * serializes the entries for AudioCacheSaver and AudioCacheLoader. Setters create entries on
 * demand through entry(). Reads return copies or defaults, so callers never hold a live item.
 * Callbacks are called after the items lock is released. The audio directory is static and shared
 * by every map, so setDirectory must run in the process before getNewPath is used.
 */
package com.bradator.rayvannynyimbompya;

import android.content.Context;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Audio cache entries of one cache file, keyed by source URI. All access is synchronized, since
 * the map is used from the main thread, the sync tasks and the cache helper services.
 */
public class AudioCacheMap {
    /** Shared empty map; never given callbacks. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Called when the map itself deletes an entry's file. */
    public interface CacheDeleteCallback {
        void onDeleteComplete(String key, String filePath, boolean success);
    }

    /** Directory of downloaded audio files, set by setDirectory. */
    private static String directory = "";

    /**
     * Its own monitor guards it; every public method that touches it locks it.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * setState reads this into a local and calls it outside the lock; it stays null on maps built
     * by the loader.
     */
    CacheStatusCallback statusCallback;
    CacheDeleteCallback deleteCallback;

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** Sets the audio directory to "audio" in the app's private files directory. */
    static void setDirectory(Context context) {
        directory = new File(context.getFilesDir(), "audio").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /** Returns a path in getDirectory(), named after the URI, used by no file and no entry. */
    public String getNewPath(String key) {
        String name = key.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        // A URI that ends in "/" or has nothing before its query leaves no name, so "audio" is
        // used.
        if (name.length() == 0) {
            name = "audio";
        }
        // usesPath scans the entries, which needs the lock.
        synchronized (items) {
            File file = new File(getDirectory(), name);
            // Tries name, then 1_name, 2_name and so on, skipping files already on disk and paths
            // already held by an entry.
            for (int i = 1; file.exists() || usesPath(file.getPath()); i++) {
                file = new File(getDirectory(), i + "_" + name);
            }
            return file.getPath();
        }
    }

    /**
     * The caller must hold the items lock; the cost grows with the number of entries.
     */
    private boolean usesPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(String key) {
        synchronized (items) {
            return items.containsKey(key);
        }
    }

    /** True for an entry in any state. */
    public boolean isDownloaded(String key) {
        return contains(key);
    }

    public String getFilePath(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            // A missing entry and a missing path both give an empty string, never null.
            return item != null && item.fileName != null ? item.fileName : "";
        }
    }

    public CacheItem.CacheState getState(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            // An unknown key reports NONE without creating an entry.
            return item != null ? item.state : CacheItem.CacheState.NONE;
        }
    }

    /** Returns a copy of the entry, or an empty item. */
    public CacheItem getItem(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            return item != null ? item.copy() : CacheItem.empty();
        }
    }

    /**
     * The caller must hold the items lock. An unknown key gets a default CacheItem, so the setters
     * can be called in any order.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (items) {
            entry(key).state = state;
        }
        // Called outside the lock, so the callback may call back into this map without
        // deadlocking.
        CacheStatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    /** A file at a replaced path is deleted and reported to deleteCallback. */
    public void setPath(String key, String path) {
        String oldPath;
        synchronized (items) {
            CacheItem item = entry(key);
            oldPath = item.fileName;
            item.fileName = path;
        }
        // Only a real change deletes a file: the same path, an empty or null old path, or a file
        // already gone does nothing. The delete and the callback run outside the lock.
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path)
                && new File(oldPath).exists()) {
            boolean success = new File(oldPath).delete();
            CacheDeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleteComplete(key, oldPath, success);
            }
        }
    }

    public void setPersisted(String key, boolean persisted) {
        synchronized (items) {
            entry(key).persisted = persisted;
        }
    }

    public void setProgress(String key, int position) {
        synchronized (items) {
            entry(key).progress = position;
        }
    }

    /**
     * Copies the entries of other into this map; other wins. An entry of other with no path and
     * not persisted, such as one set on a placeholder map while the file loaded, only carries its
     * state.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Other's entries are copied under its lock and then applied under this map's lock; the
        // two locks are never held at once, so merges in both directions cannot deadlock.
        Map<String, CacheItem> copies = other.copyItems();
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem old = items.get(entry.getKey());
                // Example: this map has k at /a, persisted, and other has k with no path, not
                // persisted, in state S; k keeps /a and persisted and takes S. Any other entry of
                // other replaces this map's entry whole.
                if (old != null && (item.fileName == null || item.fileName.length() == 0)
                        && !item.persisted) {
                    old.state = item.state;
                } else {
                    items.put(entry.getKey(), item);
                }
            }
        }
    }

    private Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        return copies;
    }

    /** Writes all entries: count, then per key the key, state, path, persisted and position. */
    final void write(DataOutput out) throws IOException {
        // A snapshot, so the count written matches the entries that follow even if the map changes
        // during the write.
        Map<String, CacheItem> copies = copyItems();
        out.writeInt(copies.size());
        for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            // writeUTF throws on null, so a missing path is written as an empty string; read gives
            // it back as empty, not null.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.persisted);
            out.writeInt(item.progress);
        }
    }

    /** Reads entries in the format of write. */
    final void read(DataInput in) throws IOException {
        // Entries read here overwrite entries with the same key. If the stream ends early or a
        // state name is unknown, the entries already read stay in the map.
        int count = in.readInt();
        synchronized (items) {
            for (int i = 0; i < count; i++) {
                CacheItem item = entry(in.readUTF());
                // valueOf throws IllegalArgumentException for a name that is not in CacheState,
                // and AudioCacheLoader reports that as ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.persisted = in.readBoolean();
                item.progress = in.readInt();
            }
        }
    }
}
