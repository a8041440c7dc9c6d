/*
 * Saves one registered audio cache map to the app's private files from a foreground IntentService
 * and reports the outcome by local broadcast. onStartCommand enters the foreground before the
 * intent is queued. onHandleIntent then runs on the worker thread: it looks up the map by the
 * FILENAME extra, writes it through writeMap, and broadcasts SAVED or ERROR with the same
 * FILENAME. writeMap and createNotification are static so AudioCacheUpdater can share them.
 */
package com.privator.five_lights;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the file of that name in the app's files
 * folder and replies SAVED or ERROR. It is started as a foreground service, so it goes into the
 * foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Its own id, so that removing this notification leaves the download notification alone.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before super queues the intent, so each request posts the
        // notification again under the same NOTIFICATION_ID.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.privator.five_lights.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        // ERROR is the default, so a missing map and a failed write both reply ERROR; only a
        // completed write changes it to SAVED.
        String event = "ERROR";
        if (map != null) {
            try {
                writeMap(this, name, map);
                event = "SAVED";
            } catch (IOException e) {
                // Replied as ERROR below.
            }
        }

        // The action is the prefix plus the event, for example the prefix followed by SAVED. The
        // FILENAME extra tells receivers which cache the reply is about.
        Intent reply = new Intent("com.privator.five_lights.AudioCacheSaver.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.privator.five_lights.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // true removes the notification after each request. A later request puts it back through
        // onStartCommand.
        stopForeground(true);
    }

    /**
     * Writes a map to the named file in the app's files folder.
     */
    static void writeMap(Context context, String name, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name. The finally closes the stream even
        // when write throws, and the IOException still reaches the caller.
        OutputStream out = context.openFileOutput(name, MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * The notification shown while a cache service runs in the foreground, on the "audio_cache"
     * channel that AudioCacheService, which starts these services, creates.
     */
    static Notification createNotification(Context context) {
        // The notification is ongoing, so it cannot be swiped away while the service runs, and it
        // shows no timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
