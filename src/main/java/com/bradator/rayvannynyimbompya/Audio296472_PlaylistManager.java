/*
 * Runs playlist jobs (load from a file, expand with tracks from resource arrays, save to a file)
 * one at a time on the IntentService worker thread, chosen by the intent action. Each step records
 * its status both in a field and in private SharedPreferences, so other components can query
 * progress through the static read helpers. Results go out as local broadcasts, and the last
 * loaded or expanded playlist sits in a static field shared by all of them. A CANCEL intent is
 * handled early in onStartCommand, so it can flag the loader and expander while another job is
 * still running on the worker.
 */
package com.bradator.rayvannynyimbompya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296472_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate and used for every result and error broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent uses it on the worker. It holds the loader from the latest load or save,
     * since savePlaylist replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it lives for the process and outlives any single service instance; EXPAND and
     * SAVE operate on whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status, read when building STATUS extras for broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so a write in progress is not marked cancelled;
        // the expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistStore != null && (playlistStore.isStarted() || playlistStore.isRunning()))
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }


    /**
     * Reads the value setStatus persisted, so it reflects the last step of any instance; with no
     * stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString
                    ("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * EXPANDING counts here and in isSaving too, so during expansion all three queries return
     * true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when the
     * value is above zero.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent startLoadIntent = new Intent("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.action.LOAD", null,
                context, Audio296472_PlaylistManager.class);
        startLoadIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME", filename);
        startLoadIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return startLoadIntent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = (playlist);
    }

    public Audio296472_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio296472_PlaylistManager");
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String action = intent.getAction();

        if ("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME");
            // The 86400000 ms (24 hours) default applies only when the extra is absent.
            long maxStaleMillis = intent.getLongExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);

                return;
            }

            // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
            // returns null on any of these failures.
            Playlist playlist = loadPlaylist(filename, maxStaleMillis);

            // Checked after loading because a CANCEL may arrive on the main thread while the load
            // runs.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);

                return;
            }

            if (playlist != null)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is updated before the broadcast goes out, so receivers
                // calling getCurrentPlaylist see the new one.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra tells receivers why nothing loaded, using whatever status
                // loadPlaylist left.
                broadcastIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if ("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the shared current playlist, so a successful load or a
            // setCurrentPlaylist call must come first.
            Playlist playlist = getCurrentPlaylist();
            Playlist expandedPlaylist = null;

            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);

                return;
            }

            String playlistId = playlist.id;

            // A missing extra yields 0, which getStringArray rejects with
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME");
            // A null filename passes this test when the flag is set; savePlaylist then reports
            // ERROR_SAVING.
            boolean save = !"".equals(filename)
                    && intent.getBooleanExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlist.id);

                return;
            }
            else
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // Kept in the field rather than a local so a CANCEL handled on the main thread
                    // can reach it.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (playlistExpander != null)
                    {
                        Playlist.PlaylistExpander expander = playlistExpander;
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.category = playlist.category;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Catches a cancel that came in while tracks were being added or the playlist built.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);

                return;
            }

            if (expandedPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);
            }
            else
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the broadcast is sent.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                // ERROR_SAVING.
                if (save)
                    savePlaylist(expandedPlaylist, filename);
            }
        }
        else if ("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME");

            // A null current playlist or an empty filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(playlist, filename);

        }
        else if ("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.action.CANCEL".equals(action))
        {
            // Do nothing. onStartCommand already went through here
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect at once rather than waiting behind the running job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // The CANCEL intent still goes to super below and is queued; onHandleIntent just
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxStaleMillis)
    {
        Playlist playlist = null;

        // A fresh loader for each load, replacing any earlier loader in the shared field.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null)
        {
            try
            {
                // Taken before load so the time spent reading does not count toward the playlist's
                // age.
                long nowMillis = System.currentTimeMillis();

                playlistStore.load(this, filename);

                if (playlistStore.isCancelled() || playlistStore.hasFailed())
                {
                    // A failed read ends in ERROR_LOADING; the caller reports a cancel.
                    if (playlistStore.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);

                    return null;
                }

                // For example, with now 1,000,000 and savedAt 900,000 the age is 100,000 ms, well
                // under a 86,400,000 ms limit, so the playlist is fresh.
                long playlistAgeMillis = nowMillis - playlistStore.savedAtMillis;

                // A negative age means the save time lies ahead of the clock, and that case is
                // also treated as stale.
                if (maxStaleMillis > 0
                        && (playlistAgeMillis < 0 || playlistAgeMillis > maxStaleMillis))
                {
                    // Playlist is stale
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                playlist = playlistStore.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so it must be caught first to get
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {

        // The filename is still passed to the error broadcast, which leaves out the extra when it
        // is null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist for writing and takes the shared field, so CANCEL can
        // still mark it; onDestroy leaves it alone while SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);

        if (playlistStore == null)
            return;
        try
        {
            playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * The preferences file name here must match the one in readStatus, or the static queries would
     * not see these updates.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());

                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * The shared prefix of every action and broadcast string this service uses.
     */
    public static String getActionPrefix()
    {
        return "com.bradator.rayvannynyimbompya.Audio296472.PlaylistManager.";
    }

}
