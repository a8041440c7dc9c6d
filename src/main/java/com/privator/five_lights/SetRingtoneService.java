/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the item,
 * its asset folder and the sound type. save then copies the audio and inserts the MediaStore row,
 * and that row's URI becomes the system default for the type. save relies on directoryOf for the
 * target folder and on copy for the byte transfer, which closes the output it is given. Any
 * IOException along the way turns the result broadcast into ERROR, and the broadcast stays within
 * the app's process.
 */
package com.privator.five_lights;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the public
 * Ringtones / Notifications / Alarms folder, registers it in MediaStore and makes it the default.
 * Broadcasts RINGTONE_SET when done, ERROR when it failed.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.privator.five_lights.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.privator.five_lights.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.privator.five_lights.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra falls back to TYPE_RINGTONE, so an intent without it sets the
        // ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the success action and changes only when saving or setting the default throws
        // an IOException, so a run ending normally or with an IOException sends exactly one
        // broadcast.
        String action = "com.privator.five_lights.SetRingtoneService.RINGTONE_SET";
        try {
            Uri uri = save(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            action = "com.privator.five_lights.SetRingtoneService.ERROR";
        }
        Intent result = new Intent(action);
        // A receiver must list CATEGORY_DEFAULT in its filter, since an intent only matches a
        // filter that contains each of its categories.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track (an asset of the folder, or the URL's content) into the public folder of
     * the sound type, under the last segment of its URL, and registers it in MediaStore's audio
     * table flagged for that type, in place of an older row for the same file.
     * @return the new row's URI.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        String directory = directoryOf(type);
        // The file name is the URL's last path segment. For example, a URL ending in
        // /tones/bell.mp3 is saved as bell.mp3, and two items with the same last segment share one
        // file.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.url).getLastPathSegment());
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Rows whose stored path is this file are deleted first, so saving the same track again
        // leaves a single MediaStore row for it.
        Cursor older = resolver.query(table, new String[] { BaseColumns._ID }, MediaStore.MediaColumns.DATA + "=?",
                new String[] { file.getAbsolutePath() }, null);
        if (older != null) {
            while (older.moveToNext())
                resolver.delete(ContentUris.withAppendedId(table, older.getLong(0)), null, null);
            older.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the file extension alone; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // For the three known types exactly one of these flags is true, and IS_MUSIC is always
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Asset items are read from the app's assets under the folder given in the intent; other
        // items are fetched from their URL. The stream is opened before the try, so a failed open
        // needs no close.
        InputStream in = item.isAsset() ? getAssets().open(AudioService.assetPath(folder, item.url))
                : new URL(item.url).openStream();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore places the file itself: the row names the folder,
                // and the file is written through the row's URI.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(table, values);
                copy(in, resolver.openOutputStream(uri));
                return uri;
            }
            // Before Android 10 the file is written directly under the public directory, which is
            // created if needed, and the row points at the file through DATA.
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // DATA is set only after the copy, so the row is inserted for a file that already
            // holds the full audio.
            return resolver.insert(table, values);
        } finally {
            in.close();
        }
    }

    /**
     * Reads in 8 KB chunks until end of stream and always closes out, but leaves in to the caller,
     * which closes it in save.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }

    /**
     * TYPE_NOTIFICATION gives Notifications and TYPE_ALARM gives Alarms. Any other value,
     * including TYPE_RINGTONE, gives Ringtones.
     */
    private static String directoryOf(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            return Environment.DIRECTORY_NOTIFICATIONS;
        if (type == RingtoneManager.TYPE_ALARM)
            return Environment.DIRECTORY_ALARMS;
        return Environment.DIRECTORY_RINGTONES;
    }
}
