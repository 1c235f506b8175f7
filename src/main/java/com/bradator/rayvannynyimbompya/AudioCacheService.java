/*
 * Keeps a map of downloaded audio items for one current cache file, starts helper services
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) by intent, and reacts to
 * their local broadcasts by updating item states, the download notification and a set of pending
 * keys. Clients either bind and call the public methods on this instance or send action intents to
 * onStartCommand, and results go back out as local broadcasts plus an optional status listener. A
 * static registry keyed by cache filename holds maps so that switching files can reuse one already
 * loaded. Each started download raises activeDownloads and puts the service in the foreground.
 * Each counted finish lowers it, and at zero the cache is saved if it changed and the foreground
 * notification is removed.
 */
package com.bradator.rayvannynyimbompya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service to manage downloading audio files to local cache.
 * <p>Status and progress messages are broadcast by local broadcaster. */
public class AudioCacheService extends Service implements MetadataLoader {
    /**
     * Raised once per download actually queued in startDownload. Lowered by a DOWNLOADED,
     * CANCELLED or ERROR broadcast from the downloader or updater when that item is current or
     * pending. It is clamped back to zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads; // count of active downloads from FileDownloader
    /**
     * Package-visible and assigned in onCreate; every status broadcast this class sends or
     * receives goes through it, so onCreate must run before any receiver or send is used.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcaster;
    /**
     * Each of the four receivers is created and registered in onCreate only while its field is
     * null, and unregistered and nulled in onDestroy, so a receiver is never registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Used only for progress updates; the first notification of a download is shown through
     * startForeground instead.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so each progress update edits the same
     * builder and keeps its title, icon and flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    /** Track timestamp for last cache change. **/
    private long lastChangeTime;
    /** Track timestamp for last cache save. **/
    private long lastSaveTime;
    /**
     * Filename of the save in flight, or "" when none; startSaver refuses a second save of this
     * same name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFileName;
    /**
     * Filename of the plain load in flight, or "" when none; startLoader skips a repeat of this
     * name, and the loader's FILE_NOT_FOUND, CANCELLED and ERROR broadcasts count only when they
     * carry it.
     */
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver starts a load for this name once the current save ends,
     * in any of its three outcomes, and then clears it.
     */
    private String queuedFileName = "";
    /**
     * Key of the cache file that the cache field belongs to, with "" meaning the map has no file
     * yet. It is the default filename for SAVE_CACHE and LOAD_CACHE, and it is stamped on
     * downloader intents so that results can be matched to the map that asked for them.
     */
    private String currentFileName = "";
    /** Map of file key to associated audio cache map */
    private static Map<String, AudioCacheMap> cacheMaps;
    /** Callback for file deletion. */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        // AudioCacheMap reports finished deletions here; success becomes a DELETED broadcast with
        // key and path, failure a per-file ERROR broadcast with a localized message naming the
        // path.
        @Override
        public final void onDeleteComplete(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /** Cache for state of current file. */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);
    /** Callback to receive status changes from loader. */
    private CacheStatusCallback statusCallback = new CacheStatusCallback() {
        // Each state change stamps lastChangeTime, so the next saveIfChanged or ONLY_IF_CHANGED
        // save writes the map. It is then broadcast with the enum name as text and the item key,
        // and finally passed to the client listener if one is set.
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            // track changes since last save
            lastChangeTime = System.currentTimeMillis();
            // broadcast status change
            final Intent intent = new Intent();
            intent.setAction("com.example.rayvannynyimbompya.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.rayvannynyimbompya.extra.STATUS", state.name());
            intent.putExtra("com.example.rayvannynyimbompya.extra.FILE", key);
            localBroadcaster.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };
    /** Status listener from client. **/
    private CacheStatusCallback externalListener;
    /** Local set of pending file keys, to verify broadcasts downloaded by service. */
    private Set<String> pendingDownloads;

