/*
 * A Runnable that holds one Audio535269 activity; running it removes dialog 3 from that activity
 * and then shows a long toast with the unable_to_get_track_info message, changing no other state.
 */
package com.privator.five_lights;

import android.widget.Toast;

final class Audio535269_ShowTrackInfoErrorRunnable
  implements Runnable
{
  final Audio535269 audio;

  Audio535269_ShowTrackInfoErrorRunnable(Audio535269 activity)
  {
    audio = activity;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
