/*
 * Runnable that removes dialog 3 from an Audio535278 screen and then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.privator.five_lights;

import android.widget.Toast;

final class Audio535278_ShowTrackInfoErrorRunnable implements Runnable {
    final Audio535278    outer;
    
    Audio535278_ShowTrackInfoErrorRunnable(Audio535278 outerArg) {
        outer = outerArg;
    }

    @Override
    public final void run() {
    	outer.removeDialog(3);
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
    }
}
