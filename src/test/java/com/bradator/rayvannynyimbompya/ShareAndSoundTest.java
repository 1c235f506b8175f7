/*
 * Drives each screen's track context menu and share button, and through them SetRingtoneService. A
 * ContentProvider created under the "media" authority records what the service registers. setUp
 * builds that provider, marks external storage mounted, starts collecting the service's replies
 * and starts the screen. choose long-presses a row and clicks a named entry, and assertSet waits
 * for the reply and checks the file, the provider row and the system setting. confirm and
 * answerStorageRequest step through the access dialogs and the permission request.
 */
package com.bradator.rayvannynyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sharing a track and what plays, and setting a track as a sound, from each screen's menus. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ShareAndSoundTest {
    /**
     * The "{0}" name labels each run with its screen. Every test runs once per screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio296428"}, {"Audio296460"}, {"Audio296472"}});
    }

    private final String screen;
    private AppHost host;
    private Activity activity;
    private MediaStoreStandIn media;
    private final List<String> replies = new ArrayList<>();

    public ShareAndSoundTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Created under the "media" authority, so the app's media store calls through the content
        // resolver land in this provider's rows.
        media = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
        // Storage is mounted for every test. refusalsSetNothing unmounts it for one case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        collectReplies(host, replies);
        activity = Robolectric.buildActivity(Class.forName(BuildConfig.APPLICATION_ID + "." + screen)
                .asSubclass(Activity.class)).setup().get();
        host.pump();
    }

    /** Collects the names of SetRingtoneService's replies (RINGTONE_SET, ERROR) into replies. */
    static void collectReplies(AppHost host, final List<String> replies) {
        // The filter lists both reply actions the service sends.
        IntentFilter filter = new IntentFilter("com.bradator.rayvannynyimbompya.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.bradator.rayvannynyimbompya.SetRingtoneService.ERROR");
        // The default category is added because a filter must list every category an intent
        // carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern removes everything up to the last dot, leaving "RINGTONE_SET"
                // or "ERROR".
                replies.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    /** Job 1: a track's context menu shares it with its URL; the options menu shares what plays. */
    @Test
    public void shareTrackAndWhatPlays() {
        // Row 2 is a remote track. Its share text carries the URL under the screen's folder on
        // port 8296.
        choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote Tone http://localhost:8296/" + screen + "/remote.wav", shared());

        RecyclerView list = activity.findViewById(R.id.recycler);
        // Clicking row 1 makes it the track that plays, and the share button then describes that
        // track.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.pump();
        assertTrue(activity.findViewById(R.id.share).performClick());
        // One letter per screen index. For example, Audio296460 has index 1, which gives "Tone D".
        assertEquals("Listening to Tone " + "BDF".charAt(index()), shared());
    }

    /** Job 2: a bundled track becomes the ringtone, the notification sound and the alarm sound. */
    @Test
    public void setBundledTrackAsEachSound() {
        // Storage permission is granted up front, so no storage request interrupts these three
        // sets.
        host.shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, R.string.audio_context_menu_ringtone);
        assertSet(0, Environment.DIRECTORY_RINGTONES, Settings.System.RINGTONE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertSet(0, Environment.DIRECTORY_NOTIFICATIONS, Settings.System.NOTIFICATION_SOUND,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertSet(0, Environment.DIRECTORY_ALARMS, Settings.System.ALARM_ALERT, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    /** The service answers; the row's track is stored in the folder, registered with the flag and set. */
    private void assertSet(int row, String folder, String setting, String flag) {
        // Waits for the service's answer.
        host.pumpUntil(() -> replies.size() > 0);
        // Exactly one reply is expected. Clearing it makes the next call wait for a fresh reply.
        assertEquals(Arrays.asList("RINGTONE_SET"), replies);
        replies.clear();
        File file = new File(Environment.getExternalStoragePublicDirectory(folder),
                "tone_" + "abcdef".charAt(2 * index() + row) + ".wav");
        assertEquals(12128, file.length());
        // The setting holds a content URI whose id the provider maps back to its row.
        ContentValues values = media.row(Uri.parse(Settings.System.getString(host.app.getContentResolver(), setting)));
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        for (String each : new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}) {
            // Only the flag for this kind of sound may be true. The column name is used as the
            // failure message.
            assertEquals(each, each.equals(flag), values.getAsBoolean(each));
        }
    }

    /** Job 3: write-settings access, then storage (after its reason), are asked for and the request resumes. */
    @Test
    public void writeSettingsAskedFirstThenResumed_liveStreamRefused() {
        // With write-settings denied and a storage rationale due, the request must go through both
        // dialogs in turn.
        canWriteSettings(false);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(1, R.string.audio_context_menu_alarm_sound);
        Intent settings = confirm(R.string.write_settings_permission_request);
        // OK on the first dialog opens the system screen for write-settings access, aimed at this
        // app's package.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, settings.getDataString());
        // Nothing reaches the service while access is still missing.
        assertTrue(replies.isEmpty());
        canWriteSettings(true);
        // Returning from the settings screen with access now allowed resumes the same request,
        // which then shows the storage reason.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.pump();
        confirm(R.string.file_save_permission_request);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertSet(1, Environment.DIRECTORY_ALARMS, Settings.System.ALARM_ALERT, MediaStore.Audio.AudioColumns.IS_ALARM);

        // Row 3 is a live stream. It is refused with a toast and never reaches the service.
        choose(3, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        assertTrue(replies.isEmpty());
    }

    /** Declined access, a phone without service and missing storage each leave the sounds as they are. */
    @Test
    public void refusalsSetNothing() {
        canWriteSettings(false);
        choose(0, R.string.audio_context_menu_notification_sound);
        // Cancelling the settings screen ends the request before storage is asked for.
        shadowOf(activity).receiveResult(confirm(R.string.write_settings_permission_request),
                Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        canWriteSettings(true);
        choose(0, R.string.audio_context_menu_ringtone);
        // A denied storage request sets nothing.
        answerStorageRequest(PackageManager.PERMISSION_DENIED);

        host.shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage unmounted, the screen refuses with a toast before calling the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: external storage is not available.",
                ShadowToast.getTextOfLatestToast());

        // A phone type of NONE removes the ringtone entry from the context menu.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(entries(0).contains(activity.getString(R.string.audio_context_menu_ringtone)));
        host.pump();
        // After all four refusals, no reply has arrived and the ringtone setting is still unset.
        assertTrue(replies.isEmpty());
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE));
    }

    private void canWriteSettings(boolean allowed) {
        // MODE_ERRORED is used for the denied case and MODE_ALLOWED for the allowed case, so the
        // app's write-settings check follows the flag.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Presses OK on the dialog asking for access, and returns the screen it opens, if any. */
    private Intent confirm(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(message), text.getText().toString());
        dialog.findViewById(android.R.id.button1).performClick();
        host.pump();
        // Returns null when pressing OK started no activity for result, as with the storage reason
        // dialog.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started != null ? started.intent : null;
    }

    /** Answers the screen's storage permission request as the user would. */
    private void answerStorageRequest(int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must be for storage, and it is answered with a single result.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            // Granting in the app as well makes later permission checks agree with the result
            // passed in.
            host.shadowApp.grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
        host.pump();
    }

    private String shared() {
        // Each call takes the next started activity, so consecutive shares are read in the order
        // they were made.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int index() {
        // The screen's position, 0 to 2, picks the expected letters in share texts and file names.
        return Arrays.asList("Audio296428", "Audio296460", "Audio296472").indexOf(screen);
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void choose(int row, int title) {
        // A missing entry gives -1. The assertion then fails with the entry's title as its
        // message.
        int entry = entries(row).indexOf(activity.getString(title));
        assertTrue(activity.getString(title), entry >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        host.pump();
    }

    /** Long-presses a row and reads the entries of the context menu it opens. */
    private List<String> entries(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // performLongClick returns true only if the row handled the long press, which here opens
        // the context menu dialog.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(menu.getItem(i).toString());
        }
        return titles;
    }

    /**
     * Stands in for the device's media store as the app's target SDK (28) has it: a file is registered
     * by its DATA path, which is unique, and its rows are read back by id.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * The row at index i has the id i + 1. Rows are never removed, so ids stay stable.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Linear search by DATA path. It returns -1 when no row has that path.
         */
        private int find(String path) {
            for (int i = 0; i < rows.size(); i++) {
                if (path.equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    return i;
                }
            }
            return -1;
        }

        ContentValues row(Uri uri) {
            // Turns the URI's 1-based id back into a list index, so an id with no row throws.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The selection text is ignored. args[0] is taken as the path, and the cursor has one
            // _id row if it is known and none otherwise.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
            if (find(args[0]) >= 0) {
                cursor.addRow(new Object[] {find(args[0]) + 1});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Gives null instead of adding a second row for a path that is already registered.
            if (find(values.getAsString(MediaStore.MediaColumns.DATA)) >= 0) {
                return null;
            }
            rows.add(values);
            // The new row's id is the list size after adding, so the first insert gets id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Replaces the whole row with the new values rather than merging them, and always
            // reports one row changed.
            rows.set((int) ContentUris.parseId(uri) - 1, values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type is whatever the service stored in the row.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file named by the row's DATA path, read-only.
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
