package com.privator.five_lights;

import android.widget.Toast;

final class Audio535280_ShowTrackInfoErrorRunnable
  implements Runnable
{
  Audio535280_ShowTrackInfoErrorRunnable(Audio535280 paramAudio535280)
  {
    owner$ = paramAudio535280;
  }
  
  @Override
  public final void run()
  {
    owner$.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. The progress dialog is removed before the toast is shown.
    Toast.makeText(owner$, R.string.unable_to_get_track_info, 1).show();
  }
      
  final Audio535280 owner$;  // outer instance, Audio535280.this
}
