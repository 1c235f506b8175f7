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

public class Audio296460 extends AndromoActivity
         implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{

    private static boolean enabled = true;
    private static AndromoActivity.ParentReachability parentReachability =
            new AndromoActivity.ParentReachability();

    // User preferences
    int themeColor = 0xFFFFFFFF;
    private int toolbarColor;

    // IDs of context menu groups
    // The menu item's itemId contains the track index that the
    // action will affect
    private final static int MENU_RINGTONE = 1;
    /**
     * Besides being context menu group IDs, MENU_RINGTONE, this value and MENU_ALARM_SOUND are
     * used as permission request codes. onRequestPermissionsResult and the already-granted branch
     * of requestStoragePermission switch on them, so changing a value affects both paths.
     */
    private final static int MENU_NOTIFICATION_SOUND = 2;
    private final static int MENU_ALARM_SOUND = 3;
    private final static int MENU_SHARE = 4;
    private final static int MENU_TRACK_INFO = 6;
    private final static int MENU_CACHE_TRACK_AND_PLAY = 11;
    private final static int MENU_CACHE_TRACK = 12;
    private final static int MENU_CACHE_TRACK_CANCEL = 13;
    private final static int MENU_PLAY_CACHED_TRACK = 14;
    private final static int MENU_PLAY_STREAMING_TRACK = 15;
    private final static int MENU_PAUSE = 16;
    private final static int MENU_STOP = 17;
    private final static int MENU_RESET = 18;
    private final static int MENU_DELETE_CACHED_FILE = 19;

    /**
     * Holds the pending ringtone request across the rationale dialog, the system permission prompt
     * and the write settings screen. It is -1 when nothing is pending, and every exit path resets
     * it together with pendingTrackIndex.
     */
    private int permissionRequestCode = -1;
    /**
     * The track for the pending request, or -1. It is read in onRequestPermissionsResult and
     * onActivityResult.
     */
    private int pendingTrackIndex = -1;

    // The player type
    private PlayerType playerType = PlayerType.STREAM;

    int trackInfoScrollY; // Y position of ScrollView used to show track info

    // Track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem; // Track whose info is being fetched

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Title and time indicators and play/pause buttons of the audio player
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText; // Text shown as track title

    private Toast toast = null;

    /**
     * volatile, because the fetch callback may write it from another thread. It is also saved in
     * the instance state.
     */
    volatile String lastBadUrl; // Last URL without metadata
    private boolean playlistExpandable; // Playlist needs to be expanded after loading
    private boolean pendingAutoPlay; // Play the first track when binding

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging; // True when change in display configuration pending

    // Display
    private int displayRotation = -1; // Display orientation

    // Colors of the music controls
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Audio player
    boolean showingTrackInfo; // True if track info dialog visible
    /**
     * Read from the "AutoPlayTrack" extra. It is consumed once, in onServiceConnected or
     * refreshList, and set back to -1.
     */
    private int autoPlayTrack = -1; // If non-negative, play this track when binding
    private Playlist playlist;
    /**
     * serviceBound is set in onServiceConnected. bindRequested covers the gap between bindService
     * and that callback.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private MetadataLoader metadataLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    // Ringtones
    private boolean ringtoneEnabled = true; // True if 'set track as ringtone' enabled
    private boolean notificationEnabled = true; // True if 'set track as notification sound' enabled
    private boolean alarmEnabled = true; // True if 'set track as alarm sound' enabled
    private SetRingtoneReceiver ringtoneReceiver;

    // Sharing
    private boolean shareEnabled = true; // True if sharing enabled in context menu

    // Metadata
    PlaylistAsyncTask metadataTask;

    // Playlist manager
    private boolean needRefresh; // True if refresh menu may need to be displayed
    private boolean progressStarted; // True if refresh progress should be started
    private MenuItem refreshItem; // Refresh action menu item
    private PlaylistManagerReceiver playlistReceiver;
    private boolean shareMenuVisible = true; // True if share menu should be shown in toolbar
    private SeekBar seekBar;

    // Current time blinking when paused
    private boolean titleBlinkVisible = false;

    // Dialog view that shows the track info
    private View trackInfoView;

    // Async task for syncing cache
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * The seek bar is looked up on every call, because onStop clears the field. Controls are
     * enabled only while the service plays this playlist. While it plays, the seek bar gets a
     * fresh listener and a progress update is scheduled.
     */
    private void updateControlsState()
    {
        // Update seekbar
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // If player is active, enable controls and adjust max value
            if ((audioService != null) && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title if it isn't already set, or
                    // if it is the default "No track"
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        // The title is taken from the service when the view hasn't been looked up
                        // yet, or when the status is unset or still "No track". playTrack and
                        // onStop clear the view for this reason.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    // -1 from the service means the position is unknown and is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }

                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set duration
                    int dur = audioService.getDuration();

                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    }

                    else {
                        setTotalTimeText("0:00");
                    }

                    // Update the seekbar every second
                    if (audioService.isPlaying()) {
                        // The updater reschedules itself only while the service is playing, so the
                        // chain ends on its own once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }

                else {
                    seekBar.setProgress(0);
                }

                // Seekbar change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    // The fromUser check keeps programmatic setProgress calls, from
                    // progressUpdater and from the position broadcasts, from being turned back
                    // into seeks. The time label follows a drag even when another playlist is
                    // playing and no seek is made.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only seek to the given position if the user is responsible
                        // for the progress change event
                        if ((fromUser) && (audioService != null)) {
                            // Seek to the given position only from the active player
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // But update the currentTimeView regardless
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }

                });

                // Update the state of the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }

            // Active audio player doesn't exist or isn't playing this playlist,
            // so disable controls
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Update the state of the Play button
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // If there's an adapter, update the data
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }


    /**
     * Called by the system when the activity is first created
     * 
     * @param savedInstanceState saved state information
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Use broadcasts to communicate with services
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Audio296460_activity_title);

        // Set up the audio controls
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                // If the ViewStub couldn't be inflated, hide it
                stub.setVisibility(View.GONE);
            }

        }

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

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        ImageButton stopButton = findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Use a linear layout manager
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =  new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If the theme color is still unset, use the default one
        if (themeColor == -1) {
            // The literal 0xFFFFFFFF is -1 as a Java int. Unless themeColor was changed before
            // onCreate, this replaces it with the app's default color.
            themeColor = AppInfo.getDefaultColor(this);
        }

        // Load the current state
        boolean getTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            getTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved item means a fetch was still running. It is restarted by showing dialog 3
            // again.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                getTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        else {
            getTrackInfo = false;
        }

        // Get the argument values, if any
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Each creation starts without a pending "play first track" request.
        pendingAutoPlay = false;

        // While the manager is already loading, no new load is started. The PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast delivers the list instead.
        if (!Audio296460_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio296460_track_types,
                            R.array.Audio296460_track_files);

            // If the playlist is expandable, load the saved one
            if (playlistExpandable) {
                // Assume that the list needs to be refreshed
                needRefresh = true;

                // If track info is shown or being fetched, accept a playlist of
                // any age; otherwise, accept one that is up to a day old
                long maxAge = ((!showingTrackInfo) && (!getTrackInfo)) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);

            }

            // No need to expand the playlist, so just build it
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This key must match the one set in expandPlaylist, so both paths build the same
                // playlist.
                expander.playlistKey = "Audio296460/playlist_778608_679314_296460";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio296460_track_files,
                        R.array.Audio296460_track_titles,
                        R.array.Audio296460_track_descriptions,
                        R.array.Audio296460_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();

                // Show the playlist
                refreshList();

            }

        }

        // The playlist is being loaded; the broadcast receiver will be told
        // when it is ready
        else {
            // A restored state already carries playlistExpandable and needRefresh, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio296460_track_types, R.array.Audio296460_track_files);
                needRefresh = playlistExpandable;
            }

            // The options menu doesn't exist yet, so updateRefreshMenu only records
            // progressStarted. onCreateOptionsMenu then starts the indicator.
            if (Audio296460_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }

        }

        // Volume changes should control media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Get display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Use the default colors of the toolbar theme
        applyToolbarColors(-1);

    }


    /**
     * Example: title "Song", album "A", artist "B", year "1999" give "Song (A, B, 1999)". With no
     * title, the URL alone is used. The result is always wrapped in the listening_to string, even
     * when nothing was found.
     */
    private String getListeningText(AudioItem item)
    {
        String listeningTo = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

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

                    }

                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }

                    }

                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                listeningTo = title;

                // Include the URL, if the item asks for it
                if (item.isUrlIncluded()) {
                    // The URL is appended after a space only when the item asks for it.
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }

                    listeningTo += item.url;
                }

            }

            else {
                String url = item.url;

                if ((url != null) && (url.length() > 0)) {
                    listeningTo = item.url;
                }

            }

        }

        return getString(R.string.listening_to, listeningTo);
    }


    /**
     * The request code and index are stored before any dialog or system prompt, because the
     * callbacks only see the fields. When storage permission is already granted, the action runs
     * at once and both fields are cleared.
     */
    private void requestStoragePermission(int permissionCode, int trackIndex)
    {
        permissionRequestCode = permissionCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio296460.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio296460.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user
                showConfirmDialog(getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int result)
                            {
                                switch (result)
                                {
                                    // The field rather than the parameter is passed, because this
                                    // runs later. It holds the same value set at the top of the
                                    // method.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission. The result will be checked
                                        // in the onRequestPermissionsResult() callback method
                                        ActivityCompat.requestPermissions(Audio296460.this,
                                                new String[]
                                                { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                }

                            }

                        },

                        new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        });

            }

            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio296460.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionCode);

            }

        }

        // Permission has already been granted
        else {
            // Only the three ringtone codes act. Any other code just clears the pending state
            // below.
            switch(permissionCode)
            {
                case MENU_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }


    private void loadPlaylist(long delayMilliseconds)
    {
        Intent loadIntent = new Intent("com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.action.LOAD",
                null, this, Audio296460_PlaylistManager.class);
        loadIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME",
                "Audio296460_playlist.json");
        loadIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                delayMilliseconds);
        startService(loadIntent);
    }


    /**
     * This can be called from the fetch callbacks. The dialog work is posted to handler, which
     * belongs to the main thread. metadataTask and pendingTrackItem are cleared first, so a state
     * save after this point does not restart the fetch.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    // The progress dialog (3) is removed before the info dialog (2) is shown.
                    // removeDialog also makes onCreateDialog build a fresh progress dialog next
                    // time.
                    removeDialog(3);
                    String shoutcast = "";

                    if ((result != null) && (result != LoadResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        String description = result.getDescription();
                        String track = item.title;
                        // Example: title "Live" and description "Talk" give "Live", two line
                        // separators, then "Talk". An empty description leaves just the title.
                        trackInfoTitle = ((description.length() > 0) ?
                                track + lineSeparator + lineSeparator + description : track);
                        String status = getString((result.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast =
                                new StringBuilder().append(status).append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)).
                                append(lineSeparator).append(getString(R.string.metadata_peak_listeners,
                                        result.peakListeners)).append(lineSeparator).
                                append(getString(R.string.metadata_max_listeners,
                                        result.maxListeners)).append(lineSeparator).
                                append(getString(R.string.metadata_bitrate,
                                        result.bitrate)).toString();
                    }

                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for info shown by this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewMetadata(item.url);

                    }

                });

        }

    }


    /**
     * The local list is shuffled immediately. The service's list is shuffled separately only when
     * it doesn't match this list. The mode is stored by enum name, which getShuffleMode parses
     * back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Set the shuffle mode in the playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // If shuffle is enabled, shuffle the playlist immediately
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

        }

        // Set the shuffle mode for the playlist held by the audio service
        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service playlist if it doesn't match the active one
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;

                if ((playlist != null) && (servicePlaylist.matches(playlist))) {
                    shuffle = false;
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }

            }

        }

        // Update the icons
        updateShuffleIcon(shuffleMode);

        // Save the shuffle mode in preferences
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum constant name, so constant names must stay stable.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }

        }

        // Show the toast message
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }

    }


    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int color = 0;

            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                // SHUFFLE keeps the current drawable and changes only the tint.
                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }


    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Set the repeat mode of the audio service and playlist
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the icons
        updateRepeatIcon(repeatMode);

        // Save the repeat mode in preferences
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum constant name and parsed back with valueOf in getRepeatMode.
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }

        }

        // Show the toast message
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }

    }


    /** Updates the color and icon of the repeat indicator */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }


    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();

    }


    /** Updates the visibility of the play/pause buttons */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Show the pause button only while this playlist is playing
        boolean isThisPlaylist = playing && isServicePlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility((isThisPlaylist ? View.GONE : View.VISIBLE));
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility((isThisPlaylist ? View.VISIBLE : View.GONE));
        }

    }


    /** Returns true if the given URL isn't the last one found without metadata */
    private boolean hasNewMetadata(String url)
    {
        // A null URL never counts as new. Any other URL counts unless it equals the last URL found
        // without metadata.
        return ((url != null) && (!url.equals(lastBadUrl)));
    }


    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }

    }


    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }


    /**
     * This always shows the explanation first. Confirming opens the system screen for this
     * package, and onActivityResult continues with request code 50. Declining or cancelling clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex)
    {
        permissionRequestCode = permissionCode;
        pendingTrackIndex = trackIndex;

        // Show an explanation to the user
        showConfirmDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int result)
                    {
                        switch(result)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the settings screen for this application. The
                                // result is checked in onActivityResult()
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app, or the settings screen opens
                                // for another app.
                                settingsIntent.setData(Uri.parse("package:com.bradator.rayvannynyimbompya"));
                                // Request code 50 is matched in onActivityResult.
                                startActivityForResult(settingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                        }

                    }

                },

                new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });

    }


    /**
     * One Toast is reused, so repeated messages replace its text rather than queue behind each
     * other. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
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
     * Adjusts the colors of the music controls to the toolbar colors
     * 
     * @param swatch background color of the toolbar, or -1 if none
     * @param accentColor color of the toolbar items
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor)
    {
        // Set the color of the music controls
        if (swatch != -1) {
            // -1 means the toolbar has no swatch, and the control background is left unchanged.
            toolbarColor = swatch;
            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

        }

        applyToolbarColors(accentColor);

    }


    /**
     * -1 selects the toolbar theme's default color. If the theme has no ID, activeColor keeps its
     * previous value. inactiveColor equals activeColor unless the theme supplies a contrast color.
     */
    private void applyToolbarColors(int accentColor)
    {
        // A color of -1 means the default color of the toolbar theme
        if (accentColor == -1) {
            int id = ThemeUtils.resolveAttrResource(this, R.attr.toolbar_theme);

            if (id != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveThemeStyle(this, id));
            }

        }

        else {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;

        int id = ThemeUtils.resolveAttrResource(this, R.attr.toolbar_theme);

        if (id != 0) {
            inactiveColor = ThemeUtils.getStyleColorOrDefault(ThemeUtils.resolveThemeStyle(this, id), activeColor);
        }

        // Set the color of the play and pause buttons
        ImageView imageView = findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the text color of the track title
        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Set the text color of the current time text
        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Set the color of the prev, next, shuffle and repeat indicators
        imageView = findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in the inactive color. updateShuffleIcon and
        // updateRepeatIcon retint them for the current mode.
        imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the text color of the total time text
        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }


    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony, the last only for TYPE_RINGTONE. ringtoneType must be one of the
     * three RingtoneManager types, or getRingtoneTypeName throws.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // Ringtones can only be set from external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ?
                        playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // Can't set live stream as ringtone
                    if (item.streamInfo.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones can't be set without telephony
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(ringtoneIntent);

                }

                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            }

            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }

        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * The item is taken from the adapter, not the playlist, and nothing happens without one or
     * without a service. startService delivers the play action. If the activity is not yet bound,
     * it binds and returns, and onServiceConnected then updates the controls.
     */
    private void playTrack(int index)
    {
        // Set the playlist's current track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? (AudioItem)adapter.getItem(index) : null);

        // Start the service's playback action with the current playlist
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.queuedSkip = 0;
            audioService.setPlayOnStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached view makes updateControlsState look it up again and take the new
            // track's title.
            trackTitleView = null;

            // Bind to the service so that its playback state can be tracked
            if (!serviceBound) {
                // bindRequested is set before binding, so onStart will not issue a second bind
                // while this one is pending.
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControlsState();

        }

    }


    /**
     * Returns the name of the analytics event
     * 
     * @return event name
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }


    private String getRingtoneTypeName(int type)
    {
        int nameId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types have names. Any other value is a
                // programming error.
                throw new IllegalArgumentException("Invalid type: " + type);

        }

        return getString(nameId);
    }


    /** Sets the track title text */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }


    /** Returns true if the audio service is playing this activity's playlist */
    private boolean isServicePlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }


    /** Returns true if the app may modify the system settings */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23. Below that, writing system settings is
        // granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }


    /** Returns true if the given cached file exists */
    private boolean isCacheFilePresent(String fileName)
    {
        // Without a bound cache service, or for a null or empty name, the file counts as absent.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }


    /**
     * Hands the loaded playlist to the audio service. If the service holds the
     * same playlist, its current track is carried over to the loaded one.
     */
    private void updateServicePlaylist(Playlist loadedPlaylist)
    {
        // If the service already holds a different list that is not the same as the loaded one,
        // the method returns early and the service keeps its list. Otherwise the service gets the
        // loaded list whenever both the service and the list exist, including when the service had
        // no list at all.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.resetRandom();

                // When the service's list equals this activity's current list, the index
                // carry-over is skipped, and only the play state and the list itself are handed
                // over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist is playing, so leave the service alone
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only if it still points at the item
                    // the service is playing. Otherwise the item is looked up in the loaded list,
                    // first by item and then by URL. If neither matches, the index is -1, and
                    // isValidIndex leaves the loaded list's current index untouched.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || (!AudioItem.isSameTrack(
                            servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem oldItem = audioService.getCurrentItem();

                        if (oldItem != null) {
                            index = loadedPlaylist.indexOf(oldItem);

                            if (index == -1) {
                                index = loadedPlaylist.indexOfUrl(oldItem.url);
                            }

                        }

                        else {
                            index = -1;
                        }

                    }

                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }

                }

                // The loaded list takes the service's play state, so the adapter can show the same
                // state as the player.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.queuedSkip = 0;
        }

    }


    /**
     * Called when a track in the list is clicked
     * 
     * @param index index of the track
     */
    @Override
    public final void onTrackSelected(int index)
    {
        // Negative indexes, which mean no list position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio296460_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * Called when the write settings screen returns
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This matches the code used in requestWriteSettingsPermission. Once settings may be
        // written, the request goes on to storage permission with the stored code and track. If
        // not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }

            }

            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Called by the system when the user presses the Back key
     * 
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Handler for button clicks
     * 
     * @param view view that was clicked
     */
    @Override
    public void onClick(View view)
    {
        // The following buttons are active:
        // Play, pause, stop, previous, next, shuffle, repeat
        if (view != null) {
            int viewId = view.getId();

            // The current track is played, or index 0 when there is no playlist.
            if (viewId == R.id.play) {
                // Start the service's playback action with the current playlist
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queuedSkip = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            }

            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            }

            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

            }

            else if (viewId == R.id.prev) {
                if (isServicePlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }

                else {
                    // While the service plays another list, previous and next only move this
                    // list's current index. The adapter is refreshed to show the change.
                    if (playlist != null) {
                        // Manually go back to the previous track
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }

                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }

            }

            else if (viewId == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }

                else {
                    if (playlist != null) {
                        // Manually advance to the next track
                        playlist.advance(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }

                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }

            }

            else if (viewId == R.id.indicator_shuffle) {
                // Toggle the shuffle mode and show a Toast message that describes
                // the new mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }

                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            }

            else if (viewId == R.id.indicator_repeat) {
                // Cycle through the repeat modes:
                // OFF -> ONE_TRACK -> ALL_TRACKS -> OFF -> etc.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    // Go from OFF to ONE_TRACK
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    // Go from ONE_TRACK to ALL_TRACKS
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    // Go from ALL_TRACKS to OFF
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

            }

        }

    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The itemId contains the track index
        int trackIndex = item.getItemId();

        // The item ID carries the track index set in onCreateTrackContextMenu. -1 goes straight to
        // super.
        if (trackIndex != -1) {
            switch (item.getGroupId())
            {
                // Show track info based on the track's metadata
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.streamInfo.isLiveStream();
                            pendingTrackItem = audioItem;
                            // Showing dialog 3 makes onPrepareDialog start the fetch for
                            // pendingTrackItem.
                            showDialog(3);
                        }

                    }

                    break;

                // Set the selected track as a ringtone, notification sound or alarm
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // If write settings permission hasn't been granted,
                        // the user must be prompted to do so
                        if (canWriteSettings()) {
                            // Write settings permission is checked first. Storage permission is
                            // requested only after it, here or from onActivityResult.
                            requestStoragePermission(MENU_RINGTONE, trackIndex);
                        }

                        else {
                            requestWriteSettingsPermission(MENU_RINGTONE, trackIndex);
                        }

                    }

                    break;

                case MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        // If write settings permission hasn't been granted,
                        // the user must be prompted to do so
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_NOTIFICATION_SOUND, trackIndex);
                        }

                        else {
                            requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, trackIndex);
                        }

                    }

                    break;

                case MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        // If write settings permission hasn't been granted,
                        // the user must be prompted to do so
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_ALARM_SOUND, trackIndex);
                        }

                        else {
                            requestWriteSettingsPermission(MENU_ALARM_SOUND, trackIndex);
                        }

                    }

                    break;

                // Share the selected track as text
                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String listeningTo = getListeningText(audioItem);

                                if (listeningTo.length() == 0) {
                                    listeningTo =
                                            getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }

                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }

                        }

                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                    }

                    break;

                // Caches the media file and plays it once caching ends
                case MENU_CACHE_TRACK_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) && (audioItem.isCacheable()) &&
                                (!audioItem.streamInfo.isLiveStream())) {
                            // Two separate request codes are drawn, one for the play intent and
                            // one for the load intent. PendingIntent.getService hands back an
                            // existing PendingIntent when the request code and intent match, and
                            // extras are not part of that match. Distinct codes keep each
                            // request's track index, playlist ID and title from being replaced by
                            // an earlier one.
                            int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // Intent to play this file when done
                            Intent playIntent = new Intent("com.bradator.rayvannynyimbompya.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYER_TYPE", 0);

                            // Add the current playlist's ID to the intent extras
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio296460_PlaylistManager.getActionPrefix());

                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.TITLE", title);
                            }

                            // Intent for the AudioService to load the playlist again
                            Intent loadIntent = Audio296460_PlaylistManager.createLoadIntent(
                                    this, "Audio296460_playlist.json");
                            playIntent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // Start the download with an intent to play the file
                            // when downloading is complete
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    playRequestCode, playIntent, 0);

                            // Without a bound cache service, the download is started through an
                            // intent that carries the same play-when-done PendingIntent.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false,
                                            true, pendingIntent);
                                }

                                else {
                                    Intent cacheIntent = new Intent("com.example.rayvannynyimbompya.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }

                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }

                        }

                    }

                    break;

                // Caches the media file without playing it
                case MENU_CACHE_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) && (audioItem.isCacheable()) &&
                                (!audioItem.streamInfo.isLiveStream())) {
                            // Download the track using the bound cache service
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url);
                            }

                            // Otherwise start the cache service to download the file
                            else {
                                Intent cacheIntent = new Intent("com.example.rayvannynyimbompya.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.example.rayvannynyimbompya.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }

                        }

                    }

                    break;

                case MENU_CACHE_TRACK_CANCEL:
                    // Cancel the download if there is a cache service
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }

                    }

                    break;

                case MENU_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            // Delete the cached file using the bound cache service
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }

                            // Otherwise start the cache service to delete the file
                            else {
                                Intent cacheIntent = new Intent("com.example.rayvannynyimbompya.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.rayvannynyimbompya.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }

                        }

                    }

                    break;

                case MENU_PLAY_CACHED_TRACK:
                case MENU_PLAY_STREAMING_TRACK:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_PAUSE:
                    // Pause playback if the selected item is being played
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        // Pause and stop act only when the service is on this playlist and the
                        // chosen track is playable. The selected index is not passed, so the
                        // service acts on whatever it is playing.
                        audioService.queuedSkip = 0;
                        audioService.setPlayOnStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;

                case MENU_STOP:
                    // Stop playback if the selected item is being played
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.queuedSkip = 0;
                        audioService.setPlayOnStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;

                case MENU_RESET:
                    // Move the selected item back to its start. If it is being
                    // played, the player seeks to the start as well
                    if ((audioService != null) && (playlist != null)) {
                        boolean setItemProgress = false;

                        // A playing item is also sought back to 0. For another item, only the
                        // cache service's stored progress is reset, so nothing changes without a
                        // cache service.
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.queuedSkip = 0;
                            audioService.setPlayOnStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getTrackUri(trackIndex), 0);
                            }

                            setItemProgress = true;
                        }

                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackUri(trackIndex), 0);
                            setItemProgress = true;
                        }

                        // If the item's progress was set, tell the adapter to refresh its contents
                        if (setItemProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        }

                    }

                    break;

                default:
                    return super.onContextItemSelected(item);

            }

            return true;
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Fills the context menu of a track in the list
     * 
     * @param menu context menu
     * @param index index of the track
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Each item's ID is the track index, which onContextItemSelected reads back. An invalid
        // index gives an empty menu. The ringtone entry appears only when the device has
        // telephony.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Item exists, so enable Track Info menu
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }

            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }

            }

            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }

            // Cache and playback entries, each shown when its handler would act
            if (item != null) {
                boolean cached = cacheBound && audioCacheService.getCacheItem(item.url).persisted;
                boolean current = (audioService != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                if ((item.isCacheable()) && (!item.streamInfo.isLiveStream())) {
                    menu.add(MENU_CACHE_TRACK_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_CACHE_TRACK, index, 0, R.string.audio_context_menu_download);
                }

                if (cacheBound) {
                    CacheItem.CacheState state = audioCacheService.getCacheItem(item.url).state;

                    if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(MENU_CACHE_TRACK_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                }

                if (cached) {
                    menu.add(MENU_PLAY_CACHED_TRACK, index, 0, R.string.audio_context_menu_play_cached);
                }

                else {
                    menu.add(MENU_PLAY_STREAMING_TRACK, index, 0, R.string.audio_context_menu_play_streaming);
                }

                if (current) {
                    menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                }

                if ((audioService != null) && (current || cacheBound)) {
                    menu.add(MENU_RESET, index, 0, R.string.audio_context_menu_restart);
                }

                if (cached) {
                    menu.add(MENU_DELETE_CACHED_FILE, index, 0, R.string.audio_context_menu_delete_cached_file);
                }

            }

        }

    }


    /**
     * Creates the track info dialog (2) and the progress dialog shown while
     * the track info is fetched (3)
     * 
     * @param id dialog ID
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown, and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Both closing the dialog and cancelling it clear
                                // showingTrackInfo, so the dialog is not restored after
                                // recreation.
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }

                        }).create();

            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {

                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            // Stop fetching the track info
                            if (metadataTask != null) {
                                // Cancelling also clears the fields that would otherwise make a
                                // recreated activity restart the fetch.
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }

                        }

                    });

                    return progressDialog;
                }

            default:
                return super.onCreateDialog(id);
        }

    }


    /**
     * Creates the options menu that appears in the action bar or as actions in
     * the overflow menu.
     * 
     * @param menu options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }

            }

        }

        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // Start the refresh progress if it was requested before the menu existed
            if (progressStarted) {
                // This starts the progress that was requested before the menu was created.
                updateRefreshMenu();
            }

        }

        // No need for a refresh action
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Attempt to load ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }


    /**
     * The final call you receive before your activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // Cancel metadata task, if any
        if (metadataTask != null) {
            // The task is cancelled so its callback is not left running. The pending item is
            // cleared either way.
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        // Clear references to the audio service
        audioService = null;

        super.onDestroy();
    }


    /**
     * Handler for option menu selections
     * 
     * @param item menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Save the current list view position and state
                savePlaybackState();

                // Start progress spinner and expand the playlist again in the service
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.share:
                {
                    // Share the playing track, or else the current track of the playlist
                    String listeningTo = "";

                    // The service's title is preferred unless it is "No track". Without a playing
                    // service, the playlist's current item is shared.
                    if ((audioService != null) && (audioService.hasTrack())) {
                        String title = audioService.getNowPlayingText();

                        if ((title != null) && (title.length() > 0) &&
                                (!title.equals(getString(R.string.no_track)))) {
                            listeningTo = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        // Include URL, if requested
                        if ((currentItem != null) && (currentItem.isUrlIncluded())) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }

                            listeningTo += currentItem.url;
                        }

                    }

                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        listeningTo = getListeningText(playlist.getCurrentItem());
                    }

                    if (listeningTo.length() == 0) {
                        listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                    }

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    startActivity(sharingIntent);
                    handled = true;
                    break;
                }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current list view position and state
        savePlaybackState();

        // configChanging is set in onRetainCustomNonConfigurationInstance and cleared here.
        configChanging = false;
    }


    /**
     * Called when a dialog is about to be shown to make adjustments to it
     * 
     * @param id dialog ID
     * @param dialog dialog being prepared
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set. Each section's heading, line and
        // text are hidden together when its value is null or empty.
        if (id == 2) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }

        }

        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. The task is kept in metadataTask so
            // cancelling or onDestroy can stop it.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams get their metadata from the stream server
                if (item.streamInfo.isLiveStream()) {
                    // A live stream whose URL last returned no metadata is not queried again. Its
                    // info is shown straight away without listener figures.
                    if (hasNewMetadata(item.url)) {
                        pendingTrackItem = item;
                        Audio296460ItemDownloadListener callback =
                                new Audio296460ItemDownloadListener(this, item);
                        TrackInfoTask getInfoTask = new TrackInfoTask(callback);
                        metadataTask = getInfoTask;
                        getInfoTask.execute(new String[] { item.url });
                    }

                    else {
                        // Show the track info without metadata
                        showTrackInfo(item, LoadResult.empty());
                    }

                }

                else {
                    pendingTrackItem = item;
                    Audio296460ItemLoadCallback callback = new Audio296460ItemLoadCallback(this, item);

                    // Get metadata from the local asset
                    if (item.isLocal()) {
                        ImageTask getInfoTask = new ImageTask(callback);
                        metadataTask = getInfoTask;

                        try {
                            String path = item.url;
                            String folder = playlist.folder;

                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }

                            // The path is the playlist folder plus the item URL, e.g. "music" and
                            // "a.mp3" give "music/a.mp3". AssetManager.openFd throws for an asset
                            // stored compressed in the package, and that case ends in the catch
                            // below.
                            getInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }

                        catch (IOException io) {
                            // On failure, both fetch fields are cleared before the dialog is
                            // swapped. Otherwise a later onSaveInstanceState would store the item
                            // and restart the fetch after recreation.
                            io.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                // The dialog change is posted rather than done inline because this
                                // runs while dialog 3 is being prepared for showing.
                                handler.post(new Audio296460ItemLoadRunnable(this, item));

                            }

                        }

                    }

                    // Get metadata from the remote file
                    else {
                        AudioInfoTask getInfoTask = new AudioInfoTask(callback);
                        metadataTask = getInfoTask;
                        getInfoTask.execute(new String[] { item.url });
                    }

                }

            }

            else {
                if (handler != null) {
                    // Removing the progress dialog is posted so it happens after the current
                    // showDialog call has finished preparing it.
                    handler.post(new Audio296460ItemErrorRunnable(this));

                }

            }

        }

    }


    /**
     * Fills the track info dialog (2) with the current track info. Nothing is done before the
     * dialog has been created.
     */
    void updateTrackInfoViews()
    {
        if (trackInfoView != null) {
            // Show the title
            TextView textView = trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                String title = (((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                textView.setText(title);
            }

            // Show the artist and associated line and heading, if applicable
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }

            }

            // Hide artist, line and heading
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            }

            // Show the album title and associated line and heading, if applicable
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }

            }

            // Hide album title, line and heading
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            }

            // Show the track's year and associated line and heading, if applicable
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }

            }

            // Hide year, line and heading
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            }

            // Show shoutcast text and associated line and heading, if applicable
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }

            }

            // Hide shoutcast text, line and heading
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            }

            // Show description and associated line and heading, if applicable
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Scroll to the previous position
                    final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog's views are laid
                        // out. A scrollTo before layout has no content height to move within.
                        scrollView.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });

                    }

                }

            }

            // Hide description and associated line and heading
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            }

        }

    }


    /**
     * Checks the menu items of the current shuffle and repeat modes
     * 
     * @param menu options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                // Only the current mode's item is checked. The submenus are expected to be
                // single-choice groups.
                int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(menuId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }

            }

        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode  = getRepeatMode();
                int menuId;

                switch (repeatMode)
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuId = R.id.repeat_mode_off;
                        break;

                }

                MenuItem modeItem = subMenu.findItem(menuId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }

            }

        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Called with the user's decision on a permission request
     * 
     * @param requestCode request code passed to
     *   ActivityCompat.requestPermissions()
     * @param permissions permission passed to ActivityCompat.requestPermissions()
     * @param grantResults granted permission results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        // The track comes from pendingTrackIndex, not from the result arrays. An empty
        // grantResults array means the prompt was cancelled, and nothing is set.
        switch (requestCode)
        {
            case MENU_RINGTONE:
                // If the request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case MENU_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case MENU_ALARM_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // The pending request is cleared whatever the outcome, including for codes passed to
        // super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Called when the activity is shown again after being stopped. An
     * expandable playlist is expanded or reloaded, depending on its status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed. An expanded status triggers a new expansion, and a
        // saved list is reloaded if it is under a day old.
        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status = Audio296460_PlaylistManager.readStatus(Audio296460.this);

            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is less than a day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }

        }

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Save UI state changes to the savedInstanceState. This bundle will be
     * passed to onCreate if the process is killed and restarted.
     * 
     * @param savedInstanceState bundle where data will be stored
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // If the track info is being fetched, save the track item
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // The key must match the one read in onCreate exactly.
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If the track info dialog is showing, save the position of the scroller
        if ((showingTrackInfo) && (trackInfoView != null)) {
            // The scroll offset is stored only while the info dialog is showing. Otherwise the key
            // is absent and onCreate restores 0.
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     * Called when the activity is becoming visible to the user. Binds to the
     * audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service so that the activity can observe changes in state
        if ((!serviceBound) && (!bindRequested)) {
            // The START action binds with player type 0. bindRequested blocks a second bind until
            // the connection arrives or onStop clears it.
            bindRequested = true;
            Intent bindIntent = new Intent("com.bradator.rayvannynyimbompya.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.bradator.rayvannynyimbompya.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service so that the items' cache state can be synced
        if (!cacheBound) {
            bindService(new Intent("com.example.rayvannynyimbompya.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for intents that affect the UI
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null and unregistered in onStop,
            // which clears the field, so registrations stay paired.
            IntentFilter filter =
                    new IntentFilter("com.bradator.rayvannynyimbompya.broadcast.STATE_CHANGED");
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

        // Start listening for intents that a ringtone was set
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bradator.rayvannynyimbompya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradator.rayvannynyimbompya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Start listening for intents from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }

        }

        // Update the UI controls based on the state of the audio service
        updateControlsState();
    }


    /**
     * Called when the activity is no longer visible. Saves an expandable
     * playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless a save is already in progress.
        if ((playlistExpandable) && (!Audio296460_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        // Stop the async task that synchronizes the cache with the playlist, if any
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service from this activity but leave it running
        if (serviceBound || bindRequested) {
            // Unbinding leaves a service that was started with startService running.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbind the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the receiver that's been receiving broadcast intents
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Stop any visible refresh indicator
        hideRefreshProgress();
    }


    /** Callback of the tasks that fetch the metadata of a track */
    abstract static class AudioInfoCallback
    {
        /**
         * The activity is held explicitly because these callback classes are static.
         */
        protected final Audio296460 activity;
        protected final AudioItem item;

        public AudioInfoCallback(Audio296460 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }


        public abstract void onTaskPostExecute(LoadResult result);


        public abstract void onTaskCancelled();

    }


    /** Shows the metadata loaded for a live stream */
    static final class TrackInfoCallback extends AudioInfoCallback
    {

        public TrackInfoCallback(Audio296460 activity, AudioItem item)
        {
            super(activity, item);
        }


        @Override
        public void onTaskPostExecute(LoadResult result)
        {
            if (result != null) {
                activity.showTrackInfo(item, result);
            }

            // Without metadata, show the track as it is and don't look
            // up the same URL again
            else {
                activity.showTrackInfo(item, LoadResult.empty());
                // Recording the URL makes hasNewMetadata return false for it, so the next track
                // info request for this stream skips the network fetch.
                activity.lastBadUrl = item.url;
            }

        }


        @Override
        public void onTaskCancelled()
        {
            // A cancelled fetch only closes the progress dialog.
            activity.removeDialog(3);
        }

    }


    /** Shows the metadata loaded for a file */
    static final class GetAudioInfoCallback extends AudioInfoCallback
    {

        public GetAudioInfoCallback(Audio296460 activity, AudioItem item)
        {
            super(activity, item);
        }


        @Override
        public void onTaskPostExecute(LoadResult result)
        {
            activity.showTrackInfo(item, result);
        }


        @Override
        public void onTaskCancelled()
        {
            activity.removeDialog(3);
        }

    }


    /**
     * Receives the playlist manager's results. Loaded or expanded lists replace this activity's
     * list, get the repeat and shuffle modes from preferences, and are handed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        /**
         * Handles the intents broadcast by the playlist manager
         * 
         * @param context context in which activity is running
         * @param intent broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // When the list is loaded, show it and hand it to the audio service
            if ("com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is reset to the new list unless it plays another list
                boolean resetService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio296460_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // resetService was computed above against the previous list. It must stay
                    // ahead of this assignment, because afterwards matches would compare the
                    // service's list with the newly loaded one and always decide against a reset.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again here. After expanding, the manager saves by
                    // itself because of the extra set in expandPlaylist.
                    savePlaylist();

                    // Set the new playlist in the audio service
                    if (resetService) {
                        // The service is switched to the new list only if it had none or was on
                        // this activity's previous list.
                        audioService.setPlaylist(playlist);
                        audioService.queuedSkip = 0;
                    }

                    updateControlsState();

                    // If the audio player is paused, start blinking
                    if ((audioService != null) && (isServicePlayingThisPlaylist()) &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                    }

                }

            }

            // If there is no saved list, expand it
            else if ("com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved list, the list is expanded, and the result comes back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            // When the list is expanded, show it and hand it to the audio service
            else if ("com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service is reset to the new list unless it plays another list
                boolean resetService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio296460_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.queuedSkip = 0;
                    }

                }

                // Hide the progress indicator when done expanding
                hideRefreshProgress();
            }

            // When the list is saved, don't do anything
            else if ("com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            // When expanding fails, remove the progress indicator
            else if ("com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }

                }

            }

        }

    }


    /**
     * Receiver for the results of the SetRingtoneService; no feedback is shown
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.bradator.rayvannynyimbompya.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.bradator.rayvannynyimbompya.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    }


    /**
     * Connects the activity to the audio service
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {

        /**
         * Updates the UI based on the state of the audio service when the
         * connection is established
         * 
         * @param name component name that identifies the service
         * @param service binder of the audio service
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is bound but not owned. onStop unbinds it and leaves it running.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateControlsState();

            // If the service is paused on this playlist, start blinking
            if ((audioService != null) && (isServicePlayingThisPlaylist()) &&
                    (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }

            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has no playlist, give it this one
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // A service with no list, or an empty one, is given this activity's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.queuedSkip = 0;
                    audioService.setPlayOnStart(false);
                }

                // If the service holds this playlist, take over its state
                else if (playlist.matches(servicePlaylist)) {
                    // When the service already holds this list, its instance is adopted, so the
                    // activity shows the service's current index and state. The adapter is
                    // switched to the same instance.
                    playlist = servicePlaylist;
                    audioService.queuedSkip = 0;
                    audioService.setPlayOnStart(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    AudioListAdapter listAdapter = (AudioListAdapter)adapter;

                    if (adapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }

                }

                // Start playing automatically if requested
                if (autoPlayTrack >= 0) {
                    // An explicit auto-play track takes precedence over the pending "play first
                    // track" request. Both are cleared once used.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }

                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }

            }

            // Update the shuffle and repeat indicators
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared. bindRequested stays set, so onStart does not bind
            // again until onStop resets both.
            serviceBound = false;
        }

    };


    /**
     * Connects the activity to the cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, then this activity's own cache file is
            // loaded on top.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio296460_cache.dat");

            // Sync the playlist items' cache state with the cache
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio296460.this;
            cacheSyncTask.execute();
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            metadataLoader = null;
        }

    };


    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private TitleBlinker titleBlinker = new TitleBlinker(
            new Runnable()
            {
                // Each run flips the current time's visibility. The state flag changes only while
                // the view has been looked up. stopTitleBlink restores VISIBLE.
                @Override
                public void run()
                {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkVisible ?
                                View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }

                }
            });


    /**
     * This runs every 1000 ms while the service is playing. It stops rescheduling once playback
     * stops. It does nothing after onStop clears seekBar or after onDestroy clears audioService.
     */
    private Runnable progressUpdater = new Runnable()
    {

        /**
         * Periodically update the seek bar and time text
         */
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }

                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }


                    // If the audio is playing, continue to update the SeekBar
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }

            }

        }

    };


    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Handles intents broadcast by the audio service
         * 
         * @param context context in which activity is running
         * @param intent broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only broadcasts about this activity's playlist are handled
            if (!isServicePlayingThisPlaylist()) {
                // Every broadcast, errors included, is dropped unless the service is playing this
                // activity's playlist. Otherwise another playlist's state would overwrite these
                // controls.
                return;
            }

            // Handle state change broadcasts
            if ("com.bradator.rayvannynyimbompya.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bradator.rayvannynyimbompya.extra.STATE");
                intent.getIntExtra("com.bradator.rayvannynyimbompya.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for an unknown name. The broadcast must always carry a
                // valid PlayerState name.
                AudioService.PlayerState playState = AudioService.PlayerState.valueOf(state);

                switch (playState)
                {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and resets the position before
                        // playback starts.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // If the seek bar hasn't been set yet, do so now
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Clear the title unless it is 'No track'
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            // A stopped player leaves the title empty, but an existing "No track"
                            // is kept.
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateControlsState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;

                    default:
                        break;

                }

                // Notify the adapter that list state has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

            // Handle position broadcasts
            else if ("com.bradator.rayvannynyimbompya.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.bradator.rayvannynyimbompya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            }

            // Handle changes of the now playing text
            else if ("com.bradator.rayvannynyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bradator.rayvannynyimbompya.extra.NOW_PLAYING_TEXT");

                if ((text == null) || (text.length() == 0)) {
                    // An empty text becomes "No track". While the player is stopped, a non-empty
                    // text clears the title unless the title is "No track".
                    text = getString(R.string.no_track);
                }

                else {
                    // While stopped, clear the title unless it is 'No track'
                    if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlayerState.Stopped) &&
                                (statusText != null)) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }

                        }

                    }

                }

                setTrackTitle(text);
            }

            // Handle track changes
            else if ("com.bradator.rayvannynyimbompya.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // Handle errors
            else if ("com.bradator.rayvannynyimbompya.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bradator.rayvannynyimbompya.extra.ERROR_MESSAGE");

                // If the message exists, show it
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }

        }

    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }


    /** Syncs items' cache state and the cache's state on a background thread */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * This is read from the background thread, so it must be set before the task is executed.
         */
        Audio296460 activity;


        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean modified = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean keepDownloads = CachePreferences.isEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean serviceRunning =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the item
                    // to compare against, in place of a current track from that list.
                    AudioItem current = serviceRunning ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();

                    // isCancelled is checked on every item, so the cancel from onStop ends the
                    // loop early.
                    for (int i = 0; ((i < numItems) && (!isCancelled())); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrackAs(current);

                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A kept file that is gone is no longer kept
                                if (cacheItem.persisted) {
                                    // A kept file stays kept only while downloads are to be kept
                                    // and the file still exists on disk. Either condition failing
                                    // clears the kept flag.
                                    if (!(keepDownloads && activity.isCacheFilePresent(url))) {
                                        activity.audioCacheService.setItemPersisted(url, false);
                                        modified = true;
                                    }

                                }

                                // A downloaded file is kept if it exists, else forgotten
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded file that is not yet kept becomes kept if
                                    // allowed and present. Otherwise its state falls back to NONE.
                                    if (keepDownloads && activity.isCacheFilePresent(url)) {
                                        activity.audioCacheService.setItemPersisted(url, true);
                                    }

                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Start queued downloads
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.streamInfo.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }

                                }

                                // Items that aren't being played are stopped
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        ((!serviceRunning) || (!isCurrent))) {
                                    // Only the service's current item may stay PLAYING or
                                    // STREAMING. Every other item in that state is set to STOPPED.
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }

                            }

                            // Update the state of the current item
                            if (serviceRunning && isCurrent) {
                                // The current item's cache state mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. Any other service
                                // state leaves it as it was.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.STREAMING);
                                    }

                                    else {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                }

                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }

                            }

                        }

                    }

                }

                // Without an audio service, only the kept and downloaded files are checked
                else {
                    int numItems = activity.playlist.size();

                    for (int i = 0; ((i < numItems) && (!isCancelled())); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.persisted) {
                                    if (!(keepDownloads && activity.isCacheFilePresent(url))) {
                                        activity.audioCacheService.setItemPersisted(url, false);
                                        modified = true;
                                    }

                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.isCacheFilePresent(url)) {
                                        activity.audioCacheService.setItemPersisted(url, true);
                                    }

                                    else {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                            }

                        }

                    }

                }

            }

            // Without a cache service, there is nothing to sync
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(modified);
        }


        @Override
        protected void onCancelled()
        {
        }


        @Override
        protected void onPostExecute(Object obj)
        {
            Boolean modified = (Boolean)obj;

            // A cancelled task leaves the list alone. A finished one refreshes the adapter only if
            // some item's cache state changed.
            if (!isCancelled()) {
                if ((modified) && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }

            }

        }

    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main); // Audio activity layout
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }



    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * Starts the refresh progress and has the playlist manager expand the playlist
     */
    private void expandPlaylist()
    {
        // The playlist shell is handed to the manager through setCurrentPlaylist before the
        // service starts, so it must be set first. The key must match the one in onCreate.
        Intent expandIntent = new Intent("com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio296460_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio296460/playlist_778608_679314_296460";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio296460_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio296460_track_files);
        expandIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio296460_track_titles);
        expandIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio296460_track_descriptions);
        expandIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio296460_track_types);
        expandIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME",
                "Audio296460_playlist.json");

        // Save the playlist once it has been expanded
        expandIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes the manager save the file, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        startService(expandIntent);

        updateRefreshMenu();
    }


    /**
     * Shows the playlist in the list and starts a requested auto-play
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio296460));
        }

        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int selectedIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedIndex);
            }

        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playSameList = playlist.matches(audioService.getPlaylist());

                // Auto-play runs when the service is stopped, or paused on a different list. A
                // service paused on this list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !playSameList)) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed even when it was not played.
                autoPlayTrack = -1;
            }

            else {
                if (!pendingAutoPlay) {
                    return;
                }

                boolean playSameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playSameList)) {
                    playTrack(0);
                }

            }

            pendingAutoPlay = false;

        }

    }


    /**
     * Returns the shared preferences that hold the shuffle and repeat modes
     * 
     * @return shared preferences of the audio activities
     */
    private SharedPreferences getAudioPreferences()
    {
        // This file name is shared by all audio activities, so shuffle and repeat modes apply
        // across them.
        return getSharedPreferences(
                "com.bradator.rayvannynyimbompya.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Returns the shuffle mode for the playlist. The mode saved in preferences
     * comes first, then the mode of the playlist or the audio service.
     * Otherwise, the shuffle mode is SEQUENTIAL.
     * 
     * @return shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            String mode = prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Enum.valueOf throws IllegalArgumentException for a stored name that no longer
            // matches a constant. Renaming a ShuffleMode constant therefore breaks existing
            // preferences. Because a default name is supplied, valueOf never returns null here, so
            // the fallback below runs only when no preferences object is returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }

            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }

            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return shuffleMode;
    }


    /**
     * Returns the repeat mode for the playlist. The mode saved in preferences
     * comes first, then the mode of the playlist or the audio service.
     * Otherwise, the repeat mode is OFF.
     * 
     * @return repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            String mode = prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            // As with the shuffle mode, a stored name that isn't a RepeatMode constant makes
            // valueOf throw. The fallback below is reached only without a preferences object.
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }

            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }

            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }

        }

        return repeatMode;
    }


    /**
     * Saves the list position and the playback state
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // Save the current position in preferences
            int selectedItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // 0 is stored instead.
            selectedItem = (selectedItem != -1) ? selectedItem : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", selectedItem);

                    if (playlist != null) {
                        // The play state is stored by enum name under "playerState" and the
                        // current index under "currentTrack".
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }

        }

    }


    /**
     * Save the playlist in playlist manager
     */
    private void savePlaylist()
    {
        // The list is handed over through setCurrentPlaylist before startService, because the
        // manager reads it from there.
        Intent saveIntent = new Intent("com.bradator.rayvannynyimbompya.Audio296460.PlaylistManager.action.SAVE", null,
                this, Audio296460_PlaylistManager.class);
        saveIntent.putExtra("com.bradator.rayvannynyimbompya.PlaylistManager.extra.FILENAME",
                "Audio296460_playlist.json");
        Audio296460_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * Returns true if there is telephony, or false if not
     * 
     * @return true if there is telephone support, or false if not
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }


    /**
     * Starts the refresh progress on the refresh menu item. If the item
     * doesn't exist yet, the progress is started once the menu is created.
     */
    void updateRefreshMenu()
    {
        // If the refresh item exists, the indicator starts now and progressStarted is cleared.
        // Otherwise progressStarted is set, so onCreateOptionsMenu starts it once the item exists.
        boolean refreshChanged = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshChanged = true;
        }

        progressStarted = !refreshChanged;
    }


    /**
     * Stops the refresh progress indicator in the action bar
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // progressStarted is cleared even when no menu item exists, so a later menu creation does
        // not restart the indicator.
        progressStarted = false;
    }


    /**
     * Stops the current time from blinking
     */
    void stopTitleBlink()
    {
        // The blink is stopped only once the current time view has been looked up. Its visibility
        // is then forced back to VISIBLE.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Preference keys. The values are enum constant names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
}
