package com.privator.five_lights;

import android.widget.Toast;

final class Audio535269_ShowTrackInfoErrorRunnable
  implements Runnable
{
  final Audio535269 this$0;

  Audio535269_ShowTrackInfoErrorRunnable(Audio535269 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Dialog 3 is closed first; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
