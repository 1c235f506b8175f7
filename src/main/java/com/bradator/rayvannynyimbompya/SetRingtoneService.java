/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the track,
 * its asset folder and the sound type from extras, calls setSound, and always broadcasts a reply.
 * setSound copies the audio to a file, inserts or updates the file's media store row by path, and
 * sets that row as the default.
 */
package com.bradator.rayvannynyimbompya;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies the asset or the
 * remote file to the public folder for that sound type, registers it in the media store and sets
 * it as the default. Replies with a local RINGTONE_SET or ERROR broadcast. The callers have
 * already checked storage, permissions and that the track is not a live stream.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The reply stays ERROR unless setSound returns true, including when the intent is null or
        // any step throws.
        String result = "com.bradator.rayvannynyimbompya.SetRingtoneService.ERROR";

        if (intent != null) {
            AudioItem item = intent.getParcelableExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.AUDIO_FOLDER");
            // A missing type extra means the phone ringtone.
            int type = intent.getIntExtra("com.bradator.rayvannynyimbompya.SetRingtoneService.RINGTONE_TYPE",
                    RingtoneManager.TYPE_RINGTONE);

            try {
                if (item != null && setSound(item, folder, type)) {
                    result = "com.bradator.rayvannynyimbompya.SetRingtoneService.RINGTONE_SET";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent(result);
        // A receiver's filter must list CATEGORY_DEFAULT as well as the action to match this
        // reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws Exception {
        // Any type other than notification or alarm uses the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The file name is the URL's last path segment, so two tracks with the same file name
        // share one copy in the folder.
        String name = Uri.parse(item.url).getLastPathSegment();
        File file = new File(dir, name);
        String mimeType;
        InputStream in;

        // The result of mkdirs is ignored; a folder that cannot be made makes FileOutputStream
        // throw, which leads to an ERROR reply.
        dir.mkdirs();
        if (item.isLocal()) {
            in = getAssets().open(folder + "/" + item.url);
            mimeType = URLConnection.guessContentTypeFromName(name);
        } else {
            // getInputStream throws for HTTP error statuses, which leads to an ERROR reply; the
            // server's content type may be null.
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            in = connection.getInputStream();
            mimeType = connection.getContentType();
        }
        // Both streams are closed in finally blocks, the output before the input, even if the copy
        // fails midway.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For each of the three known types, exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A row left from an earlier copy of the same file is updated, since DATA is unique.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        Uri uri = null;
        // Finds the row whose DATA equals this path; a null cursor counts as no row.
        Cursor cursor = getContentResolver().query(contentUri, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
            }
            cursor.close();
        }
        if (uri != null) {
            getContentResolver().update(uri, values, null, null);
        } else {
            uri = getContentResolver().insert(contentUri, values);
        }
        // A failed insert returns null, so no default is set and the reply is ERROR.
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
