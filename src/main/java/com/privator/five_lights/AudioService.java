package com.privator.five_lights;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. Only what the playlist classes need is here so far.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Called by the PlaylistManagers when a playlist has been loaded from its file.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by the PlaylistManagers when a playlist has been expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
