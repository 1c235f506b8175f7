/*
 * A started and bound service that owns one MediaPlayer and the current Playlist. Commands arrive
 * as start intents in onStartCommand. Manager threads hand in playlists through the static
 * onPlaylistLoaded and onPlaylistExpanded, which post to the main thread. MediaPlayer callbacks
 * move a track from Preparing to Playing and on to the next one. setState is the single place the
 * state changes. A PLAY intent for a playlist the service does not hold waits in pendingPlaylistId
 * until that playlist arrives or the manager reports a failure.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Activities bind to it to read its state and
 * send it the play, pause, stop, previous and next actions with startService. Every change is
 * reported by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names go out in STATE_CHANGED and are read back with valueOf. */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_START = "com.bradator.rayvannynyimbompya.audio.action.START";
    private static final String ACTION_PLAY = "com.bradator.rayvannynyimbompya.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.bradator.rayvannynyimbompya.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.bradator.rayvannynyimbompya.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.bradator.rayvannynyimbompya.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.bradator.rayvannynyimbompya.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.bradator.rayvannynyimbompya.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.bradator.rayvannynyimbompya.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.bradator.rayvannynyimbompya.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.bradator.rayvannynyimbompya.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.bradator.rayvannynyimbompya.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.bradator.rayvannynyimbompya.extra.PLAYLIST_LOAD_INTENT";
    /** The file the activities make current in AudioCacheService; its map tells what is cached. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /** Milliseconds between POSITION_CHANGED broadcasts while playing. */
    private static final int POSITION_INTERVAL = 500;

    /**
     * Posts to the main looper, the thread that runs onStartCommand and creates the player, so
     * posted work and MediaPlayer callbacks all run on one thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running service; read and written on the main thread only. */
    private static AudioService instance;

    /**
     * Skips asked for while a track is still preparing: +1 per next, -1 per previous. They are
     * applied once it is prepared. Callers set it to 0 after every setPlaylist, so a skip queued
     * against the old playlist can't move through the new one.
     */
    public int queuedSkip;

    // Read from the activities' cache sync tasks on worker threads.
    private volatile Playlist playlist;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;

    private MediaPlayer player;
    /** True once the player has prepared the current track, until it is reset. */
    private boolean prepared;
    /** Play by itself when started, or when a playlist asked for by a PLAY intent arrives. */
    private boolean playOnStart;
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Sent in every STATE_CHANGED; each action intent may set it, otherwise the last value stays.
     */
    private int playerType;
    /** Id of the playlist a PLAY intent is waiting for, null when none. */
    private String pendingPlaylistId;
    /**
     * The track to play once the pending playlist arrives; -1 or an out-of-range value falls back
     * in play().
     */
    private int pendingTrackIndex;
    /** Listens for the manager failing to load the pending playlist. */
    private BroadcastReceiver managerReceiver;
    private LocalBroadcastManager localBroadcaster;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The ticker stops itself once the state leaves Playing. setState removes it before
            // posting, so at most one is queued.
            if (state == PlayerState.Playing) {
                Intent intent = new Intent("com.bradator.rayvannynyimbompya.broadcast.POSITION_CHANGED");
                intent.putExtra("com.bradator.rayvannynyimbompya.extra.SEEK_POSITION", getPosition());
                broadcast(intent);
                // Example: while playing, one broadcast every 500 ms, about two per second.
                mainHandler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /**
     * Called on a playlist manager's worker thread after it has loaded a playlist. A PLAY intent
     * waiting for that playlist then plays its track.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        postPlaylist(loaded);
    }

    /** Called on a playlist manager's worker thread after it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist expanded) {
        postPlaylist(expanded);
    }

    private static void postPlaylist(final Playlist arrived) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The service may have been destroyed between the post and the run; the playlist
                // is then dropped.
                if (instance != null) {
                    instance.playlistArrived(arrived);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, both on the main thread, which is where postPlaylist
        // reads it.
        instance = this;
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        // Channels exist only on Android 8 and later. Creating an existing id again does not
        // duplicate it, so every onCreate can do this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (action != null) {
            // Read before dispatch, so the STATE_CHANGED this action causes already carries the
            // new type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

            if (ACTION_PLAY.equals(action)) {
                // -1 when absent; play() turns an invalid index into the current or first track.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                Playlist list = playlist;

                // A PLAY intent naming a playlist the service doesn't hold (sent when a download
                // finishes) first has the playlist loaded again.
                if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
                    loadPlaylist(intent, playlistId, index);
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                skip(-1);
            } else if (ACTION_NEXT.equals(action)) {
                skip(1);
            } else if (ACTION_START.equals(action)) {
                // START plays only after setPlayOnStart(true) and with a playlist set; play()
                // clears the flag, so a second START does nothing.
                if (playOnStart && playlist != null) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // Not sticky: after the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Unregisters the manager receiver, which would otherwise stay registered with the local
        // broadcaster.
        cancelPendingLoad();
        mainHandler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist != null) {
            // The new playlist takes the current state at once, so rows bound from it show the
            // player's state before the next setState.
            newPlaylist.playerState = state;
        }
        playlist = newPlaylist;
    }

    public void setPlayOnStart(boolean playOnStart) {
        this.playOnStart = playOnStart;
    }

    public PlayerState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track loaded in the player, or null before the first one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the current track comes from the network rather than an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    /** Milliseconds, or -1 while nothing is prepared or the length is unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 while nothing is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent("com.bradator.rayvannynyimbompya.broadcast.POSITION_CHANGED");
            intent.putExtra("com.bradator.rayvannynyimbompya.extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        // The playlist's own mode wins; the field covers the time with no playlist or with a
        // playlist whose mode is null.
        return list != null && list.repeatMode != null ? list.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist list = playlist;
        if (list != null) {
            // Stored in both places, so the mode survives setPlaylist with a playlist whose mode
            // is null.
            list.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null && list.shuffleMode != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays track index of the playlist; an invalid index plays the current track, or the first.
     * The track already loaded is not restarted: a paused one resumes.
     */
    private void play(int index) {
        Playlist list = playlist;

        // An explicit play replaces any wait for a pending playlist.
        cancelPendingLoad();
        // Cleared so a later START or an arriving playlist does not restart playback by itself.
        playOnStart = false;
        if (list == null) {
            return;
        }
        if (!list.isValidIndex(index)) {
            // Example: index -1 on a playlist whose current index is 3 plays track 3; with no
            // valid current index it plays track 0.
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        AudioItem item = list.getItem(index);
        if (item == null) {
            return;
        }
        // Set before the same-track check, so the list marks this row as current even when nothing
        // restarts.
        list.setCurrentIndex(index);

        // Same url and title as the loaded track: Playing and Preparing stay as they are, Paused
        // resumes, and only a Stopped player loads the track again.
        if (state != PlayerState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            if (state == PlayerState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    // still preparing; onPrepared starts it
                    setState(PlayerState.Preparing);
                }
            }
            return;
        }
        startTrack(list, item);
    }

    /**
     * Prepares item from its asset, its cached file or its URL. onPrepared starts it.
     */
    private void startTrack(Playlist list, AudioItem item) {
        currentItem = item;
        // An untitled track shows its URL instead.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
        // Cleared before reset, so getDuration and getPosition return -1 until onPrepared.
        prepared = false;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns a used player to the idle state that setDataSource requires.
            player.reset();
        }

        setState(PlayerState.Preparing);
        // TRACK_CHANGED goes out after the switch to Preparing, so listeners that query the
        // service see the new item and state.
        broadcast(new Intent("com.bradator.rayvannynyimbompya.broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();

        try {
            if (item.isLocal()) {
                streaming = false;
                // Assets are named relative to the playlist's folder. openFd works only for assets
                // stored uncompressed in the package; otherwise it throws and the track fails.
                AssetFileDescriptor fd = getAssets().openFd(list.folder + "/" + item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The AssetFileDescriptor can be closed as soon as setDataSource returns.
                    fd.close();
                }
            } else {
                String cachedPath = getCachedPath(item.url);
                // Without a usable cached file the URL is streamed. streaming is set before
                // prepare, so isStreaming is right while preparing.
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.url : cachedPath);
            }
            // Asynchronous, so the main thread does not block on the network; onPrepared or
            // onError follows.
            player.prepareAsync();
        } catch (Exception e) {
            // Some exceptions carry no message; toString then gives at least the class name.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** Path of the downloaded file the cache keeps for url, or null when there is none. */
    private static String getCachedPath(String url) {
        // null until a map is registered for the file, so nothing counts as cached before the
        // loader finishes.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);

        // Only entries marked persisted are used, and only while their file exists; otherwise the
        // URL streams.
        if (cache != null && cache.getItem(url).persisted) {
            String path = cache.getFilePath(url);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            // pause is called on the player only in Playing, when the player has been started.
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing && currentItem != null) {
            // onPrepared leaves a paused track paused
            setState(PlayerState.Paused);
        }
    }

    /** Moves count tracks on (or back, when negative) and plays that track. */
    private void skip(int count) {
        Playlist list = playlist;

        if (list == null) {
            return;
        }
        // While a track prepares, skips add up in queuedSkip instead of resetting the player, and
        // onPrepared applies the sum. Example: next, next, previous gives +1.
        if (state == PlayerState.Preparing && !prepared && currentItem != null) {
            queuedSkip += count;
            return;
        }
        for (; count > 0; count--) {
            // One MANUAL advance per step; how the playlist wraps or shuffles is up to Playlist.
            list.advance(Playlist.TrackAdvance.MANUAL);
        }
        for (; count < 0; count++) {
            list.previous();
        }
        int index = list.getCurrentIndex();
        // If the index is invalid after moving, nothing restarts.
        if (list.isValidIndex(index)) {
            startTrack(list, list.getItem(index));
        }
    }

    /** Stops playback and lets the service end once no activity is bound. */
    private void stop() {
        stopPlayback();
        // stopSelf ends the started state; while an activity is still bound the service keeps
        // running until it unbinds.
        stopSelf();
    }

    private void stopPlayback() {
        cancelPendingLoad();
        if (player != null) {
            // reset rather than release, so the same player is reused for the next track.
            player.reset();
        }
        prepared = false;
        streaming = false;
        // No STATE_CHANGED when already stopped, so repeated stops do not broadcast again.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    /** Stops, then reports message; in that order, so the stop doesn't blank the message. */
    private void fail(String message) {
        stop();
        Intent intent = new Intent("com.bradator.rayvannynyimbompya.broadcast.ERROR");
        intent.putExtra("com.bradator.rayvannynyimbompya.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set first, so skip below sees a prepared player and changes tracks instead of queueing
        // again.
        prepared = true;
        if (queuedSkip != 0) {
            int count = queuedSkip;
            // Cleared before skip, so the new track's own onPrepared starts it instead of skipping
            // again.
            queuedSkip = 0;
            skip(count);
        } else if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * Goes on by repeat mode: ONE_TRACK plays the track again, ALL_TRACKS wraps from the last
     * track to the first, OFF stops after the last. The next track is the next one in the
     * playlist's order, which is the shuffled order after Playlist.shuffle().
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        Playlist.RepeatMode mode = getRepeatMode();

        if (mode == Playlist.RepeatMode.ONE_TRACK) {
            // After completion the player is at the end, and start plays the track again from the
            // beginning.
            mp.start();
            return;
        }
        // With no playlist the index is -1, which leads to stop.
        int index = list != null ? list.getCurrentIndex() + 1 : -1;
        if (list != null && !list.isValidIndex(index) && mode == Playlist.RepeatMode.ALL_TRACKS) {
            // Example: with 5 tracks, finishing track 4 gives index 5, which is invalid, so
            // ALL_TRACKS goes to 0 and OFF stops.
            index = 0;
        }
        if (list != null && list.isValidIndex(index)) {
            list.setCurrentIndex(index);
            startTrack(list, list.getItem(index));
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + nowPlayingText + " (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * Has the manager load the playlist a PLAY intent names, through the intent's load
     * PendingIntent. The track plays when the playlist arrives through onPlaylistLoaded; the
     * intent's title is shown meanwhile. A NOT_LOADED or ERROR broadcast from the manager ends
     * the wait.
     */
    private void loadPlaylist(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        String title = intent.getStringExtra(EXTRA_TITLE);

        if (loadIntent == null) {
            // Without a way to load the playlist, the intent is dropped and playback is left as it
            // is.
            return;
        }
        // Stops the current track first; this also drops any earlier pending load and unregisters
        // its receiver, so only one receiver is ever registered.
        stopPlayback();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // playlistArrived plays only while this stays true; a later setPlayOnStart(false) from an
        // activity cancels the play.
        playOnStart = true;
        // null, so hasTrack is false while waiting.
        currentItem = null;
        nowPlayingText = title != null ? title : "";

        if (prefix != null) {
            // The manager's actions are its prefix plus a fixed suffix. Without a prefix no
            // failure is heard, and the wait ends only when a later command cancels it.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any failure reported by the manager ends the wait and stops the service.
                    stop();
                }
            };
            localBroadcaster.registerReceiver(managerReceiver, filter);
        }

        // Preparing keeps the service in the foreground while the manager loads.
        setState(PlayerState.Preparing);
        broadcastNowPlayingText();
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can never load the playlist, so the wait ends with an
            // error.
            fail(e.toString());
        }
    }

    /** Main thread: a loaded or expanded playlist, possibly the one a PLAY intent waits for. */
    private void playlistArrived(Playlist arrived) {
        // Only the playlist the PLAY intent named counts; an empty one is ignored and the wait
        // goes on.
        if (pendingPlaylistId == null || arrived == null || arrived.size() == 0
                || !pendingPlaylistId.equals(arrived.id)) {
            return;
        }
        int index = pendingTrackIndex;

        // Ends the wait and unregisters the failure receiver before anything plays.
        cancelPendingLoad();
        // An activity that set the playlist meanwhile keeps its own copy, and may have turned
        // playOnStart off.
        if (!playOnStart) {
            stop();
            return;
        }
        // An activity's playlist with the same id is kept, so its current index and modes are not
        // replaced by the manager's copy.
        if (playlist == null || !arrived.id.equals(playlist.id)) {
            setPlaylist(arrived);
        }
        play(index);
    }

    private void cancelPendingLoad() {
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            // Registered only when the PLAY intent had a prefix, hence the null check.
            localBroadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void setState(PlayerState newState) {
        Playlist list = playlist;

        // Written before the broadcast, so receivers that query the service read the new state.
        state = newState;
        if (list != null) {
            list.playerState = newState;
        }
        Intent intent = new Intent("com.bradator.rayvannynyimbompya.broadcast.STATE_CHANGED");
        intent.putExtra("com.bradator.rayvannynyimbompya.extra.STATE", newState.name());
        intent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYER_TYPE", playerType);
        broadcast(intent);

        // Always removed first, so going from Playing to Playing does not start a second ticker.
        mainHandler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing) {
            mainHandler.post(positionUpdater);
        }
        if (newState == PlayerState.Playing || newState == PlayerState.Preparing) {
            // Repeated on every Preparing or Playing change, which also refreshes the notification
            // title from nowPlayingText.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // true also removes the notification.
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent("com.bradator.rayvannynyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.bradator.rayvannynyimbompya.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // An intent with a category matches only filters that list it too, so receivers of these
        // broadcasts must add CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcaster.sendBroadcast(intent);
    }
}
