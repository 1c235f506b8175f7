/*
 * Checks on the first screen and on helper classes: TimeFormatter, TitleBlinker, the service's
 * behaviour while MediaPlayer prepares, the foreground notification, open and play errors, and the
 * PLAY intent a finished download sends. That intent carries a track index, a playlist id, a
 * manager prefix and a PendingIntent that has the manager load the playlist. It reuses
 * PlaybackBase for launching, clicking and running the clock.
 */
package com.bradator.rayvannynyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The rules the playback jobs rest on: the service's branches, its error paths, the time label. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaybackRulesTest extends PlaybackBase {
    /**
     * Prefix of the action and extra names, spelled out in full as the service receives them.
     */
    private static final String B = "com.bradator.rayvannynyimbompya.";

    @Test
    public void timeFormatterGivesMinutesAndSeconds() {
        // Milliseconds become m:ss with the seconds cut, not rounded: 59999 gives 0:59, 65000
        // gives 65 s or 1:05, and 600000 gives 10:00.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("10:00", TimeFormatter.format(600000));
    }

    @Test
    public void titleBlinkerTogglesOnOneScheduleUntilStopped() {
        int[] toggles = new int[1];
        TitleBlinker blinker = new TitleBlinker(() -> toggles[0]++);
        blinker.start();
        // A second start must not add a second schedule: the count after a second is what one
        // schedule gives, and after stop it no longer grows.
        blinker.start();
        play(1000);
        assertEquals(2, toggles[0]);
        blinker.stop();
        play(1000);
        assertEquals(2, toggles[0]);
    }

    /** While a track prepares the times read 0:00; skips wait for it, and so does a pause. */
    @Test
    public void controlsWhilePreparingWaitForThePlayer() throws Exception {
        // Each track lasts 2000 ms and takes 500 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 500));
        launch("Audio296428");
        tap(row(0));
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        assertEquals(-1, service.getDuration());
        assertEquals("0:00", text(R.id.time_total));
        // Row 0 prepares until 500 ms; both skips wait for it and land on row 2, whose own 500 ms
        // of preparation ends at 1000 ms.
        click(R.id.next);
        click(R.id.next);
        play(500);
        assertEquals(rowTitle(2), service.getCurrentItem().title);
        play(500);
        assertPlaying(2);
        tap(row(0));
        // The pause is given while row 0 prepares again; 600 ms later the player is Paused at 0,
        // so the pause waited for preparation.
        click(R.id.pause);
        play(600);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(0, service.getPosition());
        click(R.id.play);
        assertPlaying(0);
        play(300);
        // Tapping the row already playing must not restart it: after 300 ms of play the position
        // is still at least 300.
        tap(row(0));
        assertTrue(service.getPosition() >= 300);
    }

    @Test
    public void notificationInForegroundWhilePlayingOnly() throws Exception {
        launch("Audio296428");
        tap(row(0));
        // The foreground notification carries the row's title; pausing leaves the foreground and
        // stopping ends the service.
        assertEquals(rowTitle(0), shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentTitle().toString());
        assertFalse(shadowOf(service).isForegroundStopped());
        click(R.id.pause);
        assertTrue(shadowOf(service).isForegroundStopped());
        click(R.id.stop);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sourceThatCannotBeOpenedStopsWithItsMessage() throws Exception {
        launch("Audio296428");
        // setDataSource on track 2 throws this IOException, and its message must replace the
        // title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(service.getPlaylist().getTrackUri(2)),
                new IOException("No such file"));
        tap(row(2));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("No such file", text(R.id.track_title));
    }

    /**
     * The PLAY intent a finished download sends names its playlist; a service on another one has
     * it loaded by the manager, and plays its track, or stops when the manager has none.
     */
    @Test
    public void playIntentForAnotherPlaylistHasItLoaded() throws Exception {
        launch("Audio296428");
        // Records the first screen's playlist id before switching screens, so the second PLAY
        // intent can name a playlist the running service does not hold.
        String id = service.getPlaylist().id;
        String second = rowTitle(1);
        controller.pause().stop().destroy();
        launch("Audio296460");
        tap(row(0));
        // The id "Audio296472/none" names no playlist the manager has, so the service must end up
        // stopped with no current item.
        host.app.startService(playIntent("Audio296472/none", Audio296472_PlaylistManager.getActionPrefix(),
                Audio296472_PlaylistManager.createLoadIntent(host.app, "Audio296472_playlist.json")));
        host.pumpUntil(() -> service.isStopped());
        assertNull(service.getCurrentItem());
        // This intent names the first screen's playlist; the service has it loaded and plays index
        // 1, the row whose title was saved.
        host.app.startService(playIntent(id, Audio296428_PlaylistManager.getPrefsKeyPrefix(),
                Audio296428_PlaylistManager.createLoadIntent(host.app, "Audio296428_playlist.json")));
        host.pumpUntil(() -> service.isPlaying());
        assertEquals(id, service.getPlaylist().id);
        assertEquals(second, service.getCurrentItem().title);
    }

    private Intent playIntent(String playlistId, String managerPrefix, Intent load) {
        // The explicit component sends the intent to AudioService; the track index is always 1.
        return new Intent(B + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(B + "extra.TRACK_INDEX", 1)
                .putExtra(B + "extra.PLAYLIST_ID", playlistId)
                .putExtra(B + "extra.PLAYLIST_MANAGER_PREFIX", managerPrefix)
                .putExtra(B + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, RequestCodes.next(), load, 0));
    }
}
