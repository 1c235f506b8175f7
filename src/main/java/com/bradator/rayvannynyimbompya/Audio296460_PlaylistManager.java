/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, handling one
 * queued intent at a time. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll it through readStatus and the is* helpers. Results go
 * out as local broadcasts. The static currentPlaylist is set by a successful load or by
 * setCurrentPlaylist, and expand and save both work on it, so one of those must come first. Cancel
 * requests arrive through onStartCommand on the main thread and set flags that the worker checks
 * after loading or building.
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

public class Audio296460_PlaylistManager extends IntentService {

	/**
	 * Package-visible so that readStatus, called from other contexts, opens the same preference
	 * file that setStatus writes.
	 */
	static final String PREFS_NAME = "com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_SAVED = "com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradator.rayvannynyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.bradator.rayvannynyimbompya.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.bradator.rayvannynyimbompya.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bradator.rayvannynyimbompya.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradator.rayvannynyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradator.rayvannynyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradator.rayvannynyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000). It is used only when a load intent has no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Static, so it outlives a single service instance: an expand or save handled by a later
	 * instance still finds the playlist loaded earlier.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled = false;

	public Audio296460_PlaylistManager() {
		super(Audio296460_PlaylistManager.class
				.getSimpleName());
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio296460_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 switches off the staleness check in loadPlaylist, so a saved file of any
		// age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent; 
	}
	
	/**
	 * Returns the playlist, or null with status holding the reason (NOT_FOUND, STALE or
	 * ERROR_LOADING); on a cancel it returns null and leaves the status unchanged. The start time
	 * is taken before loading, so time spent reading the file does not add to the age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A failure here ends in ERROR_LOADING; a cancel leaves the status to the caller.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// Example: now = 100000 and savedAtMillis = 40000 give age 60000, which is fresh
				// under the one-day default. A negative age, meaning a save time later than now,
				// counts as stale, and maxAgeMillis <= 0 skips the check.
				long age = now - loader.savedAtMillis;
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusString = null;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	/**
	 * Every ACTION_ constant, both requests and broadcasts, starts with this prefix, so callers
	 * can match actions against it.
	 */
	public static String getActionPrefix() {
		return "com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty file name; otherwise it ends in ERROR_SAVING with
	 * an error broadcast whose file name may be null. SAVING is set before writing, and onDestroy
	 * checks it to leave the loader running during the write.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) 
				&& (fileName != null) 
				&& !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) return;
			try {
				loader.write(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, fileName);
				this.broadcaster.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(fileName, null);
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field is set first, and then commit writes synchronously, so a readStatus right after
	 * this call already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The extra carries the current status, so callers set the error status before calling this,
	 * as every call site does.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR); 
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(errorIntent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, so the broadcaster exists before any intent reaches onHandleIntent.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone. Otherwise a started or running load is
		// marked cancelled and a running expander is cancelled before the service goes away.
		if ((PlaylistStatus.SAVING != status)
				&& (null != loader) 
				&& (loader.isStarted() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((null != expander)
			&& (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, and each later branch replaces it with the outcome.
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the one-day default, while createLoadIntent passes 0 to
				// accept any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((fileName == null) || "".equals(fileName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// A cancel outranks the result, so a cancelled request reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled
						|| ((loader != null) && (loader.isCancelled()))
						|| ((expander != null) && (expander.isCancelled()))) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);						
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load.
							currentPlaylist = playlist;
							loadIntent.putExtra(EXTRA_FILENAME, fileName);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							this.broadcaster.sendBroadcast(loadIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the reason from loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						this.broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist; with none set it stops at once with
				// ERROR_EXPANDING.
				Playlist playlistToExpand = currentPlaylist;
				if (null == playlistToExpand) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				// A missing extra gives id 0, which getStringArray rejects by throwing
				// Resources.NotFoundException, so all four arrays must be supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the extra is true and the file name is not empty. A
				// null file name still gets through here and then fails inside savePlaylist with
				// ERROR_SAVING.
				boolean save = (("".equals(fileName)) ? false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
				Playlist playlist = null;
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (null != playlistToExpand) {
					final Resources resources = this.getResources();
					if (null != resources) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (null != expander) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId); 
							final String[] descriptions = resources.getStringArray(descsResId);
							final String[] trackTypes = resources.getStringArray(typesResId);
							expander.author = playlistToExpand.author;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.description = playlistToExpand.description;
							expander.category = playlistToExpand.category;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander may be cancelled from onStartCommand while tracks are being added,
				// so it is checked after build.
				if ((null != expander) && expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent expIntent = new Intent();
						expIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						this.broadcaster.sendBroadcast(expIntent);
					}
					// Receivers see the expanded broadcast first and then either the saved
					// broadcast or an error.
					if (save) {
						savePlaylist(playlist, fileName);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist also sets SAVING itself when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
				if (null != expander) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
