/*
 * Runs a screen that lists audio tracks and controls their playback by working with a playback
 * service and a download cache service. onStart binds both services and registers local broadcast
 * receivers, and onStop undoes all of it. The receivers keep the seek bar, title, buttons and list
 * rows in step with the services. The playlist is either built at once from bundled resource
 * arrays or loaded, expanded and saved by a playlist manager service, which passes the result back
 * through a static holder and a broadcast. Taps, menus and the seek bar become intents or calls on
 * the services. Shuffle and repeat modes are kept in shared preferences and copied onto both the
 * screen's playlist and the service's playlist.
 */
package com.bradator.rayvannynyimbompya;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The list adapter calls back into this activity through onTrackSelected when a row is tapped and
 * through onCreateTrackContextMenu when a row's menu is built, while the transport buttons share
 * the single onClick handler.
 */
public class Audio296472 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
    /**
     * Every broadcast it receives leads to updateCacheStatus, whatever the action, so it needs no
     * filtering of its own.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStatus();
        }
    }

    /**
     * Handles the playback service's broadcasts for state, position, now-playing text and errors.
     * onStart registers it for five actions and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingCurrentPlaylist is false while audioService is still unbound or is playing
            // a list that does not match this screen's list, so broadcasts from that playback
            // leave this screen alone.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.bradator.rayvannynyimbompya.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bradator.rayvannynyimbompya.extra.STATE");
                intent.getIntExtra("com.bradator.rayvannynyimbompya.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant, because
                // Enum.valueOf throws on null or on any other string.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // A new track is loading, so the pause button shows, blinking stops and the
                    // seek bar and clock go back to the start before the service reports a
                    // duration.
                    case Preparing: {
                        if (audioService != null) {
                            setPodcastTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    // onStop sets seekBar to null, so the field may be empty here and is looked up
                    // again before the reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetBlink();

                        // The title is blanked unless it already shows the no-track text, which is
                        // then kept as it is.
                        if (statusText != null) {
                            String noTrackString = getString(R.string.no_track);

                            if (!statusText.equals(noTrackString)) {
                                setPodcastTitle("");
                            }
                        }

                        break;
                    }
                    // updateUi reads duration, position and title again from the service and
                    // restarts the once-a-second progress ticks while playing.
                    case Playing: {
                        refreshPlaybackState();
                        updateUi();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    }
                    // While paused, the blink timer toggles the current-time label until
                    // resetBlink stops it on the next Preparing, Stopped or Playing state.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so that each row can show the current
                // track's state. recyclerView is assumed set, since onCreate assigns it before any
                // receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The seek position is written straight to the bar and the clock. Without a bar the
            // broadcast only leads to resumeProgressUpdates.
            if ("com.bradator.rayvannynyimbompya.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bradator.rayvannynyimbompya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }

                resumeProgressUpdates();
                return;
            }

            // A missing or empty text becomes the no-track string. A non-empty text is replaced by
            // "" when the service is Stopped and the title is not the no-track string. For
            // example, a Stopped service, the title "Song A" and the text "Song B" give a blank
            // title.
            if ("com.bradator.rayvannynyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                refreshNowPlaying();
                String nowPlayingText = intent.getStringExtra("com.bradator.rayvannynyimbompya.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null) {
                        String noTrackString = getString(R.string.no_track);

                        if (!statusText.equals(noTrackString)) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setPodcastTitle(nowPlayingText);
                return;
            }

            // The combined test passes only for the ERROR action, so a TRACK_CHANGED broadcast
            // ends here with no change. A null message leaves the current title as it is.
            if (!"com.bradator.rayvannynyimbompya.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bradator.rayvannynyimbompya.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bradator.rayvannynyimbompya.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setPodcastTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.bradator.rayvannynyimbompya.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bradator.rayvannynyimbompya.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the playlist manager service. Each success action takes the playlist
     * from the manager's static holder rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playIt is worked out before the playlist field is replaced, so it compares against
            // the list shown until now. It is true when the service is bound and has no list or a
            // matching one. For example, if the service holds another screen's list, playIt is
            // false and that playback is left alone.
            if ("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playIt = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                // Saved modes overwrite whatever modes the loaded list carried, so the user's last
                // shuffle and repeat choice wins.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager leaves its result in a static field before broadcasting. A null
                // there means there is nothing to apply, but the broadcast still returns early.
                Playlist loaded = Audio296472_PlaylistManager.getCurrentPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before refreshList copies the service's current track index into the
                    // new list first, so the list draws with the right row marked.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Writes the merged list, with the saved modes and synced index, back through
                    // the manager.
                    savePlaylist();

                    // This runs only when the service was bound, so audioService is not null here.
                    // queuedSkip goes back to 0 whenever a list is handed to the service, here and
                    // elsewhere in this class.
                    if (playIt) {
                        audioService.setPlaylist(playlist);
                        audioService.queuedSkip = 0;
                    }

                    refreshPlaybackState();
                    updateUi();
                    resumeProgressUpdates();

                    // A list that loads while playback is paused starts the blinking clock again,
                    // as onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                    updateCacheStatus();
                }

                return;
            }

            // With no saved list available, the playlist is rebuilt from the bundled resource
            // arrays.
            if ("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Handled like PLAYLIST_LOADED, except that there is no save here, because
            // expandPlaylist already asks the manager to save after expanding. Playback refresh is
            // also skipped, and the refresh spinner stops even when the holder is empty.
            if ("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playIt = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loaded = Audio296472_PlaylistManager.getCurrentPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playIt) {
                        audioService.setPlaylist(playlist);
                        audioService.queuedSkip = 0;
                    }

                    updateCacheStatus();
                }

                stopRefreshSpinner();
                return;
            }

            // The combined test passes only for ERROR, so PLAYLIST_SAVED needs no handling. The
            // STATUS extra must name a PlaylistStatus constant or valueOf throws.
            if (!"com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only an expansion failure has anything to undo on screen, namely the refresh
                    // spinner that expandPlaylist started.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's per-url records into line with the playlist, the cache settings
     * and the player's state on a background thread. Its result is a Boolean saying whether any
     * record changed. The activity field must be set before execute, as cacheConnection does, and
     * onStop cancels the task.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio296472 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The activity's fields are read from the worker thread while the main thread may
            // replace them. The cache service must be bound for any work to be done.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // persistent is whether downloaded files may be kept. autoResume is whether queued
            // downloads start again on their own.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean persistent = CachePreferences.isEnabled();
                boolean autoResume = CachePreferences.isAutoDownloadEnabled();

                // With the player bound, play states are reconciled as well. Without it, only the
                // kept and downloaded flags are reconciled, in the else branch.
                if (activity.audioService != null) {
                    boolean playingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared in place
                    // of a real current item, and the later checks on playingList stop it from
                    // being marked as playing.
                    AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel from onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrackAs(currentItem);
                            // Rules for downloaded entries: a kept file loses its kept flag if
                            // caching is off or its file is gone. A finished but unkept download
                            // becomes kept when caching is on and the file exists, and is
                            // otherwise reset to NONE. For example, caching off plus DOWNLOADED
                            // gives NONE.
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.persisted) {
                                    if (!(persistent && activity.isCachedFileAvailable(url))) {
                                        activity.cacheService.setItemPersisted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (persistent && activity.isCachedFileAvailable(url)) {
                                        activity.cacheService.setItemPersisted(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state comes from the record fetched at the top of this
                                // branch. Queued items restart only when they are cacheable and
                                // not live streams. Items shown as playing or streaming that are
                                // no longer the current track become STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoResume && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.streamInfo.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingList || !isCurrent)) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other player state skips the
                            // record.
                            if (playingList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused means the record is left as it is
                                    // and this item is not counted as changed.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the kept and downloaded rules above apply, and play
                    // states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A kept file that is still allowed and still present needs no
                                // change and is not counted.
                                if (cacheItem.persisted) {
                                    if (persistent && activity.isCachedFileAvailable(url)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPersisted(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (persistent && activity.isCachedFileAvailable(url)) {
                                        activity.cacheService.setItemPersisted(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so that onPostExecute can unbox it. The value is true when at least one record
            // was updated.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the view
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private static boolean debugLogging = true;
    /**
     * Shared by every instance. isParentReachable uses it to decide whether up-navigation has a
     * parent screen.
     */
    private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();
    public static final String RINGTONE_SET_INTENT = "com.bradator.rayvannynyimbompya.SetRingtoneService.RINGTONE_SET";
    /**
     * onServiceConnected in cacheConnection passes both file names to the cache service each time
     * it binds.
     */
    public static final String CACHE_FILE_NAME = "audio_cache.dat";
    public static final String MANAGER_FILE_NAME = "Audio296472_cache.dat";
    /**
     * The preferences file for shuffle and repeat modes. List scroll index, player state and
     * current track go to getPreferences, which is this activity's own file, instead.
     */
    public static final String PREFS_NAME = "com.bradator.rayvannynyimbompya.AudioActivity";
    public static final String PREF_NAME_LIST_INDEX = "listIndex";
    public static final String PREF_NAME_NOW_PLAYING_TRACK = "currentTrack";
    public static final String PREF_NAME_PLAYER_STATE = "playerState";
    public static final String PREF_NAME_PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String PREF_NAME_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The three REQUEST_SET values serve both as runtime permission request codes and as the
     * stored pendingRequestType, so onRequestPermissionsResult can map a code back to a sound
     * type.
     */
    public static final int REQUEST_SET_RINGTONE = 1;
    public static final int REQUEST_SET_NOTIFICATION = 2;
    public static final int REQUEST_SET_ALARM = 3;
    /**
     * The request code for the system write-settings screen, matched in onActivityResult.
     */
    public static final int REQUEST_WRITE_SETTINGS = 50;
    public static final int DIALOG_PROGRESS = 3;
    public static final int DIALOG_INFO = 2;
    /**
     * The context menu constants are used as menu group ids, while each item's id carries the
     * track position. onContextItemSelected switches on the group.
     */
    protected static final int CONTEXT_MENU_RINGTONE = 1;
    protected static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    protected static final int CONTEXT_MENU_ALARM_SOUND = 3;
    protected static final int CONTEXT_MENU_SHARE = 4;
    protected static final int CONTEXT_MENU_TRACK_INFO = 6;
    protected static final int CONTEXT_MENU_DOWNLOAD = 11;
    protected static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    protected static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    protected static final int CONTEXT_MENU_PLAY = 14;
    protected static final int CONTEXT_MENU_RESUME = 15;
    protected static final int CONTEXT_MENU_PAUSE = 16;
    protected static final int CONTEXT_MENU_STOP = 17;
    protected static final int CONTEXT_MENU_RESET_TO_BEGINNING = 18;
    protected static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the maximum age
     * when loading the saved playlist.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Saves the track-info dialog contents and flags so that onCreate can rebuild them after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }

        // Kept so that isNewUrl can go on comparing against it after recreation.
        outState.putString(KEY_LAST_BAD_URL, lastBadUrl);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time. It is stored only
        // while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_PROGRESS_RUNNING, progressRunning);
        outState.putBoolean(KEY_REFRESH_ACTION_NEEDED, refreshActionNeeded);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * The texts shown in the track-info dialog. showTrackInfo fills them, updateTrackInfoViews
     * reads them, and the instance state saves them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. onSaveInstanceState stores it as a parcelable, and
     * onPrepareDialog starts a fetch for it.
     */
    AudioItem pendingTrack;
    PlaylistAsyncTask trackInfoTask;
    /**
     * isNewUrl compares against this. A live stream whose url equals it skips the metadata fetch
     * and shows the item's own info.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist comes from the playlist manager rather than straight from the
     * resource arrays. It decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean needsInitialPlay;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null before the menu exists or when no refresh action is wanted.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should start once the menu exists. onCreateOptionsMenu
     * acts on it.
     */
    private boolean progressRunning;
    private boolean refreshActionNeeded;
    private static final String KEY_PROGRESS_RUNNING = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String KEY_LAST_BAD_URL = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * True while the track-info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers set it back to false.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private MetadataLoader cacheCallback;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Audio296472.CacheUpdateTask cacheTask;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The title text last set through setPodcastTitle. It is saved so that the title survives
     * recreation and is compared against the no-track string.
     */
    String statusText;
    /**
     * -1 means not yet chosen. onCreate replaces it with the app's default color.
     */
    int accentColor = -1;
    /**
     * The sound type and track position waiting on a permission or settings answer. -1 in both
     * means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    private int toolbarColor;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set on connection. serviceBindRequested covers the time between bindService
     * and onServiceConnected, so that onStart does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private boolean titleBlinking = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper, the main
     * thread, which showTrackInfo needs for its dialog work.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * A track index from the launch intent that is played once the service and list are ready. -1
     * means none.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Connects to the playback service and makes the screen and the service agree on one playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be this app's ServiceBinder. The service comes from its
            // serviceRef field.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateUi();
            resumeProgressUpdates();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service already holds a matching, non-empty list, this screen adopts the
            // service's own instance so both work on one object. If the service has no list or an
            // empty one, it is given this screen's list. A service playing a different list is
            // left as it is.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // updateCacheStatus returns false, so play-on-start is switched off for the
                    // adopted list.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.queuedSkip = 0;
                        audioService.setPlayOnStart(updateCacheStatus());
                        updateCacheStatus();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.queuedSkip = 0;
                    audioService.setPlayOnStart(updateCacheStatus());
                }

                updateCacheStatus();

                // A pending auto-play track takes priority over the initial play, and both are
                // cleared so that they run only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsInitialPlay = false;
                } else if (needsInitialPlay) {
                    playTrackAt(0);
                    needsInitialPlay = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        // Only the flag is reset. The audioService reference stays set until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service, points it at its data files and starts one reconcile task per
     * connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The file names must be set before the task starts, because the task reads records
            // that come from these files.
            cacheService.setCurrentFile(CACHE_FILE_NAME);
            cacheService.loadIfNotMissing(MANAGER_FILE_NAME);
            // The activity field is set before execute, since doInBackground reads everything
            // through it.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio296472.this;
            cacheTask.execute();
            updateCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
            updateCacheStatus();
        }
    };

    /**
     * Moves the seek bar and clock forward once a second. It reposts itself only while the service
     * is playing, so ticks stop on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means no position is known, so the clock shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The runnable is posted to the seek bar's view. onStop sets seekBar to null,
                    // but a tick already posted still runs once.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }

                resumeProgressUpdates();
            }
        }
    };

    /**
     * Gives the event name "audio_event". The click and menu handlers call it next to
     * getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Toggles the current time display while playback is paused.
    private TitleBlinker blinkTimer = new TitleBlinker(new Runnable() {
        // titleBlinking holds the visibility to apply next. Each tick applies it and flips it, so
        // the label alternates between hidden and shown.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinking ? View.VISIBLE : View.INVISIBLE);
                titleBlinking = !titleBlinking;
            }
        }
    });

    /**
     * Names the screens that count as parents for up-navigation, read from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296472_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent screen can be reached, using the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch of -1 means no color was found, so the controls bar keeps its background. The text
     * color is applied in either case.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Works out the foreground colors for the playback controls and tints every control with them.
     */
    private void applyToolbarColors(int mainColor) {
        // -1 means the caller has no color, so it is taken from the toolbar theme. If the theme
        // attribute cannot be resolved, primaryColor keeps its previous value.
        if (mainColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttrResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                mainColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme));
                primaryColor = mainColor;
            }
        } else {
            primaryColor = mainColor;
        }

        // Secondary color for the shuffle and repeat indicators.
        secondaryColor = primaryColor;
        // The secondary color comes from the toolbar theme's style and falls back to primaryColor,
        // so the shuffle and repeat icons match the other controls when the theme gives no
        // separate color.
        int resid = ThemeUtils.resolveAttrResource(this, R.attr.toolbar_theme);
        if (resid != 0) {
            secondaryColor = ThemeUtils.getStyleColorOrDefault(ThemeUtils.resolveThemeStyle(this, resid), primaryColor);
        }

        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Builds the screen, restores saved dialog and spinner state, and starts getting a playlist
     * either from the manager or from resources. Binding to the services waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean trackInfoPending = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(Audio296472.this);

        setToolbarTitle(R.string.Audio296472_activity_title);

        // The music controls layout is inflated from the stub first, because the buttons looked up
        // below live inside it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons toggles them
        // often.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view must exist in the layout. Many later methods use it without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Runs only while accentColor still holds the -1 marker.
        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultColor(this);
        }

        // trackInfoPending is true if the dialog was showing or a metadata fetch was under way,
        // which makes the playlist load below use a maximum age of zero.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_URL);
            // A restored pending track means a fetch was under way when the activity was
            // destroyed.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_POSITION, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setPodcastTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(KEY_PROGRESS_RUNNING);
            refreshActionNeeded = savedInstanceState.getBoolean(KEY_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        // A launch intent can ask for a track to be played once the service connects or the list
        // is drawn.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // If the manager is already loading, for example across recreation, no second load starts.
        // The screen waits for its broadcast and starts the spinner only if it is expanding.
        needsInitialPlay = false;
        if (! Audio296472_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio296472_track_types, R.array.Audio296472_track_files);
            // When expandable, the list arrives later through PlaylistManagerReceiver, and
            // refreshActionNeeded keeps the refresh menu entry.
            if (playlistExpandable) {
                refreshActionNeeded = true;

                // Load right away while track info is shown or pending.
                long refreshInterval = (!showingTrackInfo && !trackInfoPending) ? ONE_DAY : 0;

                loadPlaylist(refreshInterval);
            } else {
                // A list that cannot be expanded is built at once from the resource arrays with
                // the saved modes and shown. The service receives it when it connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistKey = "Audio296472/playlist_778608_679314_296472";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio296472_track_files, R.array.Audio296472_track_titles, R.array.Audio296472_track_descriptions, R.array.Audio296472_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClass = getClass().getName();

                this.playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio296472_track_types, R.array.Audio296472_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // With no fresh instance state, the expandable flag is worked out again, because
            // nothing was restored.
            if (Audio296472_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(Audio296472.this, findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * The scroll position and playback state are saved on every pause, so the next refreshList can
     * restore the scroll.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Undoes what onStart set up. An expandable list is saved unless the manager is already
     * saving, the reconcile task is cancelled, and both services are unbound.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while one is running keeps two SAVE requests from overlapping.
        if (playlistExpandable) {
            if (!Audio296472_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling lets the worker loop stop between items. The result is then dropped in
        // onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that was requested but has not yet connected must also be unbound, which is what
        // serviceBindRequested covers.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Each receiver is set to null after unregistering, so the next onStart registers it again
        // exactly once.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so that lookups after a restart find the current views.
        titleView = null;

        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels any metadata fetch and drops the pending track so that no dialog work is left for a
     * finished activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the playback and cache services and registers the receivers on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio296472.this);

        // Both flags are checked so that a bind that is still pending is not requested twice.
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.bradator.rayvannynyimbompya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with its own action string. cacheConnection sets cacheBound
        // when it connects.
        if (!cacheBound) {
            bindService(new Intent("com.example.rayvannynyimbompya.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each filter lists the actions that its receiver's onReceive tests for, with the default
        // category.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.rayvannynyimbompya.broadcast.STATE_CHANGED");
            filter.addAction("com.bradator.rayvannynyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradator.rayvannynyimbompya.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradator.rayvannynyimbompya.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradator.rayvannynyimbompya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_INTENT);
            filter.addAction("com.bradator.rayvannynyimbompya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The UI is drawn at once, before the service connects, which shows the disabled, no-track
        // state until onServiceConnected draws it again.
        updateUi();
    }

    /**
     * The view is looked up lazily and kept, so calls before the layout exists do nothing.
     */
    private void setTotalTime(String timeStr)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private void setCurrentTime(String timeStr)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Shuffle on keeps the current drawable and uses the primary tint. Every other mode resets the
     * drawable and uses the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat off and the default case use the secondary tint. ONE_TRACK and ALL_TRACKS use the
     * primary tint, and ONE_TRACK has its own repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The later setColorFilter call replaces the earlier one, so the visible tint is
                // primaryColor.
                case ALL_TRACKS: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    icon.setColorFilter(color);
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when showPause is true and the
     * service is playing this screen's list.
     */
    private void updatePlayButtons(boolean showPause)
    {
        boolean hidePlay = showPause && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a list, and the two lists match.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Checks for the file on disk at the cache service's path for the url. An empty or null name,
     * or an unbound cache service, gives false.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Copies the service's playback position and state onto a freshly loaded list and then hands
     * that list to the service.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // The shuffle state is reset whenever the service already holds a list.
                Playlist.resetRandom();
                // Callers pass the playlist field itself, so this asks whether the service's list
                // equals the list being installed. If it does, no index mapping is needed.
                if (!serviceList.isEqualTo(playlist)) {
                    // A service playing a different list keeps it. The loaded list is not given to
                    // the service.
                    if (!serviceList.matches(loaded)) {
                        return;
                    }

                    // Find the track the service is playing within the loaded playlist.
                    int newIndex = serviceList.getCurrentIndex();
                    // If the service's own index no longer points at its current item, the item is
                    // searched for in the loaded list, first by item and then by url. For example,
                    // service index 3 holding "b.mp3", with the loaded list placing it at index 5,
                    // gives 5.
                    if (newIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item) {
                            newIndex = loaded.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = loaded.indexOfUrl(item.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index that is not found, -1, leaves the loaded list's own current index
                    // unchanged.
                    if (loaded.isValidIndex(newIndex)) {
                        loaded.setCurrentIndex(newIndex);
                    }
                }

                // The player state is copied so that savePlaybackState and the row states reflect
                // the service.
                loaded.playerState = audioService.getState();
            }

            // Reached both after a mapped or equal list and when the service had no list. Only a
            // non-matching service list returns earlier.
            audioService.setPlaylist(loaded);
            audioService.queuedSkip = 0;
        }
    }

    // Currently a no-op.
    private static boolean resumeProgressUpdates() {
        return false;
    }

    // Currently a no-op.
    private static boolean updateCacheStatus() {
        return false;
    }

    // Currently a no-op.
    private static boolean refreshPlaybackState() {
        return true;
    }

    // Currently a no-op.
    private static boolean refreshNowPlaying() {
        return true;
    }

    /**
     * Redraws the seek bar, clock, title and buttons from the service. It runs from onStart, after
     * connecting, after playing a track and on Playing broadcasts.
     */
    private void updateUi() {

        // The seek bar is looked up fresh each time, because onStop sets the field to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none has been shown yet or it shows the
                    // no-track string, so a status or error text set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setPodcastTitle(audioService.getNowPlayingText());
                    }

                    // The seek bar's maximum is the duration, so position and duration share one
                    // unit, and TimeFormatter renders both.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress ticks. Each call can post another chain of
                    // ticks.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {

                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. Only drags by the user seek, and the
                // clock follows the thumb at once.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                });

                // Shows pause while the service is playing and play otherwise.
                updatePlayButtons(audioService.isPlaying());

            } else {

                // Without matching playback the controls are reset and the rows are redrawn so
                // that no row shows a stale playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setPodcastTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fills the track-info texts from an item and an optional stream metadata result, then shows
     * the info dialog. It is called with the fetch result or with an empty result.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {

        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {

            // The work is posted to the main-thread handler, because callers can be fetch
            // callbacks and dialogs must be shown on the main thread.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_PROGRESS);

                    String shoutcastText = "";

                    // An empty or null result leaves the title as the item's title and the stream
                    // statistics blank, which hides that section.
                    if (result != null && result != LoadResult.empty()) {

                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty stream description goes under the title after a blank line.
                        // For example, "Live FM" and "Top hits" give "Live FM", an empty line,
                        // then "Top hits".
                        trackInfoTitle = result.getDescription();
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfoTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value counts as online. The four lines that follow
                        // format listener counts and bitrate through string resources.
                        int resid = result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastText = getString(resid) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);

                    isNewUrl(item.url);

                }
            });
        }
    }

    /**
     * Asks the manager to load the saved playlist file. The maximum age is in milliseconds, and
     * the result comes back as a broadcast.
     */
    private void loadPlaylist(long maxAgeInMillis) {

        Intent serviceIntent = new Intent("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.action.LOAD", null, Audio296472.this, Audio296472_PlaylistManager.class);
        serviceIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME", "Audio296472_playlist.json");
        serviceIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(serviceIntent);
    }

    /**
     * The list is placed in the manager's static holder before the service starts, because the
     * SAVE action reads it from there.
     */
    private void savePlaylist() {

        Intent serviceIntent = new Intent("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.action.SAVE", null, Audio296472.this, Audio296472_PlaylistManager.class);
        serviceIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME", "Audio296472_playlist.json");
        // The order matters: the holder must be filled before startService.
        Audio296472_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and then save it.
     * PLAYLIST_EXPANDED or ERROR reports the outcome.
     */
    private void expandPlaylist() {

        Intent serviceIntent = new Intent("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio296472_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistKey = "Audio296472/playlist_778608_679314_296472";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClass = getClass().getName();

        // The manager starts from an empty list carrying the key, modes and owner class. The
        // tracks come from the resource ids passed as extras.
        Audio296472_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296472_track_files);
        serviceIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296472_track_titles);
        serviceIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296472_track_descriptions);
        serviceIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296472_track_types);

        serviceIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME", "Audio296472_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not save again.
        serviceIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshSpinner();
    }

    /**
     * If the menu is not built yet, progressRunning stays true and onCreateOptionsMenu starts the
     * spinner later.
     */
    void startRefreshSpinner() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item to collapse.
     */
    private void stopRefreshSpinner() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;

    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and may start a
     * pending play.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and given later lists through setPlaylist, so the list view
        // keeps its adapter.
        if (recyclerView.getAdapter() == null) {

            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296472);
            recyclerView.setAdapter(adapter);

        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll index comes from the activity's own preferences, written by
        // savePlaybackState, and defaults to the top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_NAME_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Nothing is played until both the list and the service are available. The pending
        // requests stay set until then.
        if  (playlist != null && audioService != null) {
            boolean sameList = false;

            // An auto-play track plays only if the service is stopped, or is paused on a
            // different list. Otherwise it is dropped without playing.
            if (autoPlayTrack >= 0) {
                sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (! needsInitialPlay) {
                return;
            } else {
                sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }

            needsInitialPlay = false;
        }


    }

    /**
     * Makes the track at index current in the playlist and asks the playback service to play it.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The track is read through the adapter. With no adapter yet, or no item at that index,
        // nothing is played.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        // An index without an item leaves the playlist's current index moved but starts no
        // playback.
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.queuedSkip = 0;

            audioService.setPlayOnStart(false);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.bradator.rayvannynyimbompya.extra.TRACK_INDEX", index);

            // The service is started as well as bound so that playback can go on after this screen
            // unbinds in onStop.
            startService(intent);

            titleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected then
            // draws the UI. When bound, the UI is drawn at once.
            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateUi();
            }
        }
    }

    /**
     * Handles the transport and indicator buttons. Each acts on the service when one is needed and
     * otherwise changes only local state.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play hands the service this screen's list and plays its current index, or index 0 when
        // there is no list.
        if (viewId == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);

                audioService.queuedSkip = 0;

                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                // -1 from getCurrentIndex is sent unchanged when the list has no current track.
                int trackIndex = 0;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.bradator.rayvannynyimbompya.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {

            if (audioService != null) {

                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {

            if (audioService != null) {

                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {

            // When this list is playing, the service moves tracks. Otherwise only the list's own
            // cursor moves and the rows are redrawn, and no audio starts.
            if (isPlayingCurrentPlaylist()) {

                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                // previous and advance use the playlist's own shuffle and repeat rules.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {

            if (isPlayingCurrentPlaylist()) {

                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                playlist.advance(Playlist.TrackAdvance.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {

            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
            // list's field.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            switch(repeatMode) {

                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing until setCurrentTime has cached the view, so a clock never shown cannot be left
     * hidden.
     */
    void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks, in order, for mounted external storage, a valid item, a non-live stream, and for
     * ringtones a phone radio. It then passes the item, folder and sound type to
     * SetRingtoneService, and every failed check shows a toast instead.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {

        // Without external storage the sound cannot be set.
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        // An invalid position leaves item null and shows the could-not-get-item toast.
        if (playlist != null) {

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {

                if (item.streamInfo.isLiveStream()) {
                    String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed on devices without a phone radio. Only
                // ringtones are refused there.
                if (!isCallCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service does the actual file and settings work and reports back through
                // RINGTONE_SET or ERROR broadcasts.
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int id = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(id);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it. Null or empty messages are skipped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions add no entries at all, not even a header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // setRingtoneFromItem.
            if (ringtoneEnabled && isCallCapable()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The cache and player entries appear under the same conditions their handlers in
            // onContextItemSelected check. A cached item is one whose downloaded file is kept.
            CacheItem cacheItem = (item != null && cacheService != null) ? cacheService.getCacheItem(item.url) : null;
            boolean cached = cacheItem != null && cacheItem.persisted;
            // A row is current only when the service plays this list and the row is the list's
            // current index.
            boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

            if (item != null && item.isCacheable() && !item.streamInfo.isLiveStream()) {
                menu.add(CONTEXT_MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_DOWNLOAD_ONLY, position, Menu.NONE, R.string.audio_context_menu_download);
            }

            // cancelDownload acts only on queued or downloading items.
            if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }

            // Exactly one play entry is added, either cached or streaming, and both lead to
            // playTrackAt.
            if (cached) {
                menu.add(CONTEXT_MENU_PLAY, position, Menu.NONE, R.string.audio_context_menu_play_cached);
            } else {
                menu.add(CONTEXT_MENU_RESUME, position, Menu.NONE, R.string.audio_context_menu_play_streaming);
            }

            if (isCurrent) {
                menu.add(CONTEXT_MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
            }

            // Restart needs the bound service and either the current row or the cache service to
            // reset the saved progress.
            if (audioService != null && (isCurrent || cacheService != null)) {
                menu.add(CONTEXT_MENU_RESET_TO_BEGINNING, position, Menu.NONE, R.string.audio_context_menu_restart);
            }

            if (cached) {
                menu.add(CONTEXT_MENU_DELETE_FROM_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
            }

        }

    }

    /**
     * The named preferences file for shuffle and repeat, shared by every instance of this screen.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Writes the first fully visible row, the player state and the current track index to the
     * activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, given when no row is fully visible, is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt(PREF_NAME_LIST_INDEX, listIndex);

            if (playlist != null) {
                editor.putString(PREF_NAME_PLAYER_STATE, playlist.playerState.name());
                editor.putInt(PREF_NAME_NOW_PLAYING_TRACK, playlist.getCurrentIndex());
            }

            // commit writes synchronously, so the values are on disk before onPause returns.
            editor.commit();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns the stored repeat mode, OFF if none is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored string is not a RepeatMode constant. It never returns
            // null, so the fallbacks below run only when there are no preferences.
            String modeString = prefs.getString(PREF_NAME_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        // Fallback order: the screen's list, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rules as getSavedRepeatMode for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefString = prefs.getString(PREF_NAME_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(prefString);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to both lists, updates the icon, saves the mode and shows the
     * optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist currentList = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Only turning shuffle on reorders the list. Turning it off changes just the mode
            // field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            currentList = audioService.getPlaylist();
        }

        if (currentList != null) {
            currentList.shuffleMode = shuffleMode;

            // The service's list is reshuffled only when there is no screen list or the service's
            // list does not contain all of the screen list's items.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !currentList.containsAllOf(playlist) : true)) {
                currentList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_NAME_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Applies a repeat mode to the service and the screen's list, updates the icon and saves the
     * mode. An empty or null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_NAME_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the value is still saved and
     * compared later.
     */
    private void setPodcastTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * On return to an expandable list, ads are refreshed and the manager's last status decides
     * whether to expand again or reload.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAds();

            // EXPANDED leads to a new expansion. SAVED leads to a reload that accepts a file up to
            // one day old. Any other status does nothing here.
            PlaylistStatus status = Audio296472_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs during configuration-change recreation. The flag it sets is cleared at the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the two managed dialogs. The framework keeps them and calls onPrepareDialog before
     * each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            // The inflated view is kept in trackInfoView so that updateTrackInfoViews and
            // onSaveInstanceState can reach its children.
            case DIALOG_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog by OK or by cancel clears the flag, so
                                // recreation does not bring it back.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            }

            // The progress dialog stands in front of a metadata fetch. Cancelling it cancels the
            // fetch and removes the dialog so that it is created fresh next time.
            case DIALOG_PROGRESS: {
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // The handler acts only while a task is running, so cancelling after a fetch has
                // finished changes nothing.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }

                });
                dialog = pDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }

        }
        return dialog;
    }

    /**
     * A missing telephony service counts as able to make calls. Only PHONE_TYPE_NONE counts as
     * unable.
     */
    private boolean isCallCapable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs on every showDialog, so the progress dialog starts the metadata fetch here and the info
     * dialog redraws its texts here.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_INFO: {
                // The texts are redrawn only when the dialog should be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    updateTrackInfoViews();
                }

                break;
            }

            case DIALOG_PROGRESS: {

                // With no pending track, ClearInfoRunnable is posted instead of a fetch.
                AudioItem item = pendingTrack;
                if (item != null) {
                    // A live stream is fetched only if its url differs from lastBadUrl. Otherwise
                    // the dialog shows the item's own info with an empty result.
                    if (item.streamInfo.isLiveStream()) {
                        if (isNewUrl(item.url)) {
                            pendingTrack = item;
                            TrackInfoCallback callback = new TrackInfoCallback(this, item);
                            TrackInfoTask task = new TrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        // For non-live items the callback is an AudioInfoCallback. A local asset
                        // is read through a file descriptor, and anything else through its url.
                        pendingTrack = item;
                        AudioInfoCallback callback = new AudioInfoCallback(this, item);
                        // Local items are opened from the app's assets. The playlist's folder,
                        // when set, is put in front of the url.
                        if (item.isLocal()) {
                            ImageTask task = new ImageTask(callback);
                            trackInfoTask = task;
                            try {
                                String filePath = item.url;
                                String folder = playlist.folder;

                                // For example, folder "audio" and url "a.mp3" open "audio/a.mp3".
                                // A null or empty folder uses the url alone.
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + item.url;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // FallbackInfoRunnable is posted with the item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new FallbackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Remote items are passed to AudioInfoTask by url.
                            AudioInfoTask task = new AudioInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }

                } else {
                    // The clear runnable is posted rather than run here, so it runs after the
                    // dialog setup finishes.
                    if (handler != null) {
                        handler.post(new ClearInfoRunnable(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * Fills the track-info dialog from the trackInfo fields. It does nothing until the dialog has
     * been created.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView text = null;

            // An empty or missing title shows the no-title string. Each section below hides its
            // heading, divider and text when its string is empty.
            text = trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            text = trackInfoView.findViewById(R.id.artist_text);
            // A section is shown only when its text is non-empty, and all three of its views
            // change together.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            text = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            text = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            text = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }

            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            text = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the saved scroll position once the layout is done.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });

                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Null urls count as not new. Any other url is new unless it equals lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Builds the options menu: share is pinned as an action, and the refresh entry is kept only
     * for an expandable list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu thisMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, thisMenu);

        final boolean wantHeader = false;

        // With sharing on, the share item is shown as an always-visible action with the share
        // icon.
        if (showShareAction) {
            MenuItem itemShare = thisMenu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            thisMenu.removeItem(R.id.share);
        }

        // The refresh item is stored so that the spinner methods can reach it. A spinner requested
        // before the menu existed starts now.
        if (refreshActionNeeded) {
            refreshItem = thisMenu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            thisMenu.removeItem(R.id.refresh);
        }

        // The base class gets the menu with its header flag turned off.
        return super.onCreateOptionsMenu(inflater, thisMenu, wantHeader);
    }

    /**
     * Records the pending sound request, then either runs it at once when storage access is
     * granted or asks for the permission, showing a rationale dialog first when the system advises
     * one.
     */
    private void setAsSoundWithPermission(int requestType, int trackPosition) {

        pendingRequestType = requestType;
        pendingRequestIndex = trackPosition;

        // Without the permission the request stays pending. onRequestPermissionsResult completes
        // it using the same code.
        if (ContextCompat.checkSelfPermission(Audio296472.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog asks for the permission only on OK. Cancel or dismissal clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio296472.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case Dialog.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio296472.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    case Dialog.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    }
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }

                        });
                return;
            }

            // The request type is the permission request code, so the result handler knows which
            // sound to set.
            ActivityCompat.requestPermissions(Audio296472.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }

        // With the permission already granted, the sound is set at once and the pending request is
        // cleared.
        switch (requestType) {
            case REQUEST_SET_RINGTONE: {
                setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_SET_ALARM: {
                setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Completes a pending sound request once storage permission is granted. Denial just drops it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // The stored position is used because the permission callback carries only the
                // request code.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed to the base class.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Back from the system write-settings screen, the request goes on to the storage permission
     * step if settings may now be written.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A pending request is resumed only if both type and position are set.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    setAsSoundWithPermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Records the request and offers to open the system screen where this app can be allowed to
     * change settings.
     */
    private void requestWriteSettingsPermission(int requestType, int trackPosition) {

        pendingRequestType = requestType;
        pendingRequestIndex = trackPosition;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case Dialog.BUTTON_POSITIVE: {
                                // The settings screen is opened for this package. onActivityResult
                                // resumes the request when it returns.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                String packageName = "com.bradator.rayvannynyimbompya";
                                settingsIntent.setData(Uri.parse("package:" + packageName));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);

                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Handles the options menu. Items this method does not mark as handled are also passed to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean wasHandled = false;

        int id = item.getItemId();

        // Repeat choices need a playlist. Without one they fall through to the base class.
        if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                wasHandled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                wasHandled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                wasHandled = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            // Shuffle choices apply the mode but leave wasHandled false, so the base class also
            // sees them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position first, then starts a new expansion with the
            // spinner.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            wasHandled = true;
        } else if (id == R.id.share) {
            // Share text comes first from the service's now-playing text and url, then from the
            // list's current item, and finally from the app name.
            String trackTitle = "";

            // The now-playing text is used only when it is non-empty and not the no-track string.
            if (audioService != null && audioService.hasTrack()) {

                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    String noTrackString = getString(R.string.no_track);
                    if (!title.equals(noTrackString)) {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrlIncluded()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without service playback, the list's current track is described through
                // buildNowPlayingText.
                AudioItem currentItem = playlist.getCurrentItem();
                trackTitle = buildNowPlayingText(currentItem);
            }

            // An empty result falls back to a listening-to line naming the app.
            if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(intent);

            wasHandled = true;
        } else if (id == R.id.stop) {
            // Stop is sent to the service even when it is not playing this list.
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            wasHandled = true;
        } else if (id == R.id.goto_current_track) {
            // This entry shows only a fixed message.
            Toast.makeText(Audio296472.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            wasHandled = true;
        }

        if (! wasHandled) {
            boolean superResult = super.onOptionsItemSelected(item);
            if (superResult) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Builds a listening-to line from an item's title, album, artist, year and, when allowed, its
     * url.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingTitle = "";

        if (item != null) {
            String title = item.title;
            boolean hasTitle = (title != null && title.length() > 0);

            if (hasTitle) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The details in brackets join album, artist and year in that order, skipping
                // empty ones. For example, title "Song", album "LP" and year "1999" give "Song
                // (LP, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The url is added after a space only for items that allow it.
                if (item.isUrlIncluded()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }

                nowPlayingTitle = title;

            } else if (item.url != null && item.url.length() > 0) {
                // Without a title, the url alone is used. With neither, the line is built around
                // an empty string.
                nowPlayingTitle = item.url;
            }
        }

        // The result is always passed through the listening-to format string.
        return getString(R.string.listening_to, nowPlayingTitle);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem subMenuItem;
        SubMenu subMenu;

        // Any saved shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {

                Playlist.ShuffleMode mode = getSavedShuffleMode();

                int itemResID = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemResID = R.id.shuffle_mode_off;
                }

                MenuItem checkedItem = subMenu.findItem(itemResID);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {

                // ONE_TRACK and ALL_TRACKS have their own entries. Every other mode checks
                // repeat-off.
                Playlist.RepeatMode mode = getSavedRepeatMode();

                int itemResID = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        itemResID = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemResID = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemResID);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the chosen context menu action for the row whose position is carried in the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id is the action, as set in
        // onCreateTrackContextMenu.
        int trackPosition = item.getItemId();
        int groupId = item.getGroupId();

        // Menu items that carry -1 instead of a row position go to the base class.
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        // Every branch returns true once it has run, even when its checks stop it early.
        switch (groupId) {
            // The sound entries check write-settings access first. If it is missing, the user is
            // sent to the system screen, and the storage permission is handled after return.
            case CONTEXT_MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_RINGTONE, trackPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackPosition);
                    }
                }
                return true;
            }

            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_NOTIFICATION, trackPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackPosition);
                    }
                }
                return true;
            }

            case CONTEXT_MENU_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_ALARM, trackPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, trackPosition);
                    }
                }
                return true;
            }

            // Setting the pending track and showing the progress dialog leads onPrepareDialog to
            // start the metadata fetch.
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(trackPosition);
                    if (infoItem != null) {
                        infoItem.streamInfo.isLiveStream();
                        pendingTrack = infoItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }

            // Shares a listening-to line for the chosen row. A missing list or item shows an error
            // toast and nothing is shared.
            case CONTEXT_MENU_SHARE: {

                if (shareEnabled) {

                    Intent intent = null;
                    AudioItem shareItem = null;
                    int errorResid = 0;
                    String listeningTo = "";

                    if (playlist != null) {

                        shareItem = playlist.getItem(trackPosition);
                        if (shareItem != null) {
                            listeningTo = buildNowPlayingText(shareItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                        } else {
                            errorResid = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResid = R.string.error_no_playlist;
                    }

                    if (errorResid != 0) {
                        Toast.makeText(this, errorResid, Toast.LENGTH_LONG).show();
                    }

                    if (shareItem != null) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        startActivity(intent);
                    }

                }
                return true;
            }

            // Downloads a track and plays it when done. A PendingIntent for the playback service
            // carries everything needed to start it later.
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackPosition);

                    // Missing, non-cacheable or live-stream items are ignored here, the same
                    // conditions under which the menu leaves these entries out.
                    if (downloadItem == null || !downloadItem.isCacheable() || downloadItem.streamInfo.isLiveStream()) {
                        return true;
                    }

                    // Each PendingIntent gets a fresh request code from RequestCodes.next, so it
                    // does not replace an earlier one with the same intent.
                    final int requestCode = RequestCodes.next();
                    Playlist intentPlaylist = playlist;
                    String streamTitle = downloadItem.title;

                    Intent playIntent = new Intent("com.bradator.rayvannynyimbompya.audio.action.PLAY", null, Audio296472.this, AudioService.class);
                    playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.TRACK_INDEX", trackPosition);
                    playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYER_TYPE", 0);

                    if (intentPlaylist != null) {
                        playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYLIST_ID", intentPlaylist.id);
                    }

                    // The manager's action prefix and a pending load intent let the service reload
                    // this playlist when the download finishes.
                    playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYLIST_MANAGER_PREFIX", Audio296472_PlaylistManager.getActionPrefix());

                    if (streamTitle != null && !streamTitle.isEmpty()) {
                        playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.TITLE", streamTitle);
                    }

                    // Lets the audio service reload the playlist when the download finishes.
                    Intent loadListIntent = Audio296472_PlaylistManager.createLoadIntent(this, "Audio296472_playlist.json");
                    PendingIntent loadListPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadListIntent, 0);
                    playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYLIST_LOAD_INTENT", loadListPendingIntent);

                    // A null PendingIntent shows an error toast and no download starts.
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (playPendingIntent == null) {
                        Toast.makeText(Audio296472.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service is called directly. Otherwise the cache service is
                    // started with a DOWNLOAD intent carrying the url and the autoplay intent.
                    if (cacheService != null) {
                        cacheService.startDownload(downloadItem.url, false, true, playPendingIntent);
                    } else {

                        // The cache actions and extras use their own name prefix, which the cache
                        // service must match.
                        Intent downloadIntent = new Intent("com.example.rayvannynyimbompya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", downloadItem.url);
                        downloadIntent.putExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY_INTENT", playPendingIntent);

                        startService(downloadIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                return true;
            }

            // Downloads without playing, under the same item checks, either directly or through a
            // DOWNLOAD intent with autoplay off.
            case CONTEXT_MENU_DOWNLOAD_ONLY: {

                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackPosition);
                    if (downloadItem != null && downloadItem.isCacheable() && ! downloadItem.streamInfo.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(downloadItem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.example.rayvannynyimbompya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", downloadItem.url);
                            downloadIntent.putExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }

                return true;
            }

            // Deletes the cached file for the row's url, through the bound service when there is
            // one and through a DELETE intent otherwise.
            case CONTEXT_MENU_DELETE_FROM_CACHE: {

                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(trackPosition);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(deleteItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.example.rayvannynyimbompya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", deleteItem.url);

                            startService(deleteIntent);
                        }
                    }
                }

                return true;
            }

            // Cancelling needs the bound cache service. Without it the choice does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {

                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(trackPosition);

                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.url);
                        }
                    }
                }

                return true;
            }

            // Cached and streaming play entries both play the row through playTrackAt, and the
            // service chooses the source.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME: {

                playTrackAt(trackPosition);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            // Pause and stop act only when the row is the current track of the list the service is
            // playing, and play-on-start is turned off first.
            case CONTEXT_MENU_PAUSE: {

                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.queuedSkip = 0;
                    audioService.setPlayOnStart(false);
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }

                return true;
            }

            case CONTEXT_MENU_STOP: {

                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.queuedSkip = 0;
                    audioService.setPlayOnStart(false);
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }

                return true;
            }

            // Restart rewinds the current track, or for another row only resets its saved progress
            // in the cache.
            case CONTEXT_MENU_RESET_TO_BEGINNING: {

                boolean shouldUpdate = false;

                // Both the service and a list are needed, even for the progress-only reset.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.queuedSkip = 0;
                        audioService.setPlayOnStart(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUri(trackPosition), 0);
                        }
                        shouldUpdate = true;
                    } else if (cacheService != null) {
                        // For a row that is not playing, the cached progress is set to 0 so that
                        // the next play starts from the beginning.
                        cacheService.setItemProgress(playlist.getTrackUri(trackPosition), 0);
                        shouldUpdate = true;
                    }

                    // Rows are redrawn only when something was reset, so that their progress
                    // reflects the change.
                    if (shouldUpdate) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }
        }

        return super.onContextItemSelected(item);
    }
}
