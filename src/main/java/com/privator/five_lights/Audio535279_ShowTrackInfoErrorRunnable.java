/*
 * Runnable for an Audio535279 screen that removes dialog 3 and then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.privator.five_lights;

import android.widget.Toast;

final class Audio535279_ShowTrackInfoErrorRunnable implements Runnable {
   final Audio535279 audio;

   Audio535279_ShowTrackInfoErrorRunnable(Audio535279 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
