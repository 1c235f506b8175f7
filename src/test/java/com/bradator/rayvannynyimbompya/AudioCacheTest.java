/*
 * Runs each of three screens against a local HttpServer on port 8296 that serves a fixed
 * 50000-byte body at /<screen>/remote.wav. The tested URL is the third entry of the screen's
 * track_files array. Each test launches the activity, long-presses row 2 to open its context menu,
 * picks an entry and pumps the AppHost until the AudioCacheService's CacheItem for that URL
 * reaches the state sought. The fields status, type, served and gate are shared between the test
 * thread and the server's handler. The gate lets a test hold a download after its first 1000
 * bytes. Downloaded files are expected under filesDir/audio.
 */
package com.bradator.rayvannynyimbompya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache jobs on each screen: the remote track's context menu downloads, cancels, deletes
 * and plays it through the real cache services, from a local server standing in for the host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class AudioCacheTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each name is also the activity's class name and the prefix of its resources, such as
        // <name>_track_files and <name>_cache.dat.
        return Arrays.asList(new Object[][] {{"Audio296428"}, {"Audio296460"}, {"Audio296472"}});
    }

    /**
     * Each byte is i*31 cut to 8 bits (i=9 gives 279, stored as 23), so a stored file can be
     * compared with the body byte for byte.
     */
    static final byte[] AUDIO = new byte[50000];
    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
    }

    private final String screen;
    private AppHost host;
    private ActivityController<? extends AppCompatActivity> controller;
    private String url;
    private HttpServer server;
    /**
     * These fields are volatile because the handler reads or writes them on the server's threads
     * while the test thread sets or checks them.
     */
    private volatile int status = 200;
    private volatile String type = "audio/wav";
    /**
     * Counts the requests the handler has begun, so a test can prove a cached track was not
     * fetched again.
     */
    private volatile int served;
    /** Holds the rest of the body after the first 1000 bytes while closed. */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    /**
     * The runner passes one screen name per run.
     */
    public AudioCacheTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // The port must match the host of the URLs in the screens' track arrays; a backlog of 0
        // lets the system choose the default.
        server = HttpServer.create(new InetSocketAddress("localhost", 8296), 0);
        server.createContext("/" + screen + "/remote.wav", exchange -> {
            served++;
            exchange.getResponseHeaders().set("Content-Type", type);
            // The Content-Length is the full 50000 bytes whatever the status, so a refused or
            // wrongly typed reply still carries a body.
            exchange.sendResponseHeaders(status, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                out.flush();
                // With the default latch count of 0, this returns at once; with a count of 1, the
                // client gets only 1000 bytes until the test counts down or 10 seconds pass.
                gate.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        host = new AppHost();
        // Index 2 is the remote track, the same row that menu() long-presses.
        url = host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
                screen + "_track_files", "array", host.app.getPackageName()))[2];
    }

    @After
    public void tearDown() {
        // Releasing the gate first lets a held handler finish instead of sitting out its 10-second
        // wait.
        gate.countDown();
        server.stop(0);
    }

    private void launch() throws Exception {
        // setup() takes the activity through create, start and resume before the host pumps the
        // work it started.
        controller = Robolectric.buildActivity(Class.forName(BuildConfig.APPLICATION_ID + "." + screen)
                .asSubclass(AppCompatActivity.class)).setup();
        host.pump();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class.getName());
    }

    private CacheItem item() {
        return cache().getCacheItem(url);
    }

    private File cacheDir() {
        return new File(host.app.getFilesDir(), "audio");
    }

    /** Long-presses the remote track's row and returns the titles of its context menu. */
    private List<String> menu() {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // The long click must be handled, or the dialog read next would be a stale one.
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.performLongClick());
        // The context menu is the latest AlertDialog; the titles are read from its list adapter
        // items.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Picks the entry of the remote track's context menu, as a user would. */
    private void pick(int title) {
        choose(title);
        host.pump();
    }

    /** Picks the entry and lets nothing run yet. */
    private void choose(int title) {
        // menu() long-presses the row again, so the dialog read on the next lines is this freshly
        // opened one.
        int index = menu().indexOf(host.app.getString(title));
        assertTrue(host.app.getString(title), index >= 0);
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The click goes to the list by index alone, and no row view is needed.
        entries.performItemClick(null, index, 0);
    }

    private void download(int title) {
        pick(title);
        // The wait ends only at DOWNLOADED; after that, the entry must be persisted and its file
        // must lie directly in filesDir/audio.
        host.pumpUntil(() -> item().state == CacheItem.CacheState.DOWNLOADED);
        assertTrue(item().persisted);
        assertEquals(cacheDir(), new File(item().fileName).getParentFile());
    }

    @Test
    public void downloadAndPlayStoresTheServersBytesThenPlaysTheFile() throws Exception {
        launch();
        download(R.string.audio_context_menu_download_and_play);
        // The whole body was stored, not just the first 1000 bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item().fileName).toPath()));
        AudioService player = host.service(AudioService.class.getName());
        host.pumpUntil(player::isPlaying);
        assertEquals(url, player.getCurrentItem().url);
        // The player runs from the cached file rather than from the URL.
        assertFalse(player.isStreaming());

        // Asked again for the file it holds, the cache downloads nothing and keeps no notification.
        pick(R.string.audio_context_menu_download);
        // The foreground state is stopped and served is still 1, so the repeat request took no
        // second download.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertEquals(1, served);
    }

    @Test
    public void cancelStopsTheRunningDownloadAndKeepsNoFile() throws Exception {
        launch();
        // The gate is closed before the pick, so the download stays at 1000 bytes and in
        // DOWNLOADING long enough to be cancelled.
        gate = new CountDownLatch(1);
        pick(R.string.audio_context_menu_download);
        host.pumpUntil(() -> item().state == CacheItem.CacheState.DOWNLOADING);
        pick(R.string.audio_context_menu_cancel_download);
        // The server is released only after the cancel; the item must still end in CANCELLED and
        // not in DOWNLOADED.
        gate.countDown();
        host.pumpUntil(() -> item().state == CacheItem.CacheState.CANCELLED);
        assertFalse(item().persisted);
        // No partial file is left in the audio directory.
        assertEquals(0, cacheDir().list().length);
        assertFalse(menu().contains(host.app.getString(R.string.audio_context_menu_play_cached)));
    }

    @Test
    public void deleteRemovesTheFileAndTheTrackCanBeDownloadedAgain() throws Exception {
        launch();
        download(R.string.audio_context_menu_download);
        File file = new File(item().fileName);
        pick(R.string.audio_context_menu_delete_cached_file);
        // The wait needs both the file gone and the flag cleared, since these two may not happen
        // in the same step.
        host.pumpUntil(() -> !file.exists() && !item().persisted);
        assertFalse(menu().contains(host.app.getString(R.string.audio_context_menu_delete_cached_file)));
        download(R.string.audio_context_menu_download);
        File again = new File(item().fileName);
        assertTrue(again.exists());
        // The second download went to the server again.
        assertEquals(2, served);

        // The user leaves before the delete ends, and the cache service goes with the screen.
        choose(R.string.audio_context_menu_delete_cached_file);
        controller.pause().stop().destroy();
        cache().onDestroy();
        host.pumpUntil(() -> !again.exists());
        // Drains whatever work is still left after the delete.
        host.pump();
    }

    @Test
    public void cacheSurvivesARestartOfScreenAndServices() throws Exception {
        launch();
        download(R.string.audio_context_menu_download);
        String path = item().fileName;
        controller.pause().stop().destroy();
        cache().onDestroy();
        host.pump();
        // A new AppHost stands for a restart, so the item must come back from what the cache
        // saved, with the same path and DOWNLOADED.
        host = new AppHost();
        launch();
        host.pumpUntil(() -> item().persisted);
        assertEquals(path, item().fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item().state);
        pick(R.string.audio_context_menu_play_cached);
        AudioService player = host.service(AudioService.class.getName());
        host.pumpUntil(player::isPlaying);
        assertFalse(player.isStreaming());
        // Playback used the stored file, and the server still saw only the first request.
        assertEquals(1, served);
    }

    @Test
    public void refusedDownloadEndsInErrorAndStoresNothing() throws Exception {
        launch();
        // The first pass gets a 404; the second gets a 200 but an HTML type. Both must end in
        // ERROR, with nothing stored.
        status = 404;
        for (int refusals = 1; refusals <= 2; refusals++) {
            final int count = refusals;
            pick(R.string.audio_context_menu_download);
            // Waiting for served to equal this pass's count keeps the ERROR left over from the
            // first pass from ending the second wait early.
            host.pumpUntil(() -> served == count && item().state == CacheItem.CacheState.ERROR);
            assertFalse(item().persisted);
            assertEquals(0, cacheDir().list().length);
            status = 200;
            type = "text/html; charset=utf-8";
        }
    }

    @Test
    public void screensOldCacheFileIsMergedOnceThenDeleted() throws Exception {
        // Seeds an old cache: a real file in the audio directory plus a map saved under
        // <screen>_cache.dat that points to it.
        File audio = new File(cacheDir(), "old.wav");
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), AUDIO);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(url, audio.getPath());
        old.setPersisted(url, true);
        old.setState(url, CacheItem.CacheState.DOWNLOADED);
        File oldFile = host.app.getFileStreamPath(screen + "_cache.dat");
        AudioCacheSaver.save(host.app, oldFile.getName(), old);
        launch();
        // On launch the old map is merged and its file deleted, while the entry keeps the seeded
        // path.
        host.pumpUntil(() -> !oldFile.exists());
        assertEquals(audio.getPath(), item().fileName);
        assertTrue(menu().contains(host.app.getString(R.string.audio_context_menu_play_cached)));

        // once: the screen opened again leaves a file of that name alone
        AudioCacheSaver.save(host.app, oldFile.getName(), new AudioCacheMap(null));
        controller.pause().stop().destroy();
        launch();
        assertTrue(oldFile.exists());
        assertEquals(audio.getPath(), item().fileName);
    }
}
