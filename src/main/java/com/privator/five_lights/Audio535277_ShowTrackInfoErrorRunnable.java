/*
 * Runnable that reports a failed track info request for an Audio535277 instance by removing dialog
 * 3 and showing R.string.unable_to_get_track_info as a long toast.
 */
package com.privator.five_lights;

import android.widget.Toast;

final class Audio535277_ShowTrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio535277 audio;

    Audio535277_ShowTrackInfoErrorRunnable(Audio535277 audio)
    {
        this.audio = audio;
    }
}
