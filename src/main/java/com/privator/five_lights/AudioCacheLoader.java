/*
 * IntentService worker that turns a saved cache map file into a registered in-memory map and
 * announces the result through a local broadcast. Intents are handled one at a time on the
 * service's worker thread. readMap opens, parses and closes the file, so onHandleIntent only turns
 * the outcome into an event name.
 */
package com.privator.five_lights;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file named FILENAME from the app's files folder, registers the map with
 * AudioCacheService under that name and replies LOADED; a missing file replies FILE_NOT_FOUND and
 * an unreadable one ERROR. Every reply carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.privator.five_lights.extra.FILENAME");
        String event;
        try {
            // Registered before LOADED goes out, because the service looks the map up by name.
            AudioCacheService.registerMap(name, readMap(this, name));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }

        // For example, a missing file sends the action ending in broadcast.FILE_NOT_FOUND.
        Intent reply = new Intent("com.privator.five_lights.AudioCacheLoader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.privator.five_lights.extra.FILENAME", name);
        // Only echoed back to the receiver, false when absent; this service does nothing else with
        // it.
        reply.putExtra("com.privator.five_lights.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.privator.five_lights.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads the map from the named file in the app's files folder; a missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap readMap(Context context, String name) throws IOException {
        InputStream in = context.openFileInput(name);
        try {
            return AudioCacheMap.read(in);
        } finally {
            // Closed in finally so the file is released even when parsing throws.
            in.close();
        }
    }
}