    /**
     * Bound clients get a binder wrapping this same instance, so they call the public methods
     * directly on the live service and its current map.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Everything below must be in place before the first broadcast or client call, since the
        // receivers and public methods read localBroadcaster, cache and the notification fields
        // without further setup.
        super.onCreate();

        // create local broadcaster and manager
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the id "audio_cache" must match the one
        // passed to the builder in getNotificationBuilder. Low importance, no lights, vibration or
        // badge, and secret lock-screen visibility keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create audio download channel
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create empty cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // The field initializer has already built a map, so a new one is made only when the
            // field is null or holds the EMPTY sentinel. The status callback is attached
            // afterwards either way, so every state change is timestamped and rebroadcast.
            cache = new AudioCacheMap(deleteCallback);
        }
        // listen for state changes
        cache.statusCallback = statusCallback;

        // register receiver for FileDownloader broadcasts
        if (downloaderReceiver == null) {
            // The five FileDownloader result actions all route to one receiver, which tells them
            // apart by action.
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.rayvannynyimbompya.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.rayvannynyimbompya.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.rayvannynyimbompya.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.rayvannynyimbompya.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.rayvannynyimbompya.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // listen for AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.rayvannynyimbompya.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.rayvannynyimbompya.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.rayvannynyimbompya.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, intentFilter);
                // Starting from "" keeps the equals checks in startSaver and the saver receiver
                // working before any save has run.
                savingFileName = "";
            }
        }
        // listen for AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.rayvannynyimbompya.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.rayvannynyimbompya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.rayvannynyimbompya.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.rayvannynyimbompya.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for loads, so startLoader's duplicate check and the loader receiver
                // start from no load in flight.
                loadingFileName = "";
            }
        }
        // listen for updater broadcasts
        if (updaterReceiver == null) {
            // The updater reports the outcome of writing a download into a cache file that was not
            // current when the download finished.
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.rayvannynyimbompya.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.rayvannynyimbompya.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.rayvannynyimbompya.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are compared one by one; an unknown action falls through and does nothing, and
        // START and SET_ITEM are accepted but change nothing.
        String action = intent.getAction();
        if (action.equals("com.example.rayvannynyimbompya.AudioCache.action.START")) {
            // assume running
        } else if (action.equals("com.example.rayvannynyimbompya.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.example.rayvannynyimbompya.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra, or an empty one, the current file's name is used; if both
            // are empty, startSaver later ignores the request.
            String filename = intent.getStringExtra("com.example.rayvannynyimbompya.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                && currentFileName != null && currentFileName.length() > 0) {
                // find current filename
                filename = currentFileName;
            }
            // A request without ONLY_IF_CHANGED always saves, since false == false holds. With the
            // flag true, it saves only when lastChangeTime is later than lastSaveTime, so a map
            // untouched since the last SAVED broadcast is not written again.
            if (intent.getBooleanExtra("com.example.rayvannynyimbompya.extra.ONLY_IF_CHANGED", false) == false
                || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.rayvannynyimbompya.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; startLoader then skips an empty name or one already
            // loading.
            String filename = intent.getStringExtra("com.example.rayvannynyimbompya.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                && currentFileName != null && currentFileName.length() > 0) {
                // find current filename
                filename = currentFileName;
            }
            startLoader(filename);
        } else if (action.equals("com.example.rayvannynyimbompya.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false; the autoplay PendingIntent, if present, is
            // carried through the downloader and sent when the file arrives.
            String fromUri = intent.getStringExtra("com.example.rayvannynyimbompya.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.rayvannynyimbompya.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY",
                    false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY_INTENT");
            // start download
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.rayvannynyimbompya.AudioCache.action.DELETE")) {
            // The result of deleteCachedFile is ignored here; the outcome reaches clients as a
            // DELETED or ERROR broadcast.
            final String fromUri = intent.getStringExtra("com.example.rayvannynyimbompya.extra.FROM_URI");
            // delete stored file
            deleteCachedFile(fromUri);
        }

        // Not sticky, so if the process is killed the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // unregister receivers
        if (downloaderReceiver != null) {
            // Receivers go first so no broadcast arrives while the service is being torn down.
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save audio cache as needed
        saveIfChanged();
        // remove strong references to local vars
        if (cache != null) {
            // Save before clearing, because saveIfChanged needs the map. The map may stay in the
            // static registry after the service is gone, so its callbacks are cleared to stop it
            // calling into this destroyed instance.
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        // From here on the public accessors see a null map and return their empty defaults.
        cache = null;

        // call super
        super.onDestroy();
    }

    public final void setCurrentFile(String filename) {
        // Switches the current map. An empty name is ignored, and a null name is not allowed. The
        // same name as current returns at once. Without a previous file name, the unnamed map's
        // entries are merged into the new file's map. Otherwise the old map is registered and
        // saved under its old name before switching. Example: current "a", call with "b": register
        // "a", start the saver for "a" with the old map, then make "b" current. The order matters
        // because saveCache reads the cache field.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    // already current
                    return;
                }
                if (currentFileName == null
                        || currentFileName.length() <= 0) {
                    // no previous file, merge current cache into new one
                    setCurrentCache(filename, true);
                    return;
                }
                // register old cache
                registerCache(currentFileName, cache);
                // save old key
                saveCache(currentFileName);
            }
            // set to loaded or empty map
            setCurrentCache(filename, false);
        }
    }

    public final void loadIfNotMissing(String filename) {
        // Merges another cache file into the current map unless that file was earlier flagged as
        // not found or is the current file itself.
        if (filename.length() > 0) {
            boolean missing = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPrefs != null) {
                    // The flag is stored under "notfound_" plus the filename in the private
                    // "AudioCacheService" preferences and is written by markAsNotFound.
                    missing = sharedPrefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!missing) {
                if (!filename.equals(currentFileName)) {
                    // queue merge of file cache
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.example.rayvannynyimbompya.extra.FILENAME", filename);
                    intent.putExtra("com.example.rayvannynyimbompya.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    public final boolean downloadFile(String fromUri) {
        // Plain download with no overwrite and no autoplay; see startDownload for the return
        // value.
        return startDownload(fromUri, false, false, null);
    }

    public final boolean startDownload(String fromUri, boolean overwrite,
                              boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true in three cases: the key is already pending, the file is already on disk, or
        // a download was queued. It returns false when the map is null, the URI is null or empty,
        // or caching is disabled. The pending check comes first so that a repeated request cannot
        // raise activeDownloads twice for one key.
        if (isPendingDownload(fromUri)) {
            // already downloading
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an entry whose file still exists short-circuits: it is marked
            // READY and ALREADY_IN_CACHE is broadcast with its path. An entry whose file is gone
            // falls through and is downloaded again.
            if (overwrite == false) {
                if (cache.contains(fromUri)) {
                    String filePath = cache.getFilePath(fromUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        // mark as ready if file found
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        // broadcast already in cache
                        final Intent intent = new Intent();
                        intent.setAction("com.example.rayvannynyimbompya.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", fromUri);
                        intent.putExtra("com.example.rayvannynyimbompya.extra.TO_PATH", filePath);
                        localBroadcaster.sendBroadcast(intent);
                        return true;
                    }
                }
            }
            // With caching disabled nothing is queued and the method returns false, even for a
            // valid URI.
            if (CachePreferences.isEnabled()) {
                // increment download count and start foreground
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count is raised and the notification started only for a download that is
                // started. The id matches the progress notify(), so progress updates replace this
                // notification rather than adding one.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                // queue download
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // The directory must exist before the downloader writes into it; mkdirs returns
                // false when it already exists, so its result is not used.
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                // A new path is generated and stored in the entry first, and TO_PATH is then read
                // back from the map, so the downloader writes exactly where the map expects the
                // file.
                String filePath = cache.getNewPath(fromUri);
                cache.setPath(fromUri, filePath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.rayvannynyimbompya.extra.TO_PATH",
                        cache.getFilePath(fromUri));
                intent.putExtra("com.example.rayvannynyimbompya.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY", autoplay);
                // The current file's name is stamped on the request. If the current file changes
                // before the result arrives, the receiver sees a non-current name and passes the
                // download to AudioCacheUpdater for that file.
                intent.putExtra("com.example.rayvannynyimbompya.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                intent.putExtra("com.example.rayvannynyimbompya.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.rayvannynyimbompya.extra.OVERWRITE", false);
                // disallow html responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.rayvannynyimbompya.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // The key is marked pending only after the downloader is started, and it stays
                // pending until a finishing broadcast for it is counted.
                startService(intent);
                // mark as pending
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false for a null map, an empty URI, disabled caching or an entry not in the map,
        // and true otherwise. With an existing file, the delete runs asynchronously and its
        // outcome is broadcast later. With the file missing, the entry is marked not persisted and
        // READY at once. With no stored path, nothing changes, but the method still reports
        // success.
        if (cache != null && fromUri != null && fromUri.length() > 0
                && CachePreferences.isEnabled() && cache.contains(fromUri)) {
            // delete stored file
            final String filePath = cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The map is captured so that the callback updates the map the delete was made
                    // against, even if the cache field changes before it runs.
                    final AudioCacheMap deletedFrom = cache;
                    FileDeleteTask.FileDeleteCallback callback =
                            new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean result) {
                            // Uses the map the delete was asked of, even after setCurrentFile or
                            // onDestroy. READY lets startDownload fetch the file again.
                            if (result == true) {
                                // file no longer stored
                                deletedFrom.setPersisted(fromUri, false);
                                // allow re-download attempts
                                deletedFrom.setState(fromUri, CacheItem.CacheState.READY);
                                // broadcast deleted
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                // broadcast delete error
                                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file,
                                        filePath));
                            }
                        }
                    };
                    // The task receives only the path; the entry is updated in the callback once
                    // the delete result is known.
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(callback);
                    fileDeleteTask.execute(filePath);
                    return true;
                } else {
                    // no longer persisted or downloaded
                    cache.setPersisted(fromUri, false);
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            // assume deleted
            return true;
        }
        // invalid item
        return false;
    }

    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled. The counter and pending set are not
        // touched here; they are updated when FileDownloader's CANCELLED broadcast comes back with
        // this filename stamp.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // cancel download if downloading/queued
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.example.rayvannynyimbompya.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.rayvannynyimbompya.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.rayvannynyimbompya.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // send cancellation command to FileDownloader
                startService(intent);
            }
        }
    }

    /** Set progress of current file entry. */
    public final void setItemProgress(String fromUri, int progress) {
        // These accessors act on the current map only and become no-ops, or return empty defaults,
        // once onDestroy has nulled it.
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }
    /** Set state of current file entry. */
    public final void setItemState(String fromUri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }
    /** Set persisted state of current file entry. */
    public final void setItemPersisted(String fromUri, boolean persisted) {
        if (cache != null) {
            cache.setPersisted(fromUri, persisted);
        }
    }
    /** Return corresponding cache item from current map. */
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        // An empty item rather than null, so callers can read it without a null check after the
        // service has been destroyed.
        return CacheItem.empty();
    }
    /** Return if file for item is downloaded. */
    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }
    /** Return if item is in the current cache. */
    public final boolean containsItem(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }
    /** Return file path for downloaded item. */
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        // An empty string rather than null when there is no map.
        return "";
    }
    private static void markAsNotFound(Context context, String filename) {
        // Static so that it takes any context; the flag it sets makes loadIfNotMissing skip this
        // filename from then on. apply writes asynchronously without blocking the caller.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * When filename has no registered map, an empty one (with merge, the current one) is made
     * current, registered, and the loader is started. Its LOADED broadcast calls back here with
     * merge true. If the registry then holds a different map, changes made to this placeholder in
     * the meantime are merged into it. currentFileName is set last but still before any loader broadcast can arrive, because
     * local broadcasts are delivered later on the main thread.
     */
    private void setCurrentCache(String filename, boolean merge) {
        // A map already in the registry is reused as it is; otherwise a placeholder is installed
        // and filled once the loader reports back.
        AudioCacheMap newCache = getCacheMap(filename);
        // assign to current cache
        if (newCache == null) {
            // Merging keeps the unnamed map and its entries as the new file's placeholder.
            if (!merge || cache == null) {
                // Without merge, a fresh empty map is used, while with merge the existing unnamed
                // map becomes the placeholder and keeps its entries.
                cache = new AudioCacheMap(deleteCallback);
            }
            cache.statusCallback = statusCallback;
            // update map registry
            registerCache(filename, cache);
            // load cache from file
            startLoader(filename);
        } else {
            // A registered map may hold callbacks cleared by an earlier onDestroy or set by
            // another instance, so this service's callbacks are attached again.
            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = statusCallback;
            // Example: the placeholder gained an entry while the loader ran, and the loaded map
            // now in the registry lacks it; mergeFrom copies it across before the loaded map
            // replaces the placeholder.
            if (merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // assign current key
        currentFileName = filename;
    }

    final boolean isPendingDownload(String fromUri) {
        // A null set counts as empty, and so does a null key.
        return (pendingDownloads != null && fromUri != null
                && pendingDownloads.contains(fromUri));
    }

    private void markPending(String fromUri) {
        // The set is created on first use, and the receivers set it back to null when it empties;
        // adding a key twice leaves a single entry.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the channel made in onCreate. Only-alert-once keeps repeated
            // progress updates silent, and ongoing keeps the notification from being swiped away
            // while downloads run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                        "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public static void registerCache(String filename, AudioCacheMap cache) {
        // The registry is static and shared across service instances. An empty or null filename is
        // ignored, and a null map removes the entry instead, because ConcurrentHashMap rejects
        // null values.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            // put cache in static registry by key
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /** Retrieve registered cache map by its key. */
    public static AudioCacheMap getCacheMap(String filename) {
        // Null for an empty name, an empty registry or an unregistered name; setCurrentCache
        // treats null as a cue to load from file.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    private void saveCache(String filename) {
        // Always saves the map that is current at the time of the call, under whatever name is
        // given, so callers must save before switching maps.
        startSaver(filename, cache);
    }

    final void startLoader(String filename) {
        // Null or empty names and a repeat of the load in flight are skipped. A name queued to
        // load after a save is cleared once its load starts here.
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.rayvannynyimbompya.extra.FILENAME", filename);
            // Set before the service starts, so the loader's FILE_NOT_FOUND, CANCELLED and ERROR
            // broadcasts for this name are accepted.
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }
    // internal methods for receivers and tasks

    /** Broadcast downloaded item. */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // broadcast downloaded to current cache
        final Intent intent = new Intent();
        // Sent both for downloads into the current map and for downloads that AudioCacheUpdater
        // wrote into another file.
        intent.setAction("com.example.rayvannynyimbompya.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.rayvannynyimbompya.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }
    /** Broadcast cancellation of load/save of file cache. */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        // Used for both cancelled loads and cancelled saves; only the filename tells them apart.
        intent.setAction("com.example.rayvannynyimbompya.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.rayvannynyimbompya.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }
    /** Broadcast loaded file cache. */
    final void broadcastLoaded(String filename) {
        // broadcast loaded to current cache
        final Intent intent = new Intent();
        // Sent after the loaded map is in place, so a client reacting to it reads the new entries.
        intent.setAction("com.example.rayvannynyimbompya.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.rayvannynyimbompya.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }
    /** Broadcast that download is deleted. */
    final void broadcastDeleted(String fromUri, String toPath) {
        // broadcast download deleted
        final Intent intent = new Intent();
        intent.setAction("com.example.rayvannynyimbompya.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.rayvannynyimbompya.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }
    /** Broadcast an error for one file. */
    final void broadcastFileError(String fromUri, String errorMessage) {
        // broadcast error for file
        final Intent intent = new Intent();
        intent.setAction("com.example.rayvannynyimbompya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.rayvannynyimbompya.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.rayvannynyimbompya.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(intent);
    }
    /** Broadcast general error for current cache. */
    final void broadcastError() {
        // broadcast general error current cache
        final Intent intent = new Intent();
        // Shares the ERROR action with broadcastFileError but carries an empty FILE and no
        // message, which is how a listener can tell a general failure from a per-file one.
        intent.setAction("com.example.rayvannynyimbompya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.rayvannynyimbompya.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }
    /** Save audio cache only if changes based on state change event listener. */
    private void saveIfChanged() {
        // Saves the current map under the current name; startSaver drops the request when there is
        // no current name or a save of that name is in flight.
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }
    /** Return if changes since last cache save. */
    private boolean hasChangedSinceSave() {
        // return if changes since last save
        return (lastChangeTime > lastSaveTime);
    }
    private void startSaver(String filename, AudioCacheMap cache) {
        // The intent carries only the filename, and registering first places this map in the
        // static registry under that name before the saver starts.
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // register cache in map
            registerCache(filename, cache);
            // save cache to new key
            intent.putExtra("com.example.rayvannynyimbompya.extra.FILENAME", filename);
            // Set before starting, so a second save of the same name is refused until SAVED,
            // CANCELLED or ERROR for it arrives.
            savingFileName = filename;
            // Started as a foreground service, since from Android O a service started from the
            // background must be; the saver has to call startForeground promptly.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }
    // broadcast receivers

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results are matched to the current map by the filename stamped on the download
            // request. A result from another file is still applied to the current map when that
            // map already has the item downloaded. A DOWNLOADED result from another file is also
            // forwarded to AudioCacheUpdater.
            final String action = intent.getAction();
            // compare filename to current cache
            boolean isCurrent = false;
            String filename = intent.getStringExtra("com.example.rayvannynyimbompya.extra.AUDIO_CACHE_FILENAME");
            // A missing stamp never counts as current, and neither does one equal to an older
            // current name.
            if (filename != null && filename.equals(currentFileName)) {
                isCurrent = true;
            }
            if ("com.example.rayvannynyimbompya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // broadcast downloading to current cache
                final String fromUri = intent.getStringExtra("com.example.rayvannynyimbompya.extra.FROM_URI");
                // Receivers are unregistered before onDestroy clears the map, so cache is non-null
                // whenever this runs.
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cache.isDownloaded(fromUri))) {
                    String filePath = intent.getStringExtra("com.example.rayvannynyimbompya.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Re-marking keeps the key pending, so its finishing broadcast will still be
                    // counted.
                    markPending(fromUri);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.rayvannynyimbompya.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.example.rayvannynyimbompya.extra.TO_PATH", filePath);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.example.rayvannynyimbompya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // broadcast download to current cache
                final String fromUri = intent.getStringExtra("com.example.rayvannynyimbompya.extra.FROM_URI");
                // Nothing can be updated or forwarded without a key, so the broadcast is dropped.
                if (fromUri == null || fromUri.length() == 0) {
                    // no download key
                    return;
                }
                if (isCurrent || cache.isDownloaded(fromUri)) {
                    String filePath = intent.getStringExtra("com.example.rayvannynyimbompya.extra.TO_PATH");
                    // Persisted is set before the state change, so listeners notified of
                    // DOWNLOADED see an entry already flagged as stored.
                    cache.setPersisted(fromUri, true);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY",
                            false)) {
                        // send autoplay intent, e.g. load into player
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.example.rayvannynyimbompya.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent only skips autoplay; the download is
                                // still recorded and broadcast.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // intent cancelled, ignore
                            }
                        }
                    }
                    // track for download decrement
                    boolean decrement = isCurrent || isPendingDownload(fromUri);
                    // decrement is computed before the key is removed, because isPendingDownload
                    // reads the same set; the set is dropped to null when it empties.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, filePath);
                    // Example: two downloads raise the count to 2. The first DOWNLOADED lowers it
                    // to 1, and the second to 0, which saves the changed map and removes the
                    // notification.
                    if (decrement) {
                        activeDownloads--;
                        // Clamping at zero keeps an extra counted broadcast from pushing the count
                        // negative for the next download.
                        if (activeDownloads <= 0) {
                            // save after all downloads have finished
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when the block above also ran for an item downloaded in the current
                // map, so a download stamped with another file updates that file as well.
                if (!isCurrent) {
                    // update entry in external cache
                    final String filePath = intent.getStringExtra(
                            "com.example.rayvannynyimbompya.extra.TO_PATH");
                    // The updater is started only with a filename, a key and a path; with no
                    // stamped filename the result is not forwarded.
                    if (filename != null && filename.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && filePath != null && filePath.length() > 0) {
                        final Intent updaterIntent = new Intent(
                                "com.example.rayvannynyimbompya.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // put current intent extras
                        if (intent != null) {
                            // All downloader extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, so the updater's SAVED broadcast can trigger
                            // autoplay after the write.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        // put common values
                        updaterIntent.putExtra("com.example.rayvannynyimbompya.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.example.rayvannynyimbompya.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.example.rayvannynyimbompya.extra.PATH", filePath);
                        // Started as a foreground service, as with the saver.
                        android.support.v4.content.ContextCompat.startForegroundService(
                                AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.example.rayvannynyimbompya.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // show progress for current cache
                final String fromUri = intent.getStringExtra("com.example.rayvannynyimbompya.extra.FROM_URI");
                // Progress is shown only for the current map or already-downloaded items; other
                // progress broadcasts are dropped.
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cache.isDownloaded(fromUri))) {
                    long bytesDownloaded = intent.getLongExtra(
                            "com.example.rayvannynyimbompya.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra(
                            "com.example.rayvannynyimbompya.extra.TOTAL_BYTES", 0);
                    // show filename
                    String displayName = "";
                    // The display name is the text after the last '/', or after the last '\' when
                    // there is no '/'. Example: "/files/audio/a1.mp3" gives "a1.mp3"; a path with
                    // no separator is shown whole, and a missing path shows "".
                    String filePath = intent.getStringExtra("com.example.rayvannynyimbompya.extra.TO_PATH");
                    if (filePath != null) {
                        displayName = filePath;
                        int cutPos = filePath.lastIndexOf('/');
                        if (cutPos < 0) {
                            cutPos = filePath.lastIndexOf('\\');
                        }
                        if (cutPos >= 0) {
                            displayName = filePath.substring(cutPos + 1);
                        }
                    }
                    // add download progress to notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) bytesTotal, (int) bytesDownloaded,
                                    false)
                            .build();
                    // The id matches the startForeground call, so this replaces the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            } else if ("com.example.rayvannynyimbompya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // broadcast cancellation to current cache
                final String fromUri = intent.getStringExtra("com.example.rayvannynyimbompya.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cache.isDownloaded(fromUri))) {
                    // Same counting as for DOWNLOADED, but no DOWNLOADED broadcast; the CANCELLED
                    // state reaches clients through the status callback.
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // track for download decrement
                    boolean decrement = isCurrent || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // save after all downloads have finished
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.rayvannynyimbompya.FileDownloader.broadcast.ERROR".equals(action)) {
                // broadcast error to current cache
                final String fromUri = intent.getStringExtra(
                        "com.example.rayvannynyimbompya.extra.FROM_URI");
                // The state becomes ERROR first, so the STATUS_CHANGE broadcast precedes the error
                // broadcast.
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cache.isDownloaded(fromUri))) {
                    // update error status
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(
                            "com.example.rayvannynyimbompya.extra.ERROR_MESSAGE");
                    // A non-empty message gives a per-file error; otherwise a general error with
                    // an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // content message
                        broadcastFileError(fromUri, errorMessage);
                    } else {
                        // default error message
                        broadcastError();
                    }

                    // track for download decrement
                    boolean decrement = isCurrent || isPendingDownload(fromUri);
                    // Same removal and counting as for the other outcomes, so a failed download
                    // still lets the service leave the foreground.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts for the save in flight are acted on; a result for any other name
            // leaves savingFileName and the queue untouched.
            final String action = intent.getAction();
            if ("com.example.rayvannynyimbompya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.example.rayvannynyimbompya.extra.FILENAME");
                // Stamping lastSaveTime makes hasChangedSinceSave false until the next status
                // change or load.
                if (filename != null && filename.equals(savingFileName)) {
                    // reset changed flag and track timestamp
                    lastSaveTime = System.currentTimeMillis();
                    // relay save to client
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.rayvannynyimbompya.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.rayvannynyimbompya.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                    // stop saving file cache and run queued load if any
                    savingFileName = "";
                    // The queued load runs only after the save ends, so a load requested during a
                    // save does not run alongside it.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // start load job
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.rayvannynyimbompya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.example.rayvannynyimbompya.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // update cancelled status
                    broadcastCancelled(filename);
                    // stop saving file cache and run queued load if any
                    savingFileName = "";
                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // changed and a later saveIfChanged will try again.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // start load job
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.rayvannynyimbompya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // relay error
                final String filename = intent.getStringExtra(
                        "com.example.rayvannynyimbompya.extra.FILENAME");
                // A failed save likewise leaves the map counted as changed.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    // stop saving file cache and run queued load if any
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // start load job
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Two kinds of load report here. A MERGE_AND_DELETE load folds another cache file into
            // the current map and then deletes that file. A plain load fills the current file's
            // map.
            final String action = intent.getAction();
            if ("com.example.rayvannynyimbompya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.rayvannynyimbompya.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // For a merge of a non-current file: the map registered under that file gets
                    // the current map's entries and becomes current, registered under the current
                    // name. The source file is deleted, flagged not found and unregistered. With
                    // no map registered under the name, nothing happens and no LOADED is sent.
                    if (intent.getBooleanExtra("com.example.rayvannynyimbompya.extra.MERGE_AND_DELETE", false)) {
                        // merge loaded file cache into current cache
                        if (filename.length() > 0
                                && !filename.equals(currentFileName)) {
                            AudioCacheMap currentCache = getCacheMap(filename);
                            if (currentCache != null) {
                                if (currentCache != null) {
                                    // set listeners for callbacks from new cache
                                    currentCache.deleteCallback = deleteCallback;
                                    currentCache.statusCallback = statusCallback;
                                    // Merging the current entries into the loaded map means that,
                                    // where both hold a key, which entry wins is decided by
                                    // mergeFrom.
                                    if (currentCache != cache && cache != null) {
                                        // copy current state to new file
                                        currentCache.mergeFrom(cache);
                                    }
                                    // With no current name, registerCache ignores the call, and
                                    // the merged map stays current but unregistered.
                                    cache = currentCache;
                                    // register new cache in map
                                    registerCache(currentFileName, cache);
                                }
                                // delete merged file
                                File mergedFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file is expected.
                                final String mergedPath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    // delete file asynchronously
                                    FileDeleteTask.FileDeleteCallback callback =
                                            new FileDeleteTask.FileDeleteCallback() {
                                                // The outcome of deleting the merged file is not
                                                // used; the not-found flag below is set whether or
                                                // not the delete succeeds.
                                                @Override
                                                public final void onDeleted(boolean result) { }
                                            };
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(callback);
                                    fileDeleteTask.execute(mergedPath);
                                }
                                // mark as not found at any rate
                                markAsNotFound(AudioCacheService.this, filename);
                                // remove merged cache from registry
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Removing the entry makes getCacheMap return null for this
                                    // name, so a later setCurrentFile with it loads from scratch.
                                    cacheMaps.remove(filename);
                                }
                                // track change timestamp
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFileName)) {
                        // The loader has registered the file's map. Merge true copies changes made
                        // to the placeholder during the load into it before it becomes current.
                        setCurrentCache(filename, true);
                        // allow next cache if queued
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // track change timestamp
                        lastChangeTime = System.currentTimeMillis();
                        // relay load to client
                        broadcastLoaded(filename);
                        // Cleared after the broadcast, so a later LOAD_CACHE for the same name is
                        // accepted again.
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.rayvannynyimbompya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.rayvannynyimbompya.extra.FILENAME");
                // A missing merge source is flagged so that loadIfNotMissing does not request it
                // again, and no error is broadcast for it.
                if (intent.getBooleanExtra("com.example.rayvannynyimbompya.extra.MERGE_AND_DELETE",
                        false)) {
                    // mark as not found at any rate
                    markAsNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    // Only a plain load in flight reports a general error for a missing file.
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.rayvannynyimbompya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.example.rayvannynyimbompya.extra.FILENAME");
                // The cancelled name is relayed, and clearing the load state allows it to be
                // requested again.
                if (filename != null && filename.equals(loadingFileName)) {
                    // update cancelled status
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.rayvannynyimbompya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.example.rayvannynyimbompya.extra.FILENAME");
                // Merge failures are dropped silently; only a plain load in flight produces an
                // error broadcast.
                if (intent.getBooleanExtra("com.example.rayvannynyimbompya.extra.MERGE_AND_DELETE", false)) {
                    // ignore errors on merge
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reports the outcome of writing a download into a non-current cache file. SAVED can
            // trigger autoplay and always relays DOWNLOADED. All three outcomes lower the counter
            // only for keys still pending, because those were the only ones counted.
            final String action = intent.getAction();

            if ("com.example.rayvannynyimbompya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.rayvannynyimbompya.extra.KEY");
                if (key == null || key.length() == 0) {
                    // no download key
                    return;
                }
                final String path = intent.getStringExtra("com.example.rayvannynyimbompya.extra.PATH");
                // The autoplay extras arrive here because the downloader receiver copied the
                // downloader's extras onto the updater intent.
                if (intent.getBooleanExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY", false)) {
                    // send autoplay intent, e.g. load into player
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // intent cancelled, ignore
                        }
                    }
                }
                // track for download decrement
                if (isPendingDownload(key)) {
                    // Removed before the counter changes, and the set is dropped to null once
                    // empty, as in the downloader receiver.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // Example: one pending download finishing through the updater takes the count
                    // from 1 to 0, which saves the current map if it changed and leaves the
                    // foreground.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        // save after all downloads have finished
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // A key that is no longer pending was already counted, or never counted, so
                    // DOWNLOADED is relayed without touching the counter.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.example.rayvannynyimbompya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.rayvannynyimbompya.extra.KEY");
                // A cancelled update sends no broadcast; it only releases the pending key and its
                // count.
                if (key != null && key.length() > 0
                        && isPendingDownload(key)) {
                    // track for download decrement
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        // save after all downloads have finished
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.rayvannynyimbompya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.rayvannynyimbompya.extra.KEY");
                // An update error is likewise not broadcast; it only frees the pending key and its
                // count, so the foreground can end.
                if (key != null && key.length() > 0
                        && isPendingDownload(key)) {
                    // track for download decrement
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
