/*
 * Sends SetRingtoneService a remote AudioItem served by a small HTTP server on the loopback
 * address. It checks the replies, the downloaded file, the rows the media provider records and the
 * notification sound setting. set starts the service and waits until exactly one more reply has
 * been collected.
 */
package com.bradator.rayvannynyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SetRingtoneService with a remote track: fetched by URL, set again over its earlier copy, or failing. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private AppHost host;
    private HttpServer server;
    private ShareAndSoundTest.MediaStoreStandIn media;
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        media = Robolectric.buildContentProvider(ShareAndSoundTest.MediaStoreStandIn.class).create("media").get();
        // Bound to loopback on port 8296, the port the test URLs use. Only the context created
        // below answers; other paths get the server's 404.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8296), 0);
        server.createContext("/Audio296428/remote.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Sends a 200 with a declared length of 1000 and then 1000 zero bytes. The downloaded
            // file is later checked to be exactly 1000 bytes.
            exchange.sendResponseHeaders(200, 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
            }
        });
        server.start();
        // Uses the same reply collector as ShareAndSoundTest, so replies holds "RINGTONE_SET" or
        // "ERROR" per answer.
        ShareAndSoundTest.collectReplies(host, replies);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void set(String url) {
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem(url, "Remote Tone", "", AudioItem.TYPE_REMOTE))
                .putExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.AUDIO_FOLDER", "Audio296428")
                .putExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.RINGTONE_TYPE",
                        RingtoneManager.TYPE_NOTIFICATION));
        // The count is taken before pumping, so the wait ends only on this request's reply and not
        // on an earlier one.
        int count = replies.size();
        host.pumpUntil(() -> replies.size() > count);
    }

    @Test
    public void remoteTrackIsFetchedAndSetAgainOverItsCopy() {
        set("http://localhost:8296/Audio296428/remote.wav");
        set("http://localhost:8296/Audio296428/remote.wav");
        // The second set of the same URL succeeds too, replacing the copy the first one wrote.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET"), replies);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "remote.wav");
        assertEquals(1000, file.length());
        // Both runs share one row, because the provider finds the file by its path and refuses a
        // second insert for it.
        assertEquals(1, media.rows.size());
        Uri sound = Uri.parse(Settings.System.getString(host.app.getContentResolver(),
                Settings.System.NOTIFICATION_SOUND));
        // The setting holds a content URI. Its id picks the provider row, whose DATA column must
        // be the downloaded file.
        assertEquals(file.getAbsolutePath(), media.row(sound).getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void missingRemoteFileAnswersError() {
        set("http://localhost:8296/Audio296428/missing.wav");
        // The missing path gets a 404, which the service reports as ERROR.
        assertEquals(Arrays.asList("ERROR"), replies);
        assertEquals(0, media.rows.size());
        // The notification sound is left unset.
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }
}
