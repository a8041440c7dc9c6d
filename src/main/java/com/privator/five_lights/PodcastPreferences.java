/*
 * Answers the screens' playback preference queries with fixed values, so every call returns the
 * same result.
 */
package com.privator.five_lights;

import android.content.Context;

/**
 * The screens' playback preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * @return the player type; no preference selects another one, so it is always STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
