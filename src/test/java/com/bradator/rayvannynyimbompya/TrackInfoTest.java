/*
 * Opens Track info from the context menu on three screens, for bundled, remote and live rows,
 * against a local HttpServer that stands in for the stream's status server. The server records
 * every path and blocks on gate, so a test can hold a response while the progress dialog is up.
 * Tags come from ShadowMediaMetadataRetriever, keyed by URL or, for bundled assets, by descriptor
 * offset. Every helper drives the UI: long-press the row, pick the menu entry, then pump until the
 * info dialog shows.
 */
package com.bradator.rayvannynyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The context menu's Track info on each screen: bundled, remote and live tracks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class TrackInfoTest {
    /**
     * Each name is an activity's simple class name. setUp loads it by reflection, and folder()
     * derives its asset folder from it.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio296428"}, {"Audio296460"}, {"Audio296472"}});
    }

    private final String screen;
    /**
     * Synchronized because the server thread adds paths while the test thread reads the list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile String statusPage;
    /**
     * A count of 0 lets every request through. cancellingTheProgressStopsTheFetch swaps in a count
     * of 1 to hold the response, and tearDown counts down so that a held handler can finish before
     * the server stops.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    private AppHost host;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity activity;

    public TrackInfoTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8296), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Only /7.html is answered with statusPage. Any other path, and /7.html while
            // statusPage is null, gets 404 with no body.
            String page = "/7.html".equals(exchange.getRequestURI().getPath()) ? statusPage : null;
            byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = new AppHost();
        controller = Robolectric.buildActivity(Class.forName(BuildConfig.APPLICATION_ID + "." + screen)
                .asSubclass(AppCompatActivity.class)).setup();
        activity = controller.get();
        host.pump();
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    @Test
    public void bundledAndRemoteTracksShowTheirTags() throws Exception {
        // Data sources opened from a file descriptor are keyed through this transform. A retriever
        // opened on the asset at offset N therefore looks up "asset@N", which is where the two
        // tags below are registered.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The start offset singles out row 0's file among the packed assets, so the tags attach to
        // that file only.
        long offset = host.app.getAssets().openFd(folder() + "/" + item(0).url).getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bundled Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(item(2).url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

        Dialog dialog = trackInfo(0);
        assertEquals(item(0).title, text(dialog, "title"));
        assertEquals("Bundled Artist", text(dialog, "artist"));
        // Album was registered only for row 2, so row 0 hides it. The shoutcast row is hidden for
        // this bundled track.
        assertEquals(null, text(dialog, "album"));
        assertEquals("1999", text(dialog, "year"));
        assertEquals(null, text(dialog, "shoutcast"));
        assertEquals(item(0).description, text(dialog, "description"));
        ok(dialog);

        dialog = trackInfo(2);
        assertEquals(item(2).title, text(dialog, "title"));
        assertEquals(null, text(dialog, "artist"));
        assertEquals("Remote Album", text(dialog, "album"));
        assertEquals(null, text(dialog, "year"));
        assertEquals(item(2).description, text(dialog, "description"));
    }

    @Test
    public void liveStreamShowsStationStatus() throws Exception {
        statusPage = "<html><body>5,1,10,100,42,128,Artist - Song</body></html>";
        Dialog dialog = trackInfo(3);
        String nl = System.getProperty("line.separator");
        // The song from the status line follows the title after a blank line, written with the
        // platform line separator.
        assertEquals(item(3).title + nl + nl + "Artist - Song", text(dialog, "title"));
        // Each number goes by its field: 5 current, 1 online, 10 peak, 100 maximum, 42 unique and
        // 128 kbps.
        assertEquals("Station is online" + nl + "Listeners: 5 current, 42 unique" + nl + "Peak listeners: 10"
                + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, "shoutcast"));
        assertEquals(null, text(dialog, "artist"));
        assertEquals(item(3).description, text(dialog, "description"));
        assertEquals(Arrays.asList("/7.html"), requests);
    }

    @Test
    public void streamWithoutStatusPageOpensAndIsNotFetchedAgain() throws Exception {
        // The third pass recreates the activity first. The single recorded request shows that a
        // missing status page is fetched once and not again, even after recreation.
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                activity = controller.recreate().get();
                host.pump();
            }
            Dialog dialog = trackInfo(3);
            assertEquals(item(3).title, text(dialog, "title"));
            assertEquals(null, text(dialog, "shoutcast"));
            assertEquals(item(3).description, text(dialog, "description"));
            ok(dialog);
        }
        assertEquals(Arrays.asList("/7.html"), requests);
    }

    @Test
    public void unopenableBundledFileOpensWithoutTags() throws Exception {
        // item returns the adapter's own object, so changing its url changes what the app opens.
        item(1).url = "missing.wav";
        Dialog dialog = trackInfo(1);
        assertEquals(item(1).title, text(dialog, "title"));
        assertEquals(null, text(dialog, "artist"));
        assertEquals(null, text(dialog, "album"));
        assertEquals(null, text(dialog, "year"));
        assertEquals(item(1).description, text(dialog, "description"));
    }

    @Test
    public void unreadableTagsOpenWithoutTheLastTracksTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(item(2).url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ok(trackInfo(2));
        // After one good read of row 2, reading its tags now throws, and the dialog must not show
        // the artist from the first read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(2).url), new IllegalStateException());
        Dialog dialog = trackInfo(2);
        assertEquals(item(2).title, text(dialog, "title"));
        assertEquals(null, text(dialog, "artist"));
        assertEquals(item(2).description, text(dialog, "description"));
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() throws Exception {
        statusPage = "5,1,10,100,42,128,Song";
        // Holds the server's answer so that the progress dialog is still up when the request
        // arrives.
        gate = new CountDownLatch(1);
        pickTrackInfo(3);
        host.pumpUntil(() -> requests.size() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        gate.countDown();
        host.pump();
        assertFalse(progress.isShowing());
        // No dialog followed the progress dialog, so the info dialog never appears once the fetch
        // is cancelled.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    private AudioItem item(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(row);
    }

    private String folder() {
        // substring(5) drops the first five characters, so Audio296428 gives
        // Audio296428/playlist_778608_679314_296428.
        return screen + "/playlist_778608_679314_" + screen.substring(5);
    }

    /** Long-presses the row and picks Track info in its context menu. */
    private void pickTrackInfo(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so rows 0 to
        // 3 must fit on the h800dp screen.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = 0;
        // Finds the entry by its title string, so its position in the menu does not matter.
        while (!host.app.getString(R.string.audio_context_menu_track_info).equals(
                ((MenuItem) menu.getAdapter().getItem(position)).getTitle().toString())) {
            position++;
        }
        menu.performItemClick(null, position, 0);
    }

    /** Picks Track info for the row and waits for the info dialog. */
    private Dialog trackInfo(int row) {
        pickTrackInfo(row);
        // Waiting for title_text passes over the context menu and the progress dialog, which are
        // dialogs without that view.
        host.pumpUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        host.pump();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the info dialog with its positive button; the cast requires the support library's
     * AlertDialog.
     */
    private static void ok(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** The text of a row ("title", "artist" ...), or null when its heading, line and text are all hidden. */
    private String text(Dialog dialog, String row) {
        TextView view = dialog.findViewById(id(row + "_text"));
        if (!row.equals("title")) {
            for (String part : new String[] {"_heading", "_line"}) {
                // A row's heading and line must share its text's visibility, so a row that is only
                // partly hidden fails here. The title row is not checked this way.
                assertEquals(view.getVisibility(), dialog.findViewById(id(row + part)).getVisibility());
            }
        }
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * getIdentifier resolves the id by name at run time and gives 0 for a name with no id.
     */
    private int id(String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }
}
