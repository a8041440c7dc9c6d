/*
 * Runnable that removes dialog 3 of the Audio535273 instance and shows
 * R.string.unable_to_get_track_info as a long toast.
 */
package com.privator.five_lights;

import android.widget.Toast;

final class Audio535273_ShowTrackInfoErrorRunnable implements Runnable {
    final Audio535273 audio;

    Audio535273_ShowTrackInfoErrorRunnable(Audio535273 audio) {
        this.audio = audio;
    }

    @Override // Runnable
    public final void run() {
        this.audio.removeDialog(3);
        // The Audio535273 instance also serves as the Context for the toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
