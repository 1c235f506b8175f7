/*
 * Holds a playlist's ordered tracks, its current position, modes and last player state, with two
 * nested helpers. PlaylistExpander collects tracks from string arrays and builds a Playlist.
 * PlaylistLoader saves a Playlist to app-private storage as JSON and restores it. setCurrentIndex,
 * advance, previous and shuffle move the position and keep currentIndex either -1 or a valid index
 * into items.
 */
package com.bradator.rayvannynyimbompya;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes and the player
 * state last seen for it. The id is the playlist key, which is also the asset folder of its local
 * tracks.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum ExpandMode { AUTOMATIC }

    enum TrackAdvance { MANUAL }

    /**
     * Shared by every playlist's shuffle; volatile so the replacement made by resetRandom is seen
     * on other threads.
     */
    private static volatile Random random = new Random();

    String id;
    String name;
    String folder;
    String author;
    String imageUrl;
    String description;
    String category;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex turns any invalid value into -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * True when a track type other than "local" is listed, so the playlist goes through its
     * manager instead of being built in place.
     */
    static boolean isExpandable(Context context, int trackTypesArray, int trackFilesArray) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArray);
        // Types are paired with files only up to the shorter array, so types {"local", "stream"}
        // with a single file give false.
        int count = Math.min(types.length, resources.getStringArray(trackFilesArray).length);
        for (int i = 0; i < count; i++) {
            if (!AudioItem.TYPE_LOCAL.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    static void resetRandom() {
        random = new Random();
    }

    /**
     * The same playlist, by id.
     */
    boolean matches(Playlist other) {
        // Two playlists whose ids are both null match, since TextUtils.equals treats two nulls as
        // equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The same list instance.
     */
    boolean isEqualTo(Playlist other) {
        return this == other;
    }

    boolean containsAllOf(Playlist other) {
        // Each track is looked up through indexOf and isSameTrackAs, so order and repeats are
        // ignored; an empty other always gives true.
        for (AudioItem item : other.items) {
            if (indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Example with three items: 2 is kept, while 3 or -2 becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // Without the -1 check, asking about -1 while nothing is current would return true.
        return index != -1 && index == currentIndex;
    }

    AudioItem getItem(int index) {
        // An out-of-range index, -1 included, gives null instead of throwing, so getCurrentItem is
        // null when nothing is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrackAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals lets a null url find the first item whose url is null.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track, wrapping from the last to the first.
     */
    void advance(TrackAdvance advance) {
        if (!items.isEmpty()) {
            // Example with three items: 2 goes to 0, and -1 (nothing current) goes to 0; an empty
            // list keeps its index.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /**
     * Moves to the previous track, wrapping from the first to the last.
     */
    void previous() {
        if (!items.isEmpty()) {
            // Example with three items: 0 and -1 both go to 2, and 2 goes to 1.
            currentIndex = (currentIndex <= 0 ? items.size() : currentIndex) - 1;
        }
    }

    /**
     * Puts the tracks in a random order. The current track stays current.
     */
    void shuffle() {
        // Read before shuffling so its new position can be found afterwards; when nothing is
        // current the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            // List.indexOf compares with equals, so if the list holds an equal track twice, the
            // first one becomes current.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Builds a playlist from track arrays: in place from resources by the activities, or on the
     * playlist manager's worker thread, where it can be cancelled from the main thread.
     */
    static class PlaylistExpander {
        /**
         * build uses it as both the playlist id and its folder; the constructor that takes a
         * Context leaves it null.
         */
        String playlistKey;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        String author;
        String imageUrl;
        String description;
        String category;

        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel from the main thread stops the worker's addTracks loop and build,
         * and the getters see current values.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(Context context) {
            // The app's label becomes the playlist name.
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        PlaylistExpander(String id, String name) {
            this.playlistKey = id;
            this.name = name;
        }

        PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            // All four arrays must exist; shorter title, description or type arrays are padded as
            // addTracks describes.
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /**
         * Adds one track per file. A missing title or description is left null and a missing type
         * counts as "local".
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            // Cancellation is checked before each track, so a cancel midway keeps only the tracks
            // added so far, and build then returns null.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        i < types.length ? types[i] : AudioItem.TYPE_LOCAL));
            }
            return this;
        }

        /**
         * Returns null when cancelled.
         */
        Playlist build() {
            // running is true only while build runs; the finally block clears it on every exit,
            // the cancelled return included.
            running = true;
            started = false;
            try {
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(playlistKey, name);
                playlist.folder = playlistKey;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.description = description;
                playlist.category = category;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // The items are copied into the playlist's own list, so later addTracks calls on
                // this expander do not change it.
                playlist.items.addAll(items);
                playlist.setCurrentIndex(0);
                return playlist;
            } finally {
                running = false;
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    static class PlaylistLoader {
        /**
         * load and write each go from STARTED to RUNNING, then to DONE or FAILED; load checks for
         * CANCELLED before it starts and again after reading.
         */
        enum LoadState { IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so the getters read a current state when called from another thread.
         */
        volatile LoadState state = LoadState.IDLE;
        long savedAtMillis;

        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file does not exist. Content that cannot be parsed
         * leaves the loader failed.
         */
        void load(Context context, String fileName) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.STARTED;
            StringBuilder text = new StringBuilder();
            // openFileInput throws before the try for a missing file, so the caller gets the
            // exception while the state stays STARTED.
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            try {
                state = LoadState.RUNNING;
                String line;
                while ((line = reader.readLine()) != null) {
                    // Line breaks become '\n', which the JSON parser accepts as whitespace.
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // getLong, getString, getJSONArray and getInt throw JSONException for a missing
                // key, so those fields are required. The optString fields may be absent and then
                // read back as null.
                savedAtMillis = json.getLong("savedAtMillis");
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.folder = json.optString("folder", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                // valueOf throws IllegalArgumentException for an unknown name, and the catch turns
                // that into FAILED as well.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                // An index that does not fit the loaded items becomes -1; for example, 4 with two
                // tracks.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                // The playlist is replaced only after every field has parsed, so a failed load
                // keeps the previous one.
                playlist = loaded;
                state = LoadState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void write(Context context, String fileName) throws IOException {
            state = LoadState.STARTED;
            try {
                // Set before serialising, so it holds the new time even if writing then fails.
                savedAtMillis = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedAtMillis", savedAtMillis);
                // Android's JSONObject.put drops a key whose value is null, and load reads that
                // key back as null through optString.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("playerState", playlist.playerState.name());
                // Written as it is, -1 included; load passes it back through setCurrentIndex.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    // Taken from the item's streamInfo; load passes it back to the AudioItem
                    // constructor as the track type.
                    track.put("trackType", item.streamInfo.trackType);
                    tracks.put(track);
                }
                json.put("items", tracks);
                state = LoadState.RUNNING;
                // RUNNING marks the point where the file is opened; MODE_PRIVATE replaces any
                // earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException after FAILED is set, so callers handle a
                // single exception type.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isStarted() {
            return state == LoadState.STARTED;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
