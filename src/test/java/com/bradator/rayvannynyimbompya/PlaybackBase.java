/*
 * Base class for the playback tests. launch builds the screen's activity by name, pumps the host
 * and then takes the AudioService the host holds. The row, text and click helpers find views in
 * the screen and its RecyclerView, and tap and click pump the host after every click. play
 * advances the main looper's clock so the player's timed work comes due. assertPlaying checks that
 * the service state, its current item and the screen's title label all match one row.
 */
package com.bradator.rayvannynyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** A screen on the real AudioService, used as a user would: rows, controls and the player's clock. */
abstract class PlaybackBase {
    /**
     * JUnit creates a new test instance per test, so each test gets its own AppHost.
     */
    final AppHost host = new AppHost();
    ActivityController<? extends AppCompatActivity> controller;
    AppCompatActivity activity;
    AudioService service;

    void launch(String screen) throws Exception {
        controller = Robolectric.buildActivity(Class.forName(BuildConfig.APPLICATION_ID + "." + screen)
                .asSubclass(AppCompatActivity.class)).setup();
        activity = controller.get();
        host.pump();
        // The service is read only after the pump, once the screen's start-up work has run.
        service = host.service(AudioService.class.getName());
    }

    View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out; the
        // subclasses' h800dp config leaves room for all the rows used.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    void tap(View view) {
        // performClick returns false when no click listener is set, which would make the rest of
        // the test meaningless.
        assertTrue(view.performClick());
        host.pump();
    }

    void click(int id) {
        tap(activity.findViewById(id));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    /** Lets the player's clock run. */
    static void play(int millis) {
        // idleFor moves the main looper's clock forward by millis and runs every task that comes
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void assertPlaying(int position) {
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(rowTitle(position), service.getCurrentItem().title);
        assertEquals(rowTitle(position), text(R.id.track_title));
    }
}
