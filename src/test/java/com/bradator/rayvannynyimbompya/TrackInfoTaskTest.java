/*
 * Checks how TrackInfoTask parses a status line, served from a local HttpServer on the port that
 * STREAM points at. Each fetch runs the task once and records its callbacks in order: errors as
 * "url code" strings and results as LoadResult objects.
 */
package com.bradator.rayvannynyimbompya;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** TrackInfoTask reads a stream server's status page (7.html); a page without a status line gives -3. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private static final String STREAM = "http://localhost:8296/stream/";

    private volatile String statusPage;
    private HttpServer server;
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Binds loopback port 8296, the one in STREAM, so the task's request for 7.html lands
        // here.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8296), 0);
        server.createContext("/7.html", exchange -> {
            String page = statusPage;
            byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
            // A null page gets 404. For HttpServer a length of -1 means no body, which also covers
            // an empty page answered with 200.
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the task on the stream URL; gives the callbacks it made, in order. */
    private List<Object> fetch(String page) {
        statusPage = page;
        calls.clear();
        new TrackInfoTask(new TrackInfoTask.LoadCallback() {
            @Override
            public void onLoaded(LoadResult loadResult) {
                calls.add(loadResult);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        }).execute(STREAM);
        // Waits past any onError calls until the latest callback is a LoadResult. The list
        // returned is the shared field, which the next fetch clears.
        new AppHost().pumpUntil(() -> calls.size() > 0 && calls.get(calls.size() - 1) instanceof LoadResult);
        return calls;
    }

    @Test
    public void statusLineFillsTheResultAndTheSongKeepsItsCommas() {
        // Surrounding spaces are dropped, &amp; is decoded, and everything after the sixth comma
        // stays as the song, commas included. That gives 3 current, 0 online, 4 peak, 5 max, 6
        // unique and 64 kbps.
        LoadResult result = (LoadResult) fetch(" 3,0,4,5,6,64,AC&amp;DC, Live \n").get(0);
        assertEquals(Arrays.asList(3, 0, 4, 5, 6, 64, "AC&DC, Live"), Arrays.asList(result.currentListeners,
                result.online, result.peakListeners, result.maxListeners, result.uniqueListeners,
                result.bitrate, result.getDescription()));
    }

    @Test
    public void pageWithoutStatusLineGivesMinus3ThenEmpty() {
        // Too few fields, and n/a in the bitrate field, both report -3 for the stream URL and then
        // an empty result.
        for (String page : new String[] {"<html><body>3,1,4</body></html>", "3,1,4,5,6,n/a,Song"}) {
            assertEquals(Arrays.asList(STREAM + " -3", LoadResult.empty()), fetch(page));
        }
    }
}
