/*
 * Runnable holding an Audio535280 screen. When run, it removes that screen's dialog 3 and reports
 * the failure to get track info in a long toast.
 */
package com.privator.five_lights;

import android.widget.Toast;

final class Audio535280_ShowTrackInfoErrorRunnable
  implements Runnable
{
  Audio535280_ShowTrackInfoErrorRunnable(Audio535280 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // The progress dialog is removed before the toast is shown.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
      
  final Audio535280 audio;  // the screen that created this
}
