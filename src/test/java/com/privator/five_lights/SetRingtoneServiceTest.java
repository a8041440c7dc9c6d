/*
 * Checks that starting SetRingtoneService with an asset track copies the track into the
 * notifications folder, registers it with the media store as a notification sound, makes it the
 * default notification sound and announces the result by local broadcast. A local receiver records
 * the last segment of each broadcast action in results. setAsNotificationSound builds the start
 * intent and has the ServiceHost deliver it, so each call returns only after the service has
 * finished and its broadcasts have arrived. The second track, "missing.mp3", must then add an
 * ERROR broadcast.
 */
package com.privator.five_lights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setting a track as a default sound, as the screens start it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder of the playlist; the test also reads first-track.mp3 from it to compare the
     * copied bytes.
     */
    private static final String FOLDER = "Audio535283/playlist_976081_841869_535283";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private final ServiceHost host = new ServiceHost();

    @Test
    public void setsAnAssetTrackAsTheNotificationSound() throws Exception {
        IntentFilter filter = new IntentFilter("com.privator.five_lights.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.privator.five_lights.SetRingtoneService.ERROR");
        // Intents without categories still match a filter that lists this one, while intents
        // carrying CATEGORY_DEFAULT need it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so
                // "com.privator.five_lights.SetRingtoneService.RINGTONE_SET" is recorded as
                // "RINGTONE_SET".
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = FOLDER;
        // The four arrays run in parallel, one entry per track; the third is left as two nulls.
        Playlist playlist = builder.addTracks(new String[] { "first-track.mp3", "missing.mp3" },
                new String[] { "First", "Missing" }, new String[2], new String[] { "asset", "asset" }).build();

        setAsNotificationSound(playlist, 0);

        Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { BaseColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                        MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null);
        // Exactly one row, because the query runs after the first set and before the second.
        assertEquals(1, row.getCount());
        row.moveToFirst();
        File file = new File(row.getString(1));
        // The copy must sit directly in a folder named Environment.DIRECTORY_NOTIFICATIONS.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, file.getParentFile().getName());
        try (InputStream asset = app.getAssets().open(FOLDER + "/first-track.mp3")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        assertEquals("First", row.getString(2));
        // IS_NOTIFICATION is stored as 1 for true.
        assertEquals(1, row.getInt(3));
        // The default notification sound must be the media-store content URI with this row's _ID
        // appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getLong(0)),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        row.close();
        assertEquals(Arrays.asList("RINGTONE_SET"), results);

        setAsNotificationSound(playlist, 1);
        // The failure appends a second broadcast rather than replacing the first, so the list also
        // shows their order.
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), results);
    }

    /** Starts the service as the screens do. */
    private void setAsNotificationSound(Playlist playlist, int index) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.privator.five_lights.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        app.startService(intent);
        // deliver runs the service's work and the main looper before returning, so the assertions
        // after each call see the finished result.
        host.deliver();
    }
}
