/*
 * Records a finished download in a named cache map from a foreground IntentService. A
 * SET_DOWNLOADED request takes the registered map, or else reads the one on disk. It updates the
 * entry for KEY, writes the map back through AudioCacheSaver.writeMap, and broadcasts SAVED or
 * ERROR. The service shows AudioCacheSaver's notification under its own id.
 */
package com.privator.five_lights;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache that is not the current one: the entry KEY of the cache
 * AUDIO_CACHE_FILENAME gets PATH, is pinned and set DOWNLOADED, and the map is written back to
 * its file. The reply, SAVED or ERROR, carries all extras of the request.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheSaver's id, so each service removes only its own notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored, but stopForeground below still runs for them.
        if ("com.privator.five_lights.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String name = intent.getStringExtra("com.privator.five_lights.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.privator.five_lights.extra.KEY");
            String event = "ERROR";
            try {
                // The registered map is the newest; without one the file is read, and a missing
                // file means an empty cache.
                AudioCacheMap map = AudioCacheService.getCacheMap(name);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readMap(this, name);
                    } catch (FileNotFoundException e) {
                        // FileNotFoundException is handled here as an empty cache. Any other
                        // IOException from readMap goes to the outer catch and replies ERROR.
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, intent.getStringExtra("com.privator.five_lights.extra.PATH"));
                map.setPinned(key, true);
                // The path, the pin and the DOWNLOADED state all change before the single write
                // below, so they are saved together.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeMap(this, name, map);
                event = "SAVED";
            } catch (IOException e) {
                // Replied as ERROR below.
            }

            Intent reply = new Intent("com.privator.five_lights.AudioCacheUpdater.broadcast." + event);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            // Every extra of the request is copied, including AUDIO_CACHE_FILENAME, KEY and PATH,
            // so receivers can match the reply to what they asked for.
            reply.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
        stopForeground(true);
    }
}
