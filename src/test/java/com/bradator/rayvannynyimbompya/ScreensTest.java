/*
 * Starts each of the three screens under Robolectric. The first test checks that the screen opens
 * from a launcher intent and shows its title, one row per bundled title in order, and the player
 * controls. The second test stops a screen that was only created and started, then checks that its
 * player connection is no longer among the app's bound connections.
 */
package com.bradator.rayvannynyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Each launcher screen opens with its title, its bundled tracks listed and the music controls. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ScreensTest {
    /**
     * The "{0}" name labels each run with its screen. Both tests run once per screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio296428"}, {"Audio296460"}, {"Audio296472"}});
    }

    private final String screen;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void launchShowsTitleTracksAndControls() throws Exception {
        AppHost host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, BuildConfig.APPLICATION_ID + "." + screen);
        // The package manager must resolve the launcher intent for this screen to exactly one
        // activity.
        assertEquals(1, host.app.getPackageManager().queryIntentActivities(launcher, 0).size());
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(AppCompatActivity.class),
                launcher).setup().get();
        host.pump();

        // The expected title is the string "<screen>_activity_title". getString throws if no such
        // string exists.
        int title = host.app.getResources().getIdentifier(screen + "_activity_title", "string",
                host.app.getPackageName());
        assertEquals(host.app.getString(title), activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = host.app.getResources().getStringArray(host.app.getResources()
                .getIdentifier(screen + "_track_titles", "array", host.app.getPackageName()));
        // One row per bundled title. The loop below also checks that rows appear in array order.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // A row that is not laid out has no holder and would give null here, so all rows must
            // fit the h800dp screen.
            TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], row.getText().toString());
        }
        for (int id : new int[] {R.id.play, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            View control = activity.findViewById(id);
            // isShown is true only if the view and all its ancestors are visible and attached, so
            // a hidden container fails the test too.
            assertTrue(control.isShown());
        }
    }

    @Test
    public void screenLeftBeforeThePlayerAnswersReleasesItsBinding() throws Exception {
        AppHost host = new AppHost();
        // Resume is skipped, and the stop comes straight after start, before the bind request is
        // answered.
        ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(
                Class.forName(BuildConfig.APPLICATION_ID + "." + screen).asSubclass(AppCompatActivity.class))
                .create().start();
        // Stopped before the player's answer to the bind arrives.
        controller.stop();
        host.pump();
        // The private field "playerConnection" is read by reflection. Renaming it breaks this
        // test.
        Object player = ReflectionHelpers.getField(controller.get(), "playerConnection");
        assertFalse(host.shadowApp.getBoundServiceConnections().contains(player));
    }
}
