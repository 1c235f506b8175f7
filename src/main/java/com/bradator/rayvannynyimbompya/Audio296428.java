/*
 * Shows one playlist of audio tracks in a list and controls their playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks. On create,
 * the playlist is either built at once from resource arrays or requested from the playlist manager
 * service, whose local broadcasts install it later through PlaylistManagerReceiver. onStart binds
 * both services and registers the receivers, and onStop undoes all of it; the playlist,
 * audioService and cacheService fields are the state every handler shares. Player broadcasts keep
 * the seek bar, times, title and play/pause buttons current, and CacheSyncTask reconciles cache
 * entries with the files on disk. Context menu entries set ringtones, share, download, pause, stop
 * and show track info.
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
import android.text.format.DateUtils;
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
 * Activity that lists the tracks of a playlist and controls their playback
 * through the AudioService.
 */

public class Audio296428 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
    private static boolean firstLaunch = true;

    /**
     * Registered in onStart on the local broadcast manager for the ringtone service's "set" and
     * "error" actions and unregistered in onStop, so it only hears results while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both results are received but not acted upon.
            if ("com.bradator.rayvannynyimbompya.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.bradator.rayvannynyimbompya.SetRingtoneService.ERROR".equals(action))
            {
            }

        } // end OnReceive
    } // end SetRingtoneReceiver class

    /**
     * Receives the playlist manager's broadcasts while the activity is started. LOADED and
     * EXPANDED install the manager's current playlist and pass it to the service, NOT_LOADED
     * starts an expansion, SAVED is ignored, and ERROR only matters for failed expansions, which
     * close the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean audioServiceUsingSamePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            Playlist newPlaylist;

            if ("com.example.rayvannynyimbompya.Audio296428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service only takes over the loaded playlist if it has none
                // or is already using this one.

                audioServiceUsingSamePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // getRepeatMode and getShuffleMode read the stored preferences first and fall back
                // to the playlist field only when no stored value exists. They run before the
                // field is replaced, so the loaded playlist takes on the modes the user picked and
                // not the ones saved in the file.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static holder rather than the
                // intent. A null there means the broadcast carries nothing to install and the rest
                // of this branch is skipped.
                newPlaylist = Audio296428_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
					// audioServiceUsingSamePlaylist was computed above against the previous
					// playlist object. The later test therefore asks whether the service was
					// playing the old list, not the new one.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    // Copies the service's current index and player state onto the new playlist
                    // when the service holds a matching one, then hands it to the service. The
                    // copy must happen before updateRecycler so the list shows the right current
                    // row.
                    syncServicePlaylist(playlist);

                    updateRecycler();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

					// Only the loaded branch saves here. The expand request already carries
					// SAVE_AFTER_EXPANDING, so the EXPANDED branch below has no save of its own.
					savePlaylist();

                    // syncServicePlaylist returns early when the service's playlist neither equals
                    // nor matches the new one. When the service was still using the old playlist,
                    // this block hands over the new object anyway, so the service follows the
                    // reloaded list.
                    if (audioServiceUsingSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);

                        // Cancel any pending skip now that the service has a new playlist.
						audioService.queuedSkip = 0;
                    }

                    // Rebuilds the seek bar, time labels and title from the service now that the
                    // playlist may have changed which list the service counts as ours.
                    updatePlaybackUi();

                    // make certain blinker is running if paused
                    if (audioService != null && isPlayingPlaylist())
                    {
                        // A service that was already paused sends no new state broadcast, so the
                        // blinking time display that the Paused case normally starts is started
                        // here instead.
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                            if (blinker != null)
                                blinker.start();
                    }
                }
            } // end if we just loaded a playlist
            else if ("com.example.rayvannynyimbompya.Audio296428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // it didn't exist, so let's create a new one by expanding the
                // default one

                expandPlaylist();
            } // end if playlist wasn't loaded
            else if ("com.example.rayvannynyimbompya.Audio296428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same takeover as the LOADED branch, but without savePlaylist and
                // updatePlaybackUi. The manager saves the expanded list itself, and the refresh
                // progress is closed whether or not a playlist came back.
                audioServiceUsingSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio296428_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecycler();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (audioServiceUsingSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);

                        // Cancel any pending skip now that the service has a new playlist.
                        audioService.queuedSkip = 0;
                    }
                }

                // Runs even when newPlaylist is null, so the progress started by expandPlaylist
                // never stays open after the manager reports back.
                hideRefreshProgress();
            } // end if playlist was just expanded
            else if ("com.example.rayvannynyimbompya.Audio296428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            } // end if playlist was just saved
            else if ("com.example.rayvannynyimbompya.Audio296428.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant. A missing extra
                // ends handling, and a name that is not a constant would make valueOf throw
                // IllegalArgumentException.
                String playlistStatus = intent.getStringExtra("com.example.rayvannynyimbompya.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                if (playlistStatus == null)
                    return;

                status = PlaylistStatus.valueOf(playlistStatus);

                switch (status)
                {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    // Only an expansion failure has visible UI to undo. Save and load failures
                    // leave the screen as it is.
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            } // end if there was a playlist manager problem
        } // end OnReceive
    } // end playlist manager receiver class

    /**
     * Follows the player broadcasts from AudioService. Every action is dropped unless the service
     * is playing the playlist this activity shows, so another list's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // Audio service is playing something else
                return;
            }

            if ("com.bradator.rayvannynyimbompya.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlayerState constant. Enum.valueOf
                // throws on a null or unknown name.
                String playerState = intent.getStringExtra("com.bradator.rayvannynyimbompya.extra.STATE");
                intent.getIntExtra("com.bradator.rayvannynyimbompya.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);

                switch(state) {
                    // A new track is starting. Shows its text, switches to the pause button, stops
                    // any paused-state blinking and puts the seek bar and current time back to
                    // zero before the first position update.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    case Stopped:
                        // onStop clears the cached seekBar, so it is looked up again before it is
                        // reset.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Any title other than the no-track string is cleared. For example,
                        // "Listening to Song A" becomes empty, while "no track" is kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    case Playing:
                        // updatePlaybackUi already sets the buttons from isPlaying; the explicit
                        // call then forces the pause button for this Playing state.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The blinker flashes the current time view to mark the paused state.
                        // stopBlinking in the other states makes it visible again.
                        if (blinker != null)
                            blinker.start();

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so that each row's per-track state
                // matches the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // end if it was the player state that changed
            else if ("com.bradator.rayvannynyimbompya.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null)
                {
					// The position is in the same unit as the seek bar maximum, which
					// updatePlaybackUi sets from the service's getDuration. A missing extra counts
					// as 0.
					seekBar.setProgress(intent.getIntExtra("com.bradator.rayvannynyimbompya.extra.SEEK_POSITION", 0));

					setCurrentTime(TimeFormatter.format(intent.getIntExtra("com.bradator.rayvannynyimbompya.extra.SEEK_POSITION", 0)));

				}
            } // end if it was the player position that changed
            else if ("com.bradator.rayvannynyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.bradator.rayvannynyimbompya.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track string. A real text is blanked when
                // the service is stopped and the current title is not already the no-track string,
                // so a stopped player shows no stale track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped)
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                }

				setTrackTitle(nowPlayingText);
            } // end if it was the Now Playing text that changed
            else if ("com.bradator.rayvannynyimbompya.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.bradator.rayvannynyimbompya.broadcast.ERROR".equals(action)) {
				// A service error message takes the place of the track title. A broadcast without
				// a message leaves the title unchanged.
				String errorString = intent.getStringExtra("com.bradator.rayvannynyimbompya.extra.ERROR_MESSAGE");

				if (errorString != null) {
                    setTrackTitle(errorString);
				}
            } // end if it was the service error that ended playback
        } // end OnReceive
    } // end AudioServiceReceiver class


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    } // end AudioCacheServiceReceiver class

    /**
     * Reconciles the cache service's records with the files on disk and with what the player is
     * doing, off the main thread. The creator must set activity before execute, and the task reads
     * that activity's fields directly. It returns a Boolean telling onPostExecute whether any
     * record changed and the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            String filename, url;

            int i, count;
            boolean changed = false;
            boolean cacheEnabled, autoDownloadEnabled;

            CacheItem.CacheState state;

            CacheItem cacheItem;

            AudioItem item, current;

            Playlist currentPlaylist = activity.playlist;

            // Without both a playlist and a connected cache service, nothing is checked and the
            // task reports no change.
            if (currentPlaylist != null && activity.cacheService != null) {
                // With the cache disabled, every file check below counts as missing.
                cacheEnabled = CachePreferences.isEnabled();
                autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                // With a bound player, each entry also gets the player's state. Without one, only
                // the file checks in the else branch run.
                if (activity.audioService != null) {
                    // sync up audio service, playlist and cache service

                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service plays another list, current is an empty placeholder item,
                    // and each selected test below compares against it.
                    current = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();

                    // isCancelled is tested on every item, so cancel(true) from onStop ends the
                    // scan between items.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        url = item.url;

                        // Compares this entry with the item the service reports as current. The
                        // test only matters together with playingPlaylist further down.
                        boolean selected = item.isSameTrackAs(current);
                        if (activity.cacheService.isDownloaded(url)) {
                            // The url is in the cache database.

                            cacheItem = activity.cacheService.getCacheItem(url);

                            // A persisted entry whose file still exists is left alone. Otherwise
                            // it is marked unavailable.
                            if (cacheItem.persisted) {
                                // A persisted entry keeps its flag only while caching is enabled,
                                // a file name is recorded and the file at getFilePath exists.
                                // Failing any test clears the flag and counts as a change.
                                filename  = cacheItem.fileName;
                                if (cacheEnabled && activity.cacheService != null &&
                                            filename != null && filename.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(url))).exists())
                                {
                                    // The file is still there. No change.
                                }
                                else
                                {
                                    activity.cacheService.setItemPersisted(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // User might have deleted cache files.

                                if (cacheEnabled && activity.cacheService != null &&
                                        (filename = cacheItem.fileName) != null && filename.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(url))).exists() )
                                {
                                    activity.cacheService.setItemPersisted(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // The state comes from the cacheItem fetched at the start of this
                            // entry, before any of the updates made just above.
                            state = cacheItem.state;

                            // With auto-download on, a QUEUED entry is only downloaded when it is
                            // cacheable and not a live stream, the same guard the download menu
                            // entries use.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.streamInfo.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playingPlaylist || !selected))
                            {
                                // Marked as playing but not the item the service plays.

                                activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        } // end if url is in cache database

                        // Only the service's current item in this list gets a live state:
                        // STREAMING or PLAYING while playing, PAUSED while paused. Other player
                        // states leave its record as it is.
                        if (playingPlaylist && selected) {
                            // This is the currently selected item.

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(url,
                                            CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemState(url,
                                        CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    } // end for each playlist item
                }
                else // no audio service
                {
                    // Same file checks as above, with no playback states to set. The continue for
                    // a found persisted file skips the rest of that entry.
                    count = activity.playlist.size();

                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        url = item.url;

                        if (activity.cacheService.isDownloaded(url)) {
                            cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.persisted) {
                                filename  = cacheItem.fileName;
                                if (cacheEnabled && activity.cacheService != null &&
                                        filename != null && filename.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(url))).exists())
                                {
                                    // The file is still there. No change.

                                    continue;
                                }
                                else
                                {
                                    activity.cacheService.setItemPersisted(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheService != null &&
                                        (filename = cacheItem.fileName) != null && filename.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(url))).exists() )
                                {
                                    activity.cacheService.setItemPersisted(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        } // end if url is in cache database
                    } // end for each playlist item
                }

            }

            // The Boolean is unboxed in onPostExecute, which AsyncTask only calls when the task
            // was not cancelled.
            return new Boolean(changed);
        } // end doInBackground()

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // A changed result refreshes every row at once through notifyDataSetChanged instead of
            // single rows.
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } // end cache sync onPostExecute()

        /**
         * Set by cacheConnection right after construction. doInBackground and onPostExecute use it
         * for the playlist, the services and the list.
         */
        Audio296428 activity;
    } // end CacheSyncTask class

    /**
     * Gives the service our playlist, carrying over the service's current
     * position and player state when it is already playing the same playlist.
     */

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. Null service or null playlist: nothing happens. When
        // the service already holds a playlist, the service's position and player state carry over
        // onto newPlaylist first. Callers pass the playlist field itself, so the isEqualTo test below
        // compares against the same object.
        if (audioService != null && newPlaylist != null)
        {
            // servicePlaylist is the service's own list. The test below compares it with the
            // playlist field, and every caller passes that same field as newPlaylist.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.resetRandom();

                // If the service's playlist isEqualTo ours, the index search is skipped and only
                // the player state is copied. If it is neither isEqualTo nor a match, the method
                // returns early and the service keeps its own playlist untouched.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service's saved index is kept when it still points at the item the
                    // service is playing. Only a -1 or stale index triggers a search in
                    // newPlaylist, first by item and then by url. For example, if the service
                    // plays item X and index 3 of its list is not X, X's index in newPlaylist is
                    // used, or -1 if it is absent.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 ||
                        !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex),
                                audioService.getCurrentItem()))
                    {
                        // Look for the item the service is playing.

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // isValidIndex keeps a -1 from a failed search, or an index past the end of
                    // newPlaylist, from becoming its current index.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The player state is copied whenever the service has a playlist, including when
                // the index search above is skipped.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);

            // Cancel any pending skip now that the service has a new playlist.
            audioService.queuedSkip = 0;
        }
    } // end syncServicePlaylist()

    /**
     * Builds a share line such as "Title (Artist, Album, Year)", leaving out the empty parts. For
     * example, title "Intro" with only album "Live" gives "Intro (Live)". The url follows when the
     * item allows it. With no title the text is just the url, and the result is wrapped in the
     * listening_to string.
     */
    private String buildTrackText(AudioItem item) {
        StringBuilder result = new StringBuilder();

        if (item != null && item.title != null && item.title.length() > 0) {
            result.append(item.title);

            // We have a track title at least, now let's see what else is known
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
                result.append(" (");

                if (hasArtist) {
                    result.append(item.artist);

                    if (hasAlbum)
                        result.append(", " ).append(item.album);

                    if (hasYear)
                        result.append(", "). append(item.year);
                } else if (hasAlbum) {
                    result.append(item.album);
                    if (hasYear)
                        result.append(", "). append(item.year);
                } else if (hasYear) {
                    result.append(item.year);
                }

                result.append(")");
            } // end we have artist, album or year

            // isUrlIncluded is only consulted when a title exists. The url fallback in the else
            // branch is used whatever that flag says.
            if (item.isUrlIncluded()) {
                if (result.length() > 0)
                    result.append(" ");

                result.append(item.url);
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            result.append(item.url);
        }

        return getString(R.string.listening_to, result.toString());
    } // end buildTrackText() method

    /**
     * Second stage of the ringtone flow after write settings is allowed. The request code and row
     * are stored first, because the permission dialog and onRequestPermissionsResult need them
     * later. Codes 1, 2 and 3 stand for ringtone, notification and alarm, matching the context
     * menu groups.
     */
    private void handleSaveRequest(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform wants a rationale, a confirm dialog is shown first. OK requests
            // the permission with the stored code; Cancel, any other button or dismissing the
            // dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio296428.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = INVALID_REQUEST_CODE;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = INVALID_REQUEST_CODE;
                                pendingItemIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } // end permission should be requested
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestCode);
            } // end else permission was never requested
        } // end if we need permission to write
        else {
            // Permission has already been granted

            switch (requestCode)
            {
                // Permission is already held, so the request code maps straight to a
                // RingtoneManager type and the pending request is cleared. Unknown codes do
                // nothing.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            } // end switch

            pendingRequestCode = INVALID_REQUEST_CODE;
            pendingItemIndex = -1;
        } // end else we have permission
    } // end handleSaveRequest() method

    /**
     * Asks the playlist manager service to read the saved playlist file, with maxAgeMillis passed
     * as an age limit. The answer comes back as a LOADED or NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.rayvannynyimbompya.Audio296428.PlaylistManager.action.LOAD", null,
                this, Audio296428_PlaylistManager.class);

        intent.putExtra("com.example.rayvannynyimbompya.PlaylistManager.extra.FILENAME", "Audio296428_playlist.json");
        intent.putExtra("com.example.rayvannynyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
     } // end loadPlaylist() method

    /**
	   * Display information received from shoutcast.
	   *
	   * @param item This the item the track information is about.
	   * @param loadResult This is the result of the load.
	   */

    void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        // The fetch has finished, so the pending task and item are cleared. Saved state then stops
        // asking to refetch, and the progress dialog's cancel listener finds nothing to cancel.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // The result may arrive on a worker thread. Posting to the handler, which was created
            // with the activity, runs the dialog code on the activity's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    StringBuilder stationInfo;

                    String defaultLineSeparator;

                    removeDialog(DIALOG_TRACK_INFO_PROGRESS_INDETERMINATE);

                    // A null or empty result shows only the item title. Otherwise the result's
                    // description follows the title after a blank line, and the station lines
                    // (online status, current and unique listeners, peak, maximum and bitrate) go
                    // into trackInfoShoutcast, which gives the dialog its extra section.
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        defaultLineSeparator = System.getProperty("line.separator");

                        if (loadResult.getDescription().length() > 0) {
                            trackInfoTitle = new StringBuilder().append(item.title).
                                    append(defaultLineSeparator).
                                    append(defaultLineSeparator).
                                    append(loadResult.getDescription()).toString();
                        } else
                            trackInfoTitle = item.title;

                        stationInfo = new StringBuilder().
                                append(getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).
                                append(defaultLineSeparator).
                                append(getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners),
                                        Integer.valueOf(loadResult.uniqueListeners))).
                                append(defaultLineSeparator).
                                append(getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners))).
                                append(defaultLineSeparator).
                                append(getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners))).
                                append(defaultLineSeparator).
                                append(getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate)));

                        trackInfoShoutcast = stationInfo.toString();
                    }

                    // Artist, album and year are cleared so values from an earlier item do not
                    // appear in the dialog. updateTrackInfoViews hides the sections left empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog only fills the views
                    // while showingTrackInfo is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadUrl(item.url);
                }
            });


        } // end if handler not null
    } // end showTrackInfo()

    /**
	 * Methods that update the selected mode indicator images
	 */

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// The indicator is looked up on each call and skipped when the layout lacks it. SHUFFLE
		// keeps the current icon and tints it with themeColor; every other mode restores the plain
		// icon and tints it with tintColor.
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator == null)
			return;

        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
                        ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
                        ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    /**
     * Applies the mode to this activity's playlist and to the service's playlist, which can be
     * separate objects. It then updates the indicator, stores the mode name under PLAYLIST_MODE
     * and shows the message when one is given. Choosing SHUFFLE reshuffles at once, while
     * SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        // Shuffle the service's playlist only if it doesn't already share our order.

        if (audioPlaylist != null){
			audioPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// With no activity playlist, the service's list is always shuffled when SHUFFLE is
				// chosen.
				if (playlist == null ||
                        !audioPlaylist.containsAllOf(playlist))
				{
					audioPlaylist.shuffle();
				}
			}
		}

        updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();

		SharedPreferences.Editor editor;

		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				// commit writes synchronously, so a getShuffleMode call straight after this one
				// reads the new value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

        if (message != null && message.length() > 0)
            showToast(message);
    } // end shuffle mode setter


    /**
     * OFF shows the plain repeat icon in tintColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in themeColor, so the active modes stand out from the off
     * state.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

		if (repeatIndicator == null)
			return;

        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
                        ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
                        ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
                        ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
                        ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }

    }

    /**
     * Sends the mode to the service first, then to the activity's playlist, the indicator and the
     * stored REPEAT_MODE preference, which getRepeatMode reads back first.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

        if (playlist != null)
			playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();

		SharedPreferences.Editor editor;

		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

        if (message != null && message.length() > 0)
            showToast(message);
    } // end set repeat mode method

    /**
     * The same click listener serves both buttons and tells them apart by which. The cancel
     * listener covers back press and outside touch, where neither button is clicked.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener). create().show();
    } // end showConfirmDialog() method

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is playing this activity's list. The views are found once and cached, and onStop
     * leaves these two caches in place.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingOurPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingOurPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingOurPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    } // end updatePlayPauseButtons() method

    /**
     * True only for a non-null uri that differs from lastBadUrl.
     */
    private boolean isNewBadUrl(String url) {
        // With lastBadUrl null, every non-null url counts as new, so onPrepareDialog starts a
        // network fetch.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First stage of the ringtone flow on systems that need the write-settings grant. OK opens the
     * system screen for this package, and its result returns to onActivityResult under
     * MANAGE_WRITE_SETTINGS, which resumes the stored request through handleSaveRequest.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent;

                        intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:" + BuildConfig.APPLICATION_ID ) );

                        startActivityForResult( intent, MANAGE_WRITE_SETTINGS );

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = INVALID_REQUEST_CODE;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = INVALID_REQUEST_CODE;
                        pendingItemIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    } // end requestWriteSettingsPermission() method

    /**
     * Empty messages are ignored. A single Toast is created lazily and reused, so quick toggles
     * replace its text instead of queueing one toast after another.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        else if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast == null)
            return;
        toast.setText(message);
        toast.show();
    }

    /**
     * -1 means no color was passed. In that case themeColor comes from the toolbar theme's
     * foreground when that attribute is set, and otherwise keeps its current value. tintColor
     * starts equal to themeColor and is replaced by the toolbar style's color, with themeColor as
     * its fallback. Playback controls and time labels use themeColor; the two mode indicators use
     * tintColor.
     */
    private void applyThemeColors(int color)
    {
        // A color other than -1 comes from the toolbar swatch and takes priority
        // over the theme

        if (color != -1)
        {
            themeColor = color;
        } // end use color passed to method
        else
        {
            int toolbarTheme = ThemeUtils.resolveAttrResource(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme));
            }
        } // end set themeColor from theme if no other color passed to this method

        tintColor = themeColor;

        int toolbarTheme = ThemeUtils.resolveAttrResource(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {

            tintColor = ThemeUtils.getStyleColorOrDefault(ThemeUtils.resolveThemeStyle(this,
                    toolbarTheme), themeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
    } // end applyThemeColors() method

    /**
	* Set up the notification ringtone.
	*
	* @param index This is the index of the selected track.
	* @param ringtoneType This is the ringtone type to set.
	*/

    private void setRingtone(int index, int ringtoneType) {
        // Checks, in this order, mounted external storage, a playlist, a valid row, a non-live
        // item and, for the ringtone type, a phone radio. Each failure shows a toast and stops.
        // When all pass, the item, the playlist folder and the type go to SetRingtoneService, and
        // its result comes back to SetRingtoneReceiver.
        String mediaState;

        mediaState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(mediaState))
        {
            AudioItem item = null;

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                return;
            } else {
                if (item.streamInfo.isLiveStream()) {
                    // getRingtoneTypeName throws for values other than the three RingtoneManager
                    // types, so only those types may reach this method.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();

                    return;
                } else {
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                    serviceIntent.putExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    serviceIntent.putExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } // end else we don't have live stream
            } // end else we have item
        } // end if mediaState is "mounted"
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } // end else mediaState isn't "mounted"
    } // end setRingtone()

    /**
     * The view is looked up once and cached. When the layout has no such view, the call does
     * nothing.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    } // end setTotalTime

    /**
     * Moves the playlist's current index, then hands the whole playlist to the service and sends a
     * play command with the row as TRACK_INDEX. The track comes from the adapter, so an index the
     * adapter cannot resolve, or a missing service, sends no command.
     */
    private void playTrackAt(int index)
    {
        AudioItem track = null;

        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is assigned in onCreate before any caller can reach this method, so only
        // the adapter can be missing here.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            track = (AudioItem) adapter.getItem(index);
        }

        if (track != null && audioService != null)
        {
            Intent serviceIntent;

            // give the service a copy of the playlist before issuing the
            // play command

            audioService.setPlaylist(playlist);

            // Cancel any pending skip now that the service has a new playlist.
            audioService.queuedSkip = 0;

            audioService.setPlayOnStart(false);

            serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            serviceIntent.putExtra("com.bradator.rayvannynyimbompya.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView =  null;

            if (!serviceBound)
            {
                // Bind to the service and let the callback do the rest.

                serviceBinding = true;
                // When the service is not bound yet, the play intent doubles as the bind intent.
                // onServiceConnected then updates the controls, so updatePlaybackUi is not called
                // here.
                bindService(serviceIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        } // end if track and service not null
    } // end playTrackAt() method

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    } // end setCurrentTime()

    /**
     * Binding hands back a ServiceBinder whose serviceRef yields the service. When that reference
     * is empty, audioService stays null and every guarded branch below is skipped.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with no playlist, or an empty one, is given this activity's list
                    // without autoplay. A service already holding a matching list keeps it, and
                    // the activity and adapter switch to the service's object, so index changes
                    // made by either side are seen by both.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Service has no playlist set. Send it ours.

                        audioService.setPlaylist(playlist);

                        // Cancel any pending skip now that the service has a new playlist.
                        audioService.queuedSkip = 0;

                        audioService.setPlayOnStart(false);
                    } else {
						// Take over the service's copy if it is the same playlist.

						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;

							audioService.queuedSkip = 0;

							audioService.setPlayOnStart(false);

							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					}

                    // A track index from the launching intent is played once the service is known
                    // and then cleared, so a later reconnect does not play it again. Otherwise a
                    // pending refresh plays the first track.
                    if (autoPlayTrack >= 0) {

                        playTrackAt(autoPlayTrack);

                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrackAt(0);

                        refreshPending = false;
                    }
                } // end if we have an audio service
            } // end if we have a playlist

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        } // end onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service, has it load its records, then starts a fresh CacheSyncTask against
     * them. The sync needs cacheService to be set, which is why the task is created last.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();

            cacheServiceBound = true;

            // Tell the service what file to read.

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Audio296428_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio296428.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCache = null;
        }
    };

    /**
     * Construct the event name.
     */

    private static String getEventName() {
        // Always returns "audio_event": "Audio".toLowerCase() gives "audio", and the suffix is
        // appended.
        return "Audio".toLowerCase() + "_event";
    }

    /**
	 * Returns the name of a ringtone type.
	 *
	 * @param ringtoneType The ringtone type to translate, e.g. RingtoneManager.TYPE_RINGTONE
	 * @return The translated name of the ringtone type.
	 */

    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names. Any other value
                // throws IllegalArgumentException, even inside a toast message.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    } // end getRingtoneTypeName()


    /**
	 * Set the track title shown in the music controls.
	 */

	private void setTrackTitle(String title)
	{
        // statusText keeps the last title even when no view exists. Other methods compare it with
        // the no-track string, and it is saved with the instance state.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView =  findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }

	}

    /**
	 * Asks the playlist manager to expand the bundled playlist and save it.
	 */

    private void expandPlaylist() {
        // Expansion is done by the playlist manager service. Here the builder gets the key, the
        // stored modes and the owner class, but no resources; the resource array ids travel in the
        // intent instead. The manager saves the result to the same file that loadPlaylist reads
        // and reports EXPANDED or ERROR, which closes the progress shown at the end.
        Intent intent;
        Playlist.PlaylistExpander playlistBuilder;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        intent = new Intent("com.example.rayvannynyimbompya.Audio296428.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio296428_PlaylistManager.class);

        playlistBuilder = new Playlist.PlaylistExpander(this);

        playlistBuilder.playlistKey = "Audio296428/playlist_778608_679314_296428";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        shuffleMode = getShuffleMode();
        repeatMode = getRepeatMode();

        playlistBuilder.shuffleMode = shuffleMode;
        playlistBuilder.repeatMode = repeatMode;
        playlistBuilder.ownerClass = getClass().getName();

        // The built playlist is put in the manager's static holder before the intent is sent,
        // because the manager reads it from there.
        Audio296428_PlaylistManager.setCurrentPlaylist(
                playlistBuilder.build());

        intent.putExtra("com.example.rayvannynyimbompya.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio296428_track_files);
        intent.putExtra("com.example.rayvannynyimbompya.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio296428_track_titles);
        intent.putExtra("com.example.rayvannynyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio296428_track_descriptions);
        intent.putExtra("com.example.rayvannynyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio296428_track_types);

        intent.putExtra("com.example.rayvannynyimbompya.PlaylistManager.extra.FILENAME", "Audio296428_playlist.json");
        intent.putExtra("com.example.rayvannynyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Switch the display to progress indicator mode.

        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the scroll position that savePlaybackState stored, and with a service present it
     * handles a pending autoplay or refresh.
     */
    private void updateRecycler() {

        SharedPreferences prefs;
        Playlist        servicePlaylist;

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio296428));
        }
        else {
            // the playlist has changed. update the adapter that reflects the playlist

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // See if there was a scrolled position saved for this activity.
        int listIndex = 0;

        // The scroll index lives in this activity's own preferences, apart from the shared file
        // that getPrefs returns for the playback modes.
        prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null &&
            audioService != null)
        {
            if (autoPlayTrack >= 0) {
                boolean serviceUsingSamePlaylist;

                // Only switch tracks if the service is stopped, or paused on another playlist.

                servicePlaylist = audioService.getPlaylist();

                serviceUsingSamePlaylist = playlist.matches(servicePlaylist);
                // The condition reduces to stopped, or paused on another playlist. A service
                // paused on this same list keeps its place, and so does a playing service.
                // autoPlayTrack is cleared either way, so the request is used only once.
                if ((audioService.isStopped() || audioService.isPaused()) &&
                    (audioService.isStopped() || !serviceUsingSamePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean serviceUsingSamePlaylist;

                servicePlaylist = audioService.getPlaylist();

                serviceUsingSamePlaylist = playlist.matches(servicePlaylist);
                // The same rule as the autoplay branch: play the first track when the service is
                // stopped or paused on a different list, then clear the refresh flag.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (audioService.isStopped() ||
                                          !serviceUsingSamePlaylist)))
                {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }


    } // end updateRecycler() method

    /**
	 * Preferences shared by the audio activities for the shuffle and repeat modes.
	 */

	private SharedPreferences getPrefs() {
		// One preferences file is shared by name, so the shuffle and repeat modes set here apply
		// wherever else that file is read.
		return getSharedPreferences("com.bradator.rayvannynyimbompya.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;

		SharedPreferences prefs = getPrefs();
		String              storedMode = null;

		repeatMode = null;

		if (prefs != null)
		{
			// Without a stored value, the default name "OFF" is read. A stored string that names
			// no RepeatMode would make valueOf throw. The fallbacks below run only when the
			// preferences or the stored string are null, trying the playlist, then the service,
			// then OFF.
			storedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			if (storedMode != null)
				repeatMode = Playlist.RepeatMode.valueOf(storedMode);
		}

        if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode =Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode;

		SharedPreferences prefs = getPrefs();
		String              storedMode = null;

		mode = null;

		if (prefs != null)
		{
			// Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the last
			// fallback.
			storedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			if (storedMode != null)
				mode = Playlist.ShuffleMode.valueOf(storedMode);
		}

        if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode =Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's player state and current index. The player state is written with name(), so it
     * must not be null when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int      listIndex;
            SharedPreferences prefs;

            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor;

                editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                } // end all the way down to if there is an editor

            } // end if we have preferences
        } // end we have list view
    } // end savePlaybackState


    /**
     * True only when a service and playlist exist and the playlist matches the service's list.
     * Most UI updates from the player are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());

    }

    /**
     * Below Android 6.0 the write-settings grant does not exist, so it is treated as held.
     */
    private boolean canWriteSettings() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite( this );
        else
            return true;
    } // end canWriteSettings() method

    private boolean hasPhoneService() {
        // Without a TelephonyManager we assume phone service.

        TelephonyManager telephonyService = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );

        // A missing TelephonyManager counts as having phone service. Only a device reporting
        // PHONE_TYPE_NONE is refused the ringtone option.
        return telephonyService == null ||
                telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * The refresh action item exists only after onCreateOptionsMenu. Until then, progressWhenReady
	 * records the request, and that method replays it when the menu is built.
	 */
	void showRefreshProgress()
	{
		if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            // progress can't be started until the action is ready
            progressWhenReady = true;

	} // end showRefreshProgress method

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        // The deferred request is always cleared, so a menu built later does not start progress
        // that was already ended.
        progressWhenReady = false;

    } // end hideRefreshProgress()

	private void updatePlaybackUi() {
        // The seek bar is looked up on each call, because onStop clears the field and the view may
        // have been recreated.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The seek bar's maximum is the service's duration, which matches the
                    // positions sent in POSITION_CHANGED broadcasts.
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when nothing real is shown yet.
                    // An error message or other title already displayed stays.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;

                    // -1 means the position is unknown, and it is shown as 0 and "0:00". The same
                    // rule applies to the duration below.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        time = TimeFormatter.format(duration);
                    }
                    else
                    {
                        time = "0:00";
                    }

                    setTotalTime(time);

                    if (audioService.isPlaying())
                    {
                        // Post a message to update time.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    } // end if player playing
                } // end if the service has a track
                else
                    seekBar.setProgress(0);


                // A new listener is installed on each call. Only moves made by the user seek, and
                // only while the service still plays this list; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            } // end if we're playing playlist

                            setCurrentTime(TimeFormatter.format(progress));
                        } // end if change initiated by user
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // The buttons follow the service's isPlaying. updatePlayPauseButtons applies the
                // same-playlist test again.
                updatePlayPauseButtons(audioService.isPlaying());
            } // end if we're playing our playlist
            else
            {
                // if no track playing, scrub bar should be disabled

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } // end else no audio service or it's not our stream
        } // end if seekBar is not null
    } // end updatePlaybackUi()

	/**
	 * The manager reads the playlist from its static holder, so the holder is set before the save
	 * intent goes out. The SAVED broadcast that follows is ignored.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.example.rayvannynyimbompya.Audio296428.PlaylistManager.action.SAVE",
                null, this, Audio296428_PlaylistManager.class);
		intent.putExtra("com.example.rayvannynyimbompya.PlaylistManager.extra.FILENAME","Audio296428_playlist.json");

        Audio296428_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

	}
    /**
	   * Stop current time blinking.
	   */

    void stopBlinking() {
        // Stopping also makes the time view visible, because the blink may have stopped while the
        // view was hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private TextView trackTitleView;

    /**
     * Toggled on each blink. With the initial false, the first run hides the time view and the
     * second shows it again.
     */
    private boolean blinkVisible = false;

    // Toggles the current time view while playback is paused.
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry is its action code and the item id is the row position;
     * onContextItemSelected switches on the group and uses the item id as the index. Group 6 is
     * track info, groups 1 to 4 are ringtone, notification, alarm and share, and groups 11 to 19
     * are the cache and player actions.
     */
    @Override
    // Called for a single item.
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone also needs a phone radio, the same check setRingtone applies for that type.
            if (canSetRingtone && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (canSetNotificationSound)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (canSetAlarmSound)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (canShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            // Cache and player entries, each shown under the guard its handler in
            // onContextItemSelected applies.
            if (item != null) {
                // Without a connected cache service there is no record, so the entry counts as not
                // cached and the play entry is "streaming".
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.url) : null;
                boolean cached = cacheItem != null && cacheItem.persisted;
                // current means the service is playing this list and this row is its current
                // index. Only then are pause and stop offered.
                boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);

                if (item.isCacheable() && !item.streamInfo.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED ||
                        cacheItem.state == CacheItem.CacheState.DOWNLOADING))
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                if (cached)
                    menu.add(14, position, 0, R.string.audio_context_menu_play_cached);
                else
                    menu.add(15, position, 0, R.string.audio_context_menu_play_streaming);
                if (current) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Restart is offered for the current row, or for any row when both services are
                // connected, because the handler can then reset the saved cache progress.
                if (current || (audioService != null && cacheService != null))
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                if (cached)
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
            }
        }

    } // end overridden onCreateTrackContextMenu() method


    /**
     * Used until applyThemeColors derives colors from the toolbar swatch or theme.
     */
    private int themeColor = -536870913, tintColor = -536870913;
    /**
     * serviceBinding is set when a bind is requested and cleared in onStop. It stops onStart from
     * binding twice before onServiceConnected sets serviceBound.
     */
    private boolean serviceBinding = false, cacheServiceBound;
    /**
     * Each flag both adds an entry to the row menu and gates that entry's handler.
     */
    private boolean canSetRingtone = true, canSetNotificationSound = true,
            canSetAlarmSound = true, canShare = true;
    private boolean canShowShareAction = true;

    /**
     * -1 until onCreate sets it from AppInfo. It is passed to AppInfo.getAppName for the share
     * fallback text.
     */
    int defaultColor = -1;
    /**
     * Holds the ringtone request across the permission dialog, the write-settings screen and their
     * callbacks. INVALID_REQUEST_CODE with -1 means nothing is pending.
     */
    private int pendingRequestCode = INVALID_REQUEST_CODE, pendingItemIndex = -1;

    /**
     * Restored from saved state. isNewBadUrl compares against it, and volatile makes writes
     * visible to other threads.
     */
    volatile String lastBadUrl;

    /**
     * The row and task of a track-info fetch in progress. showTrackInfo, the progress dialog's
     * cancel and onDestroy clear them, and pendingItem is saved so a recreated activity fetches
     * again.
     */
    AudioItem pendingItem;
    PlaylistAsyncTask pendingTask;

    /**
     * Can be replaced by the service's own object when they match, after which both share one
     * Playlist instance.
     */
    private Playlist        playlist;
    private AudioService    audioService;
    boolean showingTrackInfo;

    private boolean serviceBound = false;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * When set, the first track is played once both the playlist and the service are ready.
     */
    private boolean refreshPending;

    private Toast toast = null;


    /**
     * Contents of the track info dialog, filled by showTrackInfo and saved with the instance state
     * so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
       trackInfoDescription;
    private View trackInfoView;

    private CacheSyncTask cacheSyncTask;

    // Run when user clicks play, pause, etc.

    @Override
    public void onClick(View v) {
        Intent serviceIntent;
        Playlist.RepeatMode newRepeatMode;
        Playlist.ShuffleMode newShuffleMode;

        if (v == null)
            return;

        // Play always hands over the playlist and starts its current index, or 0 when there is
        // none. Previous and next go to the service only while it plays this list; otherwise they
        // just move the list's index and redraw the rows.
        switch (v.getId()) {
            case R.id.play:

                if (audioService != null) {
                    // give the service a copy of the playlist before issuing the
                    // play command

                    audioService.setPlaylist(playlist);

                    // Cancel any pending skip now that the service has a new playlist.
                    audioService.queuedSkip = 0;

                    serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    serviceIntent.putExtra("com.bradator.rayvannynyimbompya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    // send an intent to the audio service with the pause command

                    startService(serviceIntent);
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    // Send an intent to the audio service with the unconditional stop command

                    startService(serviceIntent);
                } // end if we have an audio service

                break;

            case R.id.prev:
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());

                    startService(serviceIntent);

                    break;
                } // end if we have an audio service and it's active

                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    break;
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;

            case R.id.next:
                if (isPlayingPlaylist())
                {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());

                    startService(serviceIntent);

                    break;
                }

                if (playlist != null)
                {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;

            case R.id.indicator_shuffle:
                // Toggles between the two modes, reading the current one from the preferences
                // through getShuffleMode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                }

                return;

            case R.id.indicator_repeat:

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

                break;
            default:
                break;
        }
    } // end OnClick

    /**
     * Row to play once the service is ready, taken from the launching intent's AutoPlayTrack
     * extra. -1 means none.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager localBroadcastManager;

    protected LinearLayoutManager         layoutManager;

    /**
     * Null when the menu has not been built yet or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Deferred refresh-progress request, saved in instance state so a recreated activity can
     * restore it.
     */
    private boolean  progressWhenReady;

    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
	/**
	 * True when the track resources can be expanded, which means the playlist goes through the
	 * manager service and its saved file. onStop and onRestart only touch the manager when this is
	 * set.
	 */
	private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefresh;

	private ImageButton      playButton, pauseButton;

	private String statusText;
    private int toolbarColor ;

    private AudioCacheService cacheService;
    private MetadataLoader pendingCache;

    private SeekBar seekBar;

    private TextView currentTimeView, totalTimeView;

    private boolean configChanging;

    /**
     * Created with the activity, so runnables posted to it run on the activity's thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Marks pendingRequestCode as having no pending ringtone request.
     */
    private static final int INVALID_REQUEST_CODE = -1;

    /**
     * Dialog ids for showDialog: the track info dialog and the progress dialog shown while track
     * info loads.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS_INDETERMINATE = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int MANAGE_WRITE_SETTINGS = 50;

    private static AndromoActivity.ParentReachability reachabilityHelper =
            new AndromoActivity.ParentReachability();

    /*
    Runnable that updates the seekBar once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every second only while the service reports playing. Pausing, stopping or
        // a null seek bar after onStop ends the loop.
        @Override
        public void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position;

                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Update every second as long as it's playing
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }

                }
            } // end if there's an audio service
        } // end run() method
    }; // end progressUpdater definition

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296428_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to a static helper that is shared by all instances of this activity.
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Handle the result of the write settings screen.

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The write-settings grant can only be checked directly, because that screen reports it
        // through no result code. When granted, the stored request moves on to the
        // storage-permission stage; otherwise it is dropped.
        if (requestCode == MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                if( pendingRequestCode != INVALID_REQUEST_CODE &&
                        pendingItemIndex != -1 )
                    handleSaveRequest(pendingRequestCode, pendingItemIndex);
            }
            else
            {
                pendingRequestCode = INVALID_REQUEST_CODE;
                pendingItemIndex = -1;
            } // end else user chose not to allow write settings
        } // end if it was managed access

        super.onActivityResult(requestCode, resultCode, data);
    } // end onActivityResult

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;
        Intent intent;

		// The item id is the row position set in onCreateTrackContextMenu. Items with id -1 are
		// left to the base class.
		if ((index = item.getItemId()) != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					// Write settings must be allowed before the storage check in
					// handleSaveRequest. Without it, the user is first asked to open the system
					// screen. Groups 2 and 3 follow the same path.
					if (canSetRingtone)
                    {
                        if (canWriteSettings())
                            handleSaveRequest(1, index);
                        else
                            requestWriteSettingsPermission(1,index);

                        return true;
					} // end if canSetRingtone

					break;
				case 2:
					if (canSetNotificationSound)
					{
                        if (canWriteSettings())
                            handleSaveRequest(2, index);
                        else
                            requestWriteSettingsPermission(2,index);

                        return true;
					} // end if canSetNotificationSound

					break;
				case 3:
					if (canSetAlarmSound)
					{
                        if (canWriteSettings())
                            handleSaveRequest(3, index);
                        else
                            requestWriteSettingsPermission(3,index);

                        return true;
					} // end if canSetAlarmSound

					break;
				case 4:

					// Builds a plain-text send intent for the row. When the built text is empty, a
					// listening_to line with the app name is used instead.
					if (canShare)
					{
						String trackText;

						AudioItem track;
                        intent = null;

						if (playlist == null)
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            track = playlist.getItem(index);

                            if (track == null)
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                trackText = buildTrackText(track);

                                if (trackText.length() == 0)
                                    trackText = getString(R.string.listening_to, AppInfo.getAppName(this,
                                            defaultColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
							} // end else we got the item
						} // end else we have a playlist

                        if (intent != null)
                            startActivity(intent);
                    } // end if canShare

                    break;

                // Only shows the progress dialog. onPrepareDialog starts the actual fetch for
                // pendingItem.
                case 6:

                    // show track info

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.streamInfo.isLiveStream();

                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS_INDETERMINATE);
                        } // end we have an item
					} // end if we have a playlist

                    break;

                // Downloads the row and plays it when the download finishes. The play command is
                // wrapped in a PendingIntent with the playlist id, the manager prefix and a second
                // PendingIntent that reloads the saved playlist, so the service can rebuild the
                // list on its own. Each PendingIntent gets a fresh RequestCodes value, so the
                // system does not merge it with an earlier one.
                case 11:

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null || !audioItem.isCacheable() ||
                            audioItem.streamInfo.isLiveStream()) {
                            break;
                        }

                        int requestCode = RequestCodes.next();
                        Playlist startedFromPlaylist = playlist;
                        String title = audioItem.title;

                        intent = new Intent("com.bradator.rayvannynyimbompya.audio.action.PLAY", null,
                                Audio296428.this, AudioService.class);

                        PendingIntent playbackIntent;

                        intent.putExtra("com.bradator.rayvannynyimbompya.extra.TRACK_INDEX", index);
                        intent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYER_TYPE", 0);

                        if (startedFromPlaylist != null)
                            intent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYLIST_ID", startedFromPlaylist.id);
                        intent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio296428_PlaylistManager.getPrefsKeyPrefix());

                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.bradator.rayvannynyimbompya.extra.TITLE", title);

                        Intent loadPlaylistIntent = Audio296428_PlaylistManager.createLoadIntent(Audio296428.this,
                                "Audio296428_playlist.json");

                        intent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                Audio296428.this,
                                RequestCodes.next(),
                                loadPlaylistIntent, 0));

                        playbackIntent = PendingIntent.getService(
                                Audio296428.this,
                                requestCode,
                                intent, 0);
                        if (playbackIntent == null)
                        {
                            Toast.makeText(Audio296428.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A connected cache service gets the download directly. Otherwise a
                        // DOWNLOAD intent starts the service with the autoplay PendingIntent
                        // attached.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(audioItem.url, false, true, playbackIntent);
                        }
                        else
                        {
							// download through the service and play when done

							intent = new Intent("com.example.rayvannynyimbompya.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", audioItem.url);

                            intent.putExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY", true);
                            intent.putExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY_INTENT", playbackIntent);

                            startService(intent);

                        } // end else cache service not set

                        getEventName();
                        getActivityTitleForAnalytics();
                    } // end if current playlist is not null

                	break;

                // Plain download with the same guards as download-and-play, but no playback
                // afterwards.
                case 12:

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null ||
                            !audioItem.isCacheable() ||
                            audioItem.streamInfo.isLiveStream())
                        {
                            break;
                        }

                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.url);
                        }
                        else
                        {
                            intent = new Intent("com.example.rayvannynyimbompya.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY", false);
                            startService(intent);
                        } // end else cache service not set
                    } // end if current playlist is not null

                	break;

                case 13:

                    if (playlist == null ||
                        cacheService == null)
                        break;

                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }

                    break;

			// For the current row, the service seeks to 0 and the cached progress is reset. For
			// any other row, only the cached progress is reset, and only when the cache service is
			// connected.
			case 18:

				if (audioService != null && playlist != null)
				{
					boolean updated = false;

					// Restart the current track from the beginning if it's the selected one.

					if (playlist.matches(audioService.getPlaylist()) &&
				        playlist.isCurrentIndex(index))
					{
						audioService.queuedSkip = 0;
						audioService.setPlayOnStart(false);
						audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getTrackUri(index), 0);

                        updated = true;
					}
					else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getTrackUri(index), 0);
                        updated = true;
                    }

					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

                // Acts only on the row the service is currently playing from this list. Other rows
                // fall through and nothing happens.
                case 16:
                    // pause selected item, if it's the current one

                    if (audioService != null && playlist != null)
                    {
						boolean selected = playlist.matches(audioService.getPlaylist());

						if (!selected || !playlist.isCurrentIndex(index)) {
                            break;
                        }

                        audioService.queuedSkip = 0;
                        audioService.setPlayOnStart(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						// send an intent to the audio service with the pause command

                        startService(intent);
                    }

					break;

                case 17:
                    // stop selected item, if it's the current one

                    if (audioService != null && playlist != null)
                    {
						boolean selected = playlist.matches(audioService.getPlaylist());

						if (!selected || !playlist.isCurrentIndex(index)) {
                            break;
                        }

                        audioService.queuedSkip = 0;
					    audioService.setPlayOnStart(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						// send an intent to the audio service with the stop command

                        startService(intent);
                    }

					break;

                // Playing cached and playing streamed both go through playTrackAt with the row
                // index.
                case 14:
                case 15:

					playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();

					break;

                case 19:

                    // Delete the cached file of the item

                    if (playlist == null)
                        break;

                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioItem.url);
                            else
                            {
                                intent = new Intent("com.example.rayvannynyimbompya.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            } // end else we deal with it through an intent
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

			// Every known group reports handled, even when a guard above skipped the action.
			return true;
		}

		return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the music controls into the stub, wires every control to onClick and sets up
        // the list. It then restores dialog and title state, reads the autoplay row and either
        // builds the playlist at once or asks the manager to load it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio296428_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            // The stub's inflated id is set to NO_ID, so the controls keep their own ids, which
            // findViewById uses below.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = AppInfo.getDefaultColor(this);

        // These locals shadow the field of the same name. The field is set from the bundle inside
        // the block below.
        boolean showingTrackInfo = false, wasFetchingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Bundle keys must match those written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            wasFetchingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when the intent has no row to autoplay. updateRecycler or onServiceConnected
            // consumes it later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // Load or build the playlist unless the playlist manager is already
        // working on it.

        if (!Audio296428_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist goes through the manager: needRefresh keeps the refresh
            // action, and loadPlaylist asks for the saved file with a one-day age limit.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio296428_track_types,
                    R.array.Audio296428_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // One day, or 0 when track info was showing or being fetched.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;

                if (wasFetchingTrackInfo || showingTrackInfo)
                    maxAgeMillis = 0;

                loadPlaylist(maxAgeMillis);
            } // end if playlist can be expanded
            else
            {
                // Build the playlist from the resource arrays.

                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // Without expansion, the playlist is built synchronously from the four resource
                // arrays and shown at once.
                playlistBuilder.playlistKey = "Audio296428/playlist_778608_679314_296428";

                playlistBuilder = playlistBuilder.withResources(this,
                        R.array.Audio296428_track_files,
                        R.array.Audio296428_track_titles,
                        R.array.Audio296428_track_descriptions,
                        R.array.Audio296428_track_types);

                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                playlistBuilder.shuffleMode = getShuffleMode();

                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClass = getClass().getName();

                playlist = playlistBuilder.build();

                updateRecycler();
            } // end else build the playlist
        } // end if we're not already loading or expanding
        else
        {
            // The manager is busy and its broadcast will install the playlist later. On a fresh
            // start the expandable flag is computed here; on recreation it was restored from the
            // bundle. An expansion in progress shows its progress at once.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio296428_track_types,
                        R.array.Audio296428_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio296428_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        } // end else the playlist manager is busy

        // Hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        applyThemeColors(-1);
    } // end onCreate method


    @Override
    protected Dialog onCreateDialog(int id) {
        // The progress dialog's cancel stops the pending fetch and drops the dialog, so the next
        // showDialog builds a new one. The info dialog's OK and cancel both clear
        // showingTrackInfo, so saved state will not reopen it.
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS_INDETERMINATE:

                final ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface cancelDialog) {
                        // cancel the pending metadata load
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS_INDETERMINATE);
                        }
                    }
                });

                return progress;

            case DIALOG_TRACK_INFO:

                // The view is inflated for each new info dialog and kept in trackInfoView, which
                // updateTrackInfoViews and onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
        } // end switch

        return super.onCreateDialog(id);
    } // end onCreateDialog

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when sharing is off.
        if (canShowShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            } // end if shareItem is not null
        } // end if canShowShareAction
        else {
            menu.removeItem(R.id.share);
        }

        // Attach the variable that we'll use to control status of refresh progress.

        if (needRefresh) {
            // A progress request made before the menu existed is replayed once the item is
            // available.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                showRefreshProgress();
        } // end if needRefresh
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } // end if we don't need to refresh


        return super.onCreateOptionsMenu(inflater, menu, false);
    } // end onCreateOptionsMenu() method

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track-info fetch and drops the service reference so nothing uses it
        // after destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;

        // The shuffle items leave handled false, so the base class also receives them. The repeat
        // items are handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first; updateRecycler restores it once the expanded
                // playlist arrives.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            case R.id.share:

                // Prefers the service's now-playing text, followed by the url when the item allows
                // it. Without a service track, the playlist's current item is described; if both
                // give nothing, a line with the app name is shared.
                String trackContent = "";

                String trackTitle = "";
                AudioItem trackItem = null;

                if (audioService != null && audioService.hasTrack())
                {
                    trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        trackContent = getString(R.string.listening_to, trackTitle);

                    trackItem = audioService.getCurrentItem();

                    if (trackItem != null &&
                            trackItem.isUrlIncluded())
                    {
                        if (trackContent.length() > 0)
                            trackContent += " ";
                        trackContent += trackItem.url;
                    }
                } // end if the service has a track
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackContent = buildTrackText(playlist.getCurrentItem());
                } // end use playlist track


                if (trackContent.length() == 0)
                {
                    trackContent = getString(R.string.listening_to, AppInfo.getAppName(this,
                            defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, trackContent);

                startActivity(intent);

                handled = true;

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

					// Send an intent to the audio service with the unconditional stop command

					startService(serviceIntent);
				}

				handled = true;

                break;
            case R.id.goto_current_track:
	            // Only shows a toast and does not move the list.
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
        } // end switch there's an option to handle

        if (handled)
            return true;
        if (super.onOptionsItemSelected(item))
            return true;
        return false;
    } // end onOptionsItemSelected() method

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll row and player state current for a later
        // updateRecycler.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog, the fields are copied into its views. For the progress dialog, the
        // fetch for pendingItem starts here, once per dialog showing.
        switch (id)
        {
            case DIALOG_TRACK_INFO:

                if (!showingTrackInfo || trackInfoView == null)
                    return;

                updateTrackInfoViews();

                return;

            case DIALOG_TRACK_INFO_PROGRESS_INDETERMINATE:
                AudioItem audioItem;

                if ((audioItem = pendingItem) == null)
                {
                    if (handler != null)
                    {
                        // No item to fetch, for example after it was cleared; an error runnable is
                        // posted instead.
                        handler.post(new AudioItemErrorRunnable(this));
                    }

                    return;
                }

                // A live stream's station info is fetched from its url unless that url equals
                // lastBadUrl, in which case an empty result is shown at once.
                if (audioItem.streamInfo.isLiveStream())
                {
                    // Live stream: fetch the station info from shoutcast.

                    if (isNewBadUrl(audioItem.url))
                    {
                        pendingItem = audioItem;

                        AudioItemDownloadListener callback = new AudioItemDownloadListener(this, audioItem);

                        TrackInfoTask trackInfoTask = new TrackInfoTask(callback);
                        pendingTask = trackInfoTask;
                        trackInfoTask.execute(audioItem.url);

                        return;
                    }

                    showTrackInfo(audioItem, LoadResult.empty());
                } // end if live stream
                else
                {
                    // Read the tag info from the audio file.

                    pendingItem = audioItem;

                    AudioItemLoadCallback callback = new AudioItemLoadCallback(this, audioItem);

                    // Local items are read from the app's assets, prefixed with the playlist
                    // folder when one is set. For example, folder "audio" and url "a.mp3" open
                    // "audio/a.mp3". Other items are read by url through AudioInfoTask.
                    if (audioItem.isLocal())
                    {
                        ImageTask imageTask = new ImageTask(callback);
                        pendingTask = imageTask;

                        try {
                            String filePath = audioItem.url;

                            String folderPath = playlist.folder;

                            if (folderPath != null && !"".equals(folderPath))
                                filePath = folderPath + "/" + filePath;

                            AssetFileDescriptor descriptor = getAssets().openFd(filePath);


                            imageTask.execute(descriptor);
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the pending fetch is cleared and a
                            // load runnable for the item is posted instead.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AudioItemLoadRunnable(this, audioItem));
                            }
                        } // end IOException caught
                    } else {
                        AudioInfoTask audioInfoTask = new AudioInfoTask(callback);
                        pendingTask = audioInfoTask;
                        audioInfoTask.execute(audioItem.url);
                    } // else the item is any other kind of audio item
                }

                return;
        } // end switch

    } // end onPrepareDialog() method

    /**
     * Fills the track info dialog from the trackInfo fields, hiding the heading, rule and text of
     * any empty field. Does nothing until DIALOG_TRACK_INFO has been created.
     */
    void updateTrackInfoViews() {
        TextView view;
        ScrollView scrollView;

        if (trackInfoView == null)
            return;

                // Update the contents of the dialog with current value.

                view = trackInfoView.findViewById(R.id.title_text);
                if (view != null)
                    view.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);

                // Each optional section is a heading, a rule and a text view, shown or hidden
                // together depending on whether its field has text.
                View currentView = trackInfoView.findViewById(R.id.artist_heading);
                View secondView = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
                        if (currentView != null)
                            currentView.setVisibility(View.VISIBLE);
                        if (secondView != null)
                            secondView.setVisibility(View.VISIBLE);

                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                } else {
                    if (currentView != null)
                        currentView.setVisibility(View.GONE);
                    if (secondView != null)
                        secondView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                currentView = trackInfoView.findViewById(R.id.album_heading);
                secondView = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (currentView != null)
                        currentView.setVisibility(View.VISIBLE);
                    if (secondView != null)
                        secondView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (currentView != null)
                        currentView.setVisibility(View.GONE);
                    if (secondView != null)
                        secondView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                currentView = trackInfoView.findViewById(R.id.year_heading);
                secondView = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (currentView != null)
                        currentView.setVisibility(View.VISIBLE);
                    if (secondView != null)
                        secondView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (currentView != null)
                        currentView.setVisibility(View.GONE);
                    if (secondView != null)
                        secondView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                currentView = trackInfoView.findViewById(R.id.shoutcast_heading);
                secondView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (currentView != null)
                        currentView.setVisibility(View.VISIBLE);
                    if (secondView != null)
                        secondView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (currentView != null)
                        currentView.setVisibility(View.GONE);
                    if (secondView != null)
                        secondView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                currentView = trackInfoView.findViewById(R.id.description_heading);
                secondView = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
                        if (currentView != null)
                            currentView.setVisibility(View.VISIBLE);
                        if (secondView != null)
                            secondView.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);

                            view.setVisibility(View.VISIBLE);

                            // Let layout happen before trying to scroll the view to the old position.

                            scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                final Runnable scrollViewUpdater = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);

                                    }
                                };
                                // Posting delays the scroll until after layout, so the restored
                                // offset is applied to the measured content.
                                scrollView.post(scrollViewUpdater);

                            }
                        }

                } else {
                    if (currentView != null)
                        currentView.setVisibility(View.GONE);
                    if (secondView != null)
                        secondView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
    } // end updateTrackInfoViews() method

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat entries that match the stored modes each time the menu is
        // prepared.
        MenuItem modeOption = menu.findItem(R.id.shuffle_mode);

        if (modeOption != null) {

            SubMenu shuffleMenu = modeOption.getSubMenu();

            if (shuffleMenu != null) {
                MenuItem menuItem = shuffleMenu.findItem((getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        modeOption = menu.findItem(R.id.repeat_mode);

        if (modeOption != null) {

            SubMenu repeatMenu = modeOption.getSubMenu();

            if (repeatMenu != null) {
                MenuItem menuItem;

                int menuItemId;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = repeatMenu.findItem(menuItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String permissions[], int[] grantResults) {
        // The row comes from pendingItemIndex, stored when the request began. The pending request
        // is cleared after any result, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // end switch requestCode

        pendingRequestCode = INVALID_REQUEST_CODE;
        pendingItemIndex = -1;
    } // end onRequestPermissionsResult


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers
        // a new expansion, SAVED reloads the saved file, and other statuses change nothing.
        if (playlistExpandable)
        {
            AdHelper.refreshAds();

            PlaylistStatus status = Audio296428_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        } // end this playlist supports changing
    } // end onRestart() method

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    } // end onRestoreInstanceState() method

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause sets the flag back to false.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);


        // Keys mirror those read in onCreate. pendingItem is only written while a fetch is in
        // progress, and its presence tells onCreate to fetch again.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        // Preserve track info dialog flag and current scroll position.

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView;

			scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
			{
				// The scroll offset is saved only while the info dialog is showing.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			} // end if the scrollView can be found

		} // end if we're showing track info

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    } // end onSaveInstanceState() method

    @Override
    protected void onStart() {
        super.onStart();

		// The player type comes from preferences on each start. The bind intent itself always
		// sends type 0.
		playerType = PodcastPreferences.getPlayerType(this);

        // Checking serviceBinding keeps a start that comes before onServiceConnected from binding
        // a second time.
        if (!serviceBound && !serviceBinding) {
            // Bind to the service and let the callback do the rest.

            serviceBinding = true;

            Intent serviceIntent = new Intent("com.bradator.rayvannynyimbompya.audio.action.START", null, this,
                    AudioService.class);

            serviceIntent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        } // end if we need to bind to audio service

        if (!cacheServiceBound)
            bindService(new Intent("com.example.rayvannynyimbompya.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so every start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradator.rayvannynyimbompya.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.bradator.rayvannynyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED");

            intentFilter.addAction("com.bradator.rayvannynyimbompya.broadcast.POSITION_CHANGED");

            intentFilter.addAction("com.bradator.rayvannynyimbompya.broadcast.TRACK_CHANGED");

            intentFilter.addAction("com.bradator.rayvannynyimbompya.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        } // end setup AudioServiceReceiver

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneSetFilter = new IntentFilter("com.bradator.rayvannynyimbompya.SetRingtoneService.RINGTONE_SET");

            ringtoneSetFilter.addAction("com.bradator.rayvannynyimbompya.SetRingtoneService.ERROR");

            ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneSetFilter);
        } // end setup SetRingtoneReceiver

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.example.rayvannynyimbompya.Audio296428.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.example.rayvannynyimbompya.Audio296428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.example.rayvannynyimbompya.Audio296428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.example.rayvannynyimbompya.Audio296428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.example.rayvannynyimbompya.Audio296428.PlaylistManager.broadcast.ERROR");

            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        } // end setup PlaylistManagerReceiver

        // Draws the controls with whatever service is already known; onServiceConnected draws them
        // again once binding completes.
        updatePlaybackUi();
    } // end onStart() method

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable &&
                !Audio296428_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or still binding, because a pending bind holds a connection too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
			serviceBinding = false;
		}
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        // void cached references in case the views are destroyed and recreated

		trackTitleView = null;
        seekBar = null;

		hideRefreshProgress();
    } // end onStop() method

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // -1 means no swatch, and the control bar keeps its layout background. The text color goes
        // to applyThemeColors, where -1 likewise falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsView = findViewById(R.id.music_controls);
            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(toolbarColor);
        }

        // if color is -1, apply theme color

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // Supplies the activity's layout to the base class.
        setContentView(R.layout.audio_main);
    }
}
