/*
 * Runs each of three screens against its playlist manager under Robolectric and checks three
 * things: the manager's broadcasts, the rows the screen shows and the JSON file it saves. setUp
 * registers a local receiver that records every manager broadcast into heard, and awaitHeard waits
 * on that list. firstStart and relaunch are the entry points most tests build on. relaunch
 * destroys the screen, may overwrite the saved file, clears heard and starts again, so later
 * checks on heard see only the new start. Other helpers read the rows, the options menu found
 * through the toolbar, and the indicator icons for the assertions.
 */
package com.bradator.rayvannynyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each screen's playlist through its manager: first start, next start, refresh, shuffle and
 * repeat, and the manager's error, stale and cancel paths as the screen meets them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaylistsTest {
    /**
     * The "{0}" name labels each run with its screen, so every test below runs once per screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio296428"}, {"Audio296460"}, {"Audio296472"}});
    }

    /**
     * Simple class name of the activity under test. It is also the stem of its resource names, its
     * playlist file name and its manager's action names.
     */
    private final String screen;
    /** The manager's broadcasts heard, as "NAME" or "NAME STATUS". */
    private final List<String> heard = new ArrayList<>();
    /**
     * A new host is made in each setUp. Its app is the context for broadcasts, resources, files
     * and started services.
     */
    private AppHost host;
    /**
     * Set by launch or directly by a test. It may already be destroyed when tearDown runs, which
     * is why tearDown checks it first.
     */
    private ActivityController<? extends AppCompatActivity> controller;

    public PlaylistsTest(String screen) {
        this.screen = screen;
    }

    /** Audio296428's manager keeps the library prefix for its actions, broadcasts and extras. */
    private String prefix() {
        return screen.equals("Audio296428") ? "com.example.rayvannynyimbompya." : "com.bradator.rayvannynyimbompya.";
    }

    @Before
    public void setUp() {
        host = new AppHost();
        // Action stem shared by all five broadcasts. The receiver cuts it off, so heard holds only
        // the suffix, for example "PLAYLIST_SAVED".
        String broadcast = prefix() + screen + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(broadcast + name);
        }
        // An intent filter must list every category an intent carries, so this lets broadcasts
        // sent with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the status extra under the screen's prefix. A broadcast without it is
                // recorded by name alone.
                String status = intent.getStringExtra(prefix() + "PlaylistManager.extra.STATUS");
                // For example, an action ending "PLAYLIST_NOT_LOADED" with status "NOT_FOUND" is
                // recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
                heard.add(intent.getAction().substring(broadcast.length()) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // relaunch and some tests destroy the controller themselves, and it is null if a test
        // failed before launching. Destroying it a second time is avoided.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void launch() throws Exception {
        // The component is built from the application id and screen name. The class is then loaded
        // from it, so one test body drives all three activity classes.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(host.app, BuildConfig.APPLICATION_ID + "." + screen);
        // setup() takes the activity through create, start and resume. host.pump() follows so the
        // checks see the screen after startup's queued work.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(AppCompatActivity.class), intent).setup();
        host.pump();
    }

    /** First start; returns the playlist file it saved. */
    private JSONObject firstStart() throws Exception {
        launch();
        // The saved file is read only after PLAYLIST_SAVED is heard, since before that it may not
        // exist or may be stale.
        awaitHeard("PLAYLIST_SAVED");
        return saved();
    }

    /** Leaves the screen, puts json (if any) in the playlist file and starts the screen again. */
    private void relaunch(JSONObject json) throws Exception {
        // The old screen is destroyed and pumped before the file is written, because stopping a
        // screen saves its playlist; writing first would let that save overwrite json.
        controller.pause().stop().destroy();
        host.pump();
        if (json != null) {
            try (FileOutputStream out = new FileOutputStream(savedFile())) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Broadcasts from the old screen are dropped here, so tests compare the new start's
        // sequence on its own.
        heard.clear();
        launch();
        awaitHeard("PLAYLIST_SAVED");
    }

    private void awaitHeard(String broadcast) {
        // pumpUntil is handed a check on heard. The extra pump afterwards gives the screen's
        // reaction to the broadcast, such as rebinding rows, its turn.
        host.pumpUntil(() -> heard.contains(broadcast));
        host.pump();
    }

    private List<String> arrayTitles() {
        // Titles come from the string array "<screen>_track_titles". If no such array exists,
        // getIdentifier gives 0 and getStringArray throws.
        return Arrays.asList(host.app.getResources().getStringArray(host.app.getResources()
                .getIdentifier(screen + "_track_titles", "array", host.app.getPackageName())));
    }

    /** The titles listed, the current one (bold) marked with a star. */
    private List<String> rows() {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
            // relies on every row fitting the h800dp screen.
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            Typeface face = title.getTypeface();
            // A bold title gets a "*" in front. With the current index at 2, the third entry comes
            // out as "*" plus its title.
            rows.add((face != null && face.getStyle() == Typeface.BOLD ? "*" : "") + title.getText());
        }
        return rows;
    }

    private File savedFile() {
        // The playlist file sits in the app's files directory, for example
        // Audio296460_playlist.json.
        return new File(host.app.getFilesDir(), screen + "_playlist.json");
    }

    private JSONObject saved() throws Exception {
        // Reads the whole file as UTF-8 JSON. It throws if the file is missing or not a JSON
        // object.
        return new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
    }

    private void clickMenu(int id) {
        // Calls onOptionsItemSelected directly with the item from a freshly prepared menu instead
        // of tapping the toolbar.
        controller.get().onOptionsItemSelected(optionsMenu().findItem(id));
    }

    /** The options menu as the action bar shows it, prepared again as on opening. */
    private Menu optionsMenu() {
        // Invalidating and pumping makes the activity build and prepare the menu again, so checked
        // states reflect the current modes.
        controller.get().invalidateOptionsMenu();
        host.pump();
        // The menu is read from the first Toolbar found under the decor view, which is the one the
        // action bar shows.
        return toolbar(controller.get().getWindow().getDecorView()).getMenu();
    }

    /**
     * Depth-first search in child order. It returns the first Toolbar met, or null if the tree has
     * none.
     */
    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        // The instanceof test in the loop condition makes a view that is not a group skip the loop
        // and fall through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The indicator's icon resource and tint. */
    private String indicator(int id) {
        ImageView view = controller.get().findViewById(id);
        // Joins the drawable's resource id and the tint colour as "id/colour", so comparing two
        // results catches a change in either one. A colour filter that is not a
        // PorterDuffColorFilter throws ClassCastException.
        return shadowOf(view.getDrawable()).getCreatedFromResId() + "/"
                + ((PorterDuffColorFilter) view.getColorFilter()).getColor();
    }

    private boolean checked(int id) {
        // Each call prepares the menu again, so the answer follows the latest click rather than a
        // cached menu.
        return optionsMenu().findItem(id).isChecked();
    }

    @Test
    public void firstStartExpandsFromArraysAndSaves() throws Exception {
        JSONArray items = firstStart().getJSONArray("items");

        // No file exists on a first start, so the manager reports NOT_FOUND and then expands the
        // list from the arrays and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        List<String> titles = new ArrayList<>(arrayTitles());
        // The first track is the current one on a first start, so only its row is bold.
        titles.set(0, "*" + titles.get(0));
        assertEquals(titles, rows());
        assertEquals(titles.size(), items.length());
        // Needs at least four titles, since item 3 is read.
        assertEquals(arrayTitles().get(3), items.getJSONObject(3).getString("title"));
    }

    @Test
    public void nextStartShowsSavedOrderAndCurrentTrack() throws Exception {
        JSONObject json = firstStart();
        JSONArray items = json.getJSONArray("items");
        // The saved order is reversed. This assumes exactly four tracks, because the whole
        // reversed title array is compared with the rows below.
        json.put("items", new JSONArray().put(items.get(3)).put(items.get(2)).put(items.get(1)).put(items.get(0)));
        json.put("currentIndex", 2).put("author", "Author").put("imageUrl", "http://localhost/a.png")
                .put("description", "About").put("category", "Tones");
        // The new array holds the same objects, so these fields also appear in json at position 2
        // and must survive the load and the save.
        items.getJSONObject(1).put("artist", "Artist").put("album", "Album").put("year", "2020");
        relaunch(json);

        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        List<String> titles = new ArrayList<>(arrayTitles());
        Collections.reverse(titles);
        titles.set(2, "*" + titles.get(2));
        assertEquals(titles, rows());
        // The screen saves what it loaded: everything read comes back.
        json.remove("savedAtMillis");
        // savedAtMillis is dropped from both sides because every save writes its own time.
        JSONObject again = saved();
        again.remove("savedAtMillis");
        // Both sides pass through sorted, so key order in the written file does not matter, but
        // array order and value types do.
        assertEquals(sorted(json), sorted(again));
    }

    /**
     * Recursively turns arrays into Lists and objects into TreeMaps so that equals compares
     * content. Anything else, such as strings, numbers or JSONObject.NULL, is returned as it is,
     * so 2 and "2" stay different.
     */
    private static Object sorted(Object json) throws Exception {
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(sorted(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, sorted(((JSONObject) json).get(key)));
            }
            return map;
        }
        return json;
    }

    @Test
    public void staleOrUnreadableFileIsExpandedAgain() throws Exception {
        // Items are emptied, so a full list of rows afterwards can only have come from the arrays,
        // not from the file.
        JSONObject json = firstStart().put("items", new JSONArray());
        // Two days ago is 2 × 86,400,000 ms back. The manager treats this file as STALE and
        // expands again.
        relaunch(json.put("savedAtMillis", System.currentTimeMillis() - 2 * 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(arrayTitles().size(), rows().size());

        // The same json is reused. A timestamp that is a string makes the load fail with
        // ERROR_LOADING instead of STALE.
        relaunch(json.put("savedAtMillis", "yesterday"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(arrayTitles().size(), rows().size());
    }

    @Test
    public void refreshExpandsAgainAndSaves() throws Exception {
        firstStart();
        // Deleting the file shows that the save after refresh writes it anew, rather than leaving
        // the first start's file in place.
        assertTrue(savedFile().delete());
        heard.clear();

        Menu menu = optionsMenu();
        // The same menu instance is kept, so the next line checks the very item that was clicked.
        // Its action view stays expanded while the refresh runs.
        controller.get().onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        awaitHeard("PLAYLIST_SAVED");

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(arrayTitles().size(), rows().size());
        assertEquals(arrayTitles().size(), saved().getJSONArray("items").length());
        // A freshly prepared menu shows the refresh action view collapsed again once the save has
        // been heard.
        assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenuAndSurviveRestart() throws Exception {
        firstStart();
        String sequential = indicator(R.id.indicator_shuffle);
        String repeatOff = indicator(R.id.indicator_repeat);
        assertTrue(checked(R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode_off));

        // Tapping the indicator toggles shuffle. It shows a toast, changes the icon and moves the
        // menu's check to the matching item.
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        String shuffle = indicator(R.id.indicator_shuffle);
        assertNotEquals(sequential, shuffle);
        assertTrue(checked(R.id.shuffle_mode_on));
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(host.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(sequential, indicator(R.id.indicator_shuffle));
        // The menu item sets the same mode as the button, so the icon returns to the one recorded
        // after the first tap.
        clickMenu(R.id.shuffle_mode_on);
        assertEquals(shuffle, indicator(R.id.indicator_shuffle));

        List<String> repeatIcons = new ArrayList<>();
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Each tap on the repeat indicator steps single, then all, then off. Each step is checked
        // by its toast and its checked menu item.
        for (int i = 0; i < 3; i++) {
            controller.get().findViewById(R.id.indicator_repeat).performClick();
            assertEquals(host.app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(checked(items[i]));
            repeatIcons.add(indicator(R.id.indicator_repeat));
        }
        // Three taps from off land back on off, and the three icons recorded must all differ.
        assertEquals(repeatOff, repeatIcons.get(2));
        assertEquals(3, new HashSet<>(repeatIcons).size());
        clickMenu(R.id.repeat_mode_single);
        assertEquals(repeatIcons.get(0), indicator(R.id.indicator_repeat));

        // Passing null keeps the saved file. Only the modes are tested across the restart.
        relaunch(null);
        assertEquals(shuffle, indicator(R.id.indicator_shuffle));
        assertEquals(repeatIcons.get(0), indicator(R.id.indicator_repeat));
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));
        // The preferences name is fixed and does not depend on the screen, so all three screens
        // read and write the same modes.
        SharedPreferences prefs = host.app.getSharedPreferences("com.bradator.rayvannynyimbompya.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void saveWithNoPlaylistEndsInErrorAndScreenCarriesOn() throws Exception {
        // Built without an intent, and the manager's first answer is not awaited before stopping.
        controller = Robolectric.buildActivity(Class.forName(BuildConfig.APPLICATION_ID + "." + screen)
                .asSubclass(AppCompatActivity.class)).setup();
        // Stopped before the manager has answered: the screen saves a playlist it does not have yet.
        controller.pause().stop();
        // The manager answers the save of a playlist not yet loaded with an ERROR broadcast whose
        // status is ERROR_SAVING.
        awaitHeard("ERROR ERROR_SAVING");
        controller.restart().start().resume();
        host.pump();

        // After the failed save, a refresh still expands, saves and fills the list, so the screen
        // keeps working.
        clickMenu(R.id.refresh);
        awaitHeard("PLAYLIST_SAVED");
        assertEquals(arrayTitles().size(), rows().size());
    }

    @Test
    public void cancelStopsTheManagersExpandAndLoad() throws Exception {
        firstStart();
        heard.clear();
        // One CANCEL sent ahead of time is followed below by both a cancelled expand and a
        // cancelled load.
        host.app.startService(managerIntent("CANCEL"));

        clickMenu(R.id.refresh);
        awaitHeard("ERROR CANCELLED_EXPANDING");
        // A load is asked for directly, naming the screen's saved file, to reach the manager's
        // load path.
        host.app.startService(managerIntent("LOAD")
                .putExtra(prefix() + "PlaylistManager.extra.FILENAME", screen + "_playlist.json"));
        awaitHeard("ERROR CANCELLED_LOADING");

        assertFalse(heard.contains("PLAYLIST_EXPANDED") || heard.contains("PLAYLIST_LOADED"));
        // The rows from the first start stay in place after both cancels.
        assertEquals(arrayTitles().size(), rows().size());
    }

    private Intent managerIntent(String action) {
        // The action is "<prefix><screen>.PlaylistManager.action.<ACTION>", sent explicitly to the
        // class "<application id>.<screen>_PlaylistManager".
        return new Intent(prefix() + screen + ".PlaylistManager.action." + action)
                .setClassName(host.app, BuildConfig.APPLICATION_ID + "." + screen + "_PlaylistManager");
    }
}
