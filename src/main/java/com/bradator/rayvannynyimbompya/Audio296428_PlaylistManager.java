/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The playlist being worked on lives in the static
 * currentPlaylist: a load sets it, an expand reads and replaces it, and a save writes it to a
 * file. An expand may chain straight into a save. Progress is kept as a PlaylistStatus both in a
 * field and in SharedPreferences, so static helpers can poll it from any component. Cancellation
 * arrives through onStartCommand on the main thread and marks the running loader or expander
 * cancelled, while onHandleIntent checks those flags once the work returns.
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

public class Audio296428_PlaylistManager extends IntentService {

	/**
	 * Prefix for every action, extra and preferences name; changing it renames the preferences
	 * file, so a previously stored status is no longer found.
	 */
	private static final String LIBRARY_PACKAGE_NAME = "com.example.rayvannynyimbompya";

	public static final String PREFS_NAME = LIBRARY_PACKAGE_NAME + ".Audio296428.PlaylistManager";

	/**
	 * Action to expand the current Playlist
	 */
	public static final String ACTION_EXPAND = LIBRARY_PACKAGE_NAME + ".Audio296428.PlaylistManager.action.EXPAND";

	/**
	 * Action to save the current Playlist
	 */
	public static final String ACTION_SAVE = LIBRARY_PACKAGE_NAME + ".Audio296428.PlaylistManager.action.SAVE";

	/**
	 * Action to load a Playlist file
	 */
	public static final String ACTION_LOAD = LIBRARY_PACKAGE_NAME + ".Audio296428.PlaylistManager.action.LOAD";

	/**
	 * Acted on in onStartCommand as soon as it is delivered, not when the worker thread reaches
	 * it.
	 */
	public static final String ACTION_CANCEL = LIBRARY_PACKAGE_NAME + ".Audio296428.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = LIBRARY_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";

	/**
	 * Zero or a negative value turns the staleness check in loadPlaylist off; when absent from a
	 * load intent, 86,400,000 ms (24 hours) is used.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = LIBRARY_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * If this is available to the ACTION_EXPAND intent, then as soon as we're done we save the Playlist under the indicated name.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = LIBRARY_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Each of the four resource-id extras names a string-array resource; ACTION_EXPAND passes the
	 * four arrays together to the expander's addTracks.
	 */
	public static final String EXTRA_FILES_RES_ID = LIBRARY_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = LIBRARY_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = LIBRARY_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = LIBRARY_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Broadcast action notifying that a Playlist was successfully loaded
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = LIBRARY_PACKAGE_NAME + ".Audio296428.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action notifying that a Playlist was not loaded, for whatever reason
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = LIBRARY_PACKAGE_NAME + ".Audio296428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action notifying that a Playlist was successfully saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = LIBRARY_PACKAGE_NAME + ".Audio296428.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action notifying that a Playlist was successfully expanded
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = LIBRARY_PACKAGE_NAME + ".Audio296428.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action that indicates an error of some kind occurred during some Playlist operation.
	 */
	public static final String BROADCAST_ERROR = LIBRARY_PACKAGE_NAME + ".Audio296428.PlaylistManager.broadcast.ERROR";

	/**
	 * Supplemental information to be broadcast by BROADCAST_ERROR. Will contain one of the enumeration values of PlaylistStatus.
	 */
	public static final String EXTRA_STATUS = LIBRARY_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = LIBRARY_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Shared by every instance and kept between service runs for as long as the process lives;
	 * written from the worker thread on load and expand, and through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the main thread (onStartCommand, onDestroy) and the worker
	 * thread (onHandleIntent) both read and write them.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirror of the persisted status; broadcastError reads this field, so callers must set the
	 * status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio296428_PlaylistManager() {
		super("Audio296428_PlaylistManager");
	}

	/**
	 * A max age of 0 makes the load accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio296428_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
	 * file is fresh enough. Every other path returns null after recording STALE, NOT_FOUND or
	 * ERROR_LOADING, except a load cancelled without failing, which leaves the status unchanged
	 * for onHandleIntent to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = timestamp - playlistLoader.savedAtMillis;

					// If a max age is specified, and the file was last modified more than this many milliseconds ago, return null.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent sets
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when nothing has been stored yet; because it goes
	 * through SharedPreferences, it reflects the last setStatus of any service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefsKeyPrefix() {
		return PREFS_NAME + '.';
	}

	/**
	 * Lets other code provide the playlist that ACTION_EXPAND and ACTION_SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playListToUse) {
		currentPlaylist = playListToUse;
	}

	/**
	 * Writes the playlist through a PlaylistLoader and on success records SAVED and broadcasts
	 * BROADCAST_PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
	 * IOException instead records ERROR_SAVING and sends BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {

		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first and then commits to SharedPreferences synchronously, so a readStatus
	 * call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsWriter = prefs.edit();
			if (prefsWriter != null) {
				prefsWriter.putString(KEY_STATUS, newStatus.name());
				prefsWriter.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the current status name plus whichever of filename and playlist
	 * id is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These predicates read the persisted status rather than the field, so they work from
	 * components that hold no reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context)) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the loader is left running so the file write can finish; any started or
	 * running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isStarted() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns and overrides its result: any
					// of the three flags reports CANCELLED_LOADING through BROADCAST_ERROR, even
					// if a playlist was loaded.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else {
						if (loaded != null) {
							if (loaded != null) {
								Intent intentToSend = new Intent();
								intentToSend.setAction(BROADCAST_PLAYLIST_LOADED);
								intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers that
								// call getCurrentPlaylist see the new playlist.
								currentPlaylist = loaded;
								intentToSend.putExtra(EXTRA_FILENAME, filename);
								intentToSend.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
								broadcastManager.sendBroadcast(intentToSend);
							}
						} else {
							Intent intentToBroadcast = new Intent();
							intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example STALE
							// or NOT_FOUND.
							intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
							intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intentToBroadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expands the current Playlist with track data taken from string-array resources.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToUse = currentPlaylist;
				Playlist result = null;
				if (playlistToUse != null) {
					int defaultResId = 0;
					String id = playlistToUse.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string counts as no filename; saving also needs
					// EXTRA_SAVE_AFTER_EXPANDING to be set.
					boolean hasFilename = !"".equals(filename);
					boolean saveRequested = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					boolean save = hasFilename && saveRequested;
					// A cancel that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToUse.id);
						return;
					} else if (playlistToUse != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToUse.id, playlistToUse.name);
							if (playlistExpander != null) {
								// The arrays are read by resource id, so each extra must name an
								// existing string-array resource; otherwise getStringArray throws
								// Resources.NotFoundException.
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The id, name, author, image URL, description and category are
								// carried over from the current playlist.
								playlistExpander.author = playlistToUse.author;
								playlistExpander.imageUrl = playlistToUse.imageUrl;
								playlistExpander.description = playlistToUse.description;
								playlistExpander.category = playlistToUse.category;
								result = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					// On success the status becomes EXPANDED, AudioService is told, and
					// currentPlaylist is replaced before the expanded broadcast. The result is
					// then saved if requested, which moves the status on to SAVED or ERROR_SAVING.
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent intentToSend = new Intent();
							intentToSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							intentToSend.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(intentToSend);
						}
						if (save) {
							savePlaylist(result, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; when it is null,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlistToUse = currentPlaylist;
				savePlaylist(playlistToUse, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
	 * load or expansion already running on the worker thread. The cancel intent is still passed to
	 * super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf asks the system to stop the service, after which onDestroy runs its own
				// cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
