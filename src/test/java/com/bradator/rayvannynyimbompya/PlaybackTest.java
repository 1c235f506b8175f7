/*
 * Drives each of the three screens through its controls and the real AudioService, and checks the
 * service state, the labels and the seek bar. The tests assume four rows and tracks about 2000 ms
 * long, as the "0:02" total and the 2000 ms steps show. Time passes only through play, and each
 * tap or click pumps the host before the assertions run.
 */
package com.bradator.rayvannynyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playback jobs on each screen, through its controls and the real AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaybackTest extends PlaybackBase {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio296428"}, {"Audio296460"}, {"Audio296472"}});
    }

    private final String screen;

    public PlaybackTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void tapOnTrackPlaysIt() throws Exception {
        launch(screen);
        tap(row(1));
        assertPlaying(1);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // After 1100 ms the labels read 0:01 of 0:02, and the seek bar, counted in milliseconds,
        // is at 1000 or more.
        play(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        launch(screen);
        tap(row(0));
        // Plays 700 ms first, so the paused position lies well past zero.
        play(700);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        int position = service.getPosition();
        View time = activity.findViewById(R.id.time_current);
        Set<Integer> seen = new HashSet<>();
        // Four steps of 300 ms span 1200 ms; the paused time label must show two different
        // visibilities while the position stays frozen.
        for (int i = 0; i < 4; i++) {
            play(300);
            seen.add(time.getVisibility());
        }
        assertEquals(2, seen.size());
        assertEquals(position, service.getPosition());
        click(R.id.play);
        assertPlaying(0);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Resuming continues from the paused point instead of starting over: the new position is
        // no earlier and less than 100 ms later.
        assertTrue(position >= 700 && service.getPosition() - position < 100 && service.getPosition() >= position);
    }

    @Test
    public void stopControlAndMenuStop() throws Exception {
        launch(screen);
        tap(row(0));
        assertPlaying(0);
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        tap(row(1));
        assertPlaying(1);
        // The options menu has a stop item with the same id as the stop control.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.pump();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        launch(screen);
        tap(row(0));
        click(R.id.next);
        assertPlaying(1);
        // From row 1, two steps back go to row 0 and then wrap to row 3, the last of the four.
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(3);
    }

    @Test
    public void nextAndPreviousWithoutServiceMoveTheCurrentRow() throws Exception {
        // With the service unbindable, the screen handles next and prev itself and marks the
        // current row in bold.
        host.shadowApp.declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
        launch(screen);
        click(R.id.next);
        int current = boldRow();
        click(R.id.next);
        // The modulo covers the wrap, so from row 3 next goes to row 0.
        assertEquals((current + 1) % 4, boldRow());
        click(R.id.prev);
        assertEquals(current, boldRow());
    }

    private int boldRow() {
        // -1 means no row is bold; the assert inside the loop fails if a second row is bold.
        int bold = -1;
        for (int i = 0; i < 4; i++) {
            Typeface typeface = ((TextView) row(i).findViewById(R.id.row_title)).getTypeface();
            if (typeface != null && typeface.getStyle() == Typeface.BOLD) {
                assertEquals(-1, bold);
                bold = i;
            }
        }
        return bold;
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        launch(screen);
        tap(row(0));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // x lies 75% of the way along the bar between its paddings; 0.75 of a 2000 ms track is
        // 1500 ms, so the label reads 0:01.
        float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap that moves the thumb there.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.pump();
        assertTrue(String.valueOf(service.getPosition()), Math.abs(service.getPosition() - 1500) < 100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception {
        launch(screen);
        // The first click sets ONE_TRACK: row 3 ends after 2000 ms and starts again, so at 2100 ms
        // it is under 200 ms in.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tap(row(3));
        play(2100);
        assertPlaying(3);
        assertTrue(service.getPosition() < 200);
        // In the second mode the end of row 3 carries on to row 0.
        click(R.id.indicator_repeat);
        play(2000);
        assertPlaying(0);
        click(R.id.indicator_repeat);
        // In the third mode, prev moves from row 0 back to row 3, and at its end playback stops.
        click(R.id.prev);
        play(2100);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void shufflePlaysTheShuffledOrder() throws Exception {
        launch(screen);
        List<String> sequential = titles();
        // Keeps clicking, at most 20 times, while the mode is not SHUFFLE or the service's order
        // still matches the rows.
        for (int i = 0; i < 20 && (service.getShuffleMode() != Playlist.ShuffleMode.SHUFFLE
                || order().equals(sequential)); i++) {
            click(R.id.indicator_shuffle);
        }
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(sequential, order());
        // Once a track plays, the rows show the service's shuffled order, which holds the same
        // titles as before.
        tap(row(0));
        List<String> shuffled = titles();
        assertEquals(order(), shuffled);
        assertEquals(new HashSet<>(sequential), new HashSet<>(shuffled));
        List<String> played = new ArrayList<>();
        // Each 2000 ms step moves to the next track, so the titles are collected until playback
        // stops after the last one.
        while (service.getState() == AudioService.PlayerState.Playing) {
            played.add(service.getCurrentItem().title);
            play(2000);
        }
        // Starting from row 0 means the whole shuffled list plays in row order.
        assertEquals(shuffled, played);
    }

    /** The order the service plays. */
    private List<String> order() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            titles.add(service.getPlaylist().getItem(i).title);
        }
        return titles;
    }

    /**
     * The rows as shown on screen, as opposed to order(), which reads the service.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            titles.add(rowTitle(i));
        }
        return titles;
    }

    @Test
    public void playerErrorShowsInTheTitleLine() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            // At 500 ms the player reports what=MEDIA_ERROR_UNKNOWN (1) and extra=MEDIA_ERROR_IO
            // (-1004), and both numbers must appear in the title line.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        launch(screen);
        tap(row(0));
        play(600);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("Unable to play " + rowTitle(0) + " (1, -1004)", text(R.id.track_title));
    }
}
