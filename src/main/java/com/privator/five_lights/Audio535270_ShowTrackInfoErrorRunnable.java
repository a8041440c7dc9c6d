package com.privator.five_lights;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio535270_ShowTrackInfoErrorRunnable implements Runnable {
	
	final Audio535270 outer;
	
	Audio535270_ShowTrackInfoErrorRunnable(final Audio535270 this$0) {
		super();
		this.outer = this$0;
	}
	
	@Override
	public final void run() {
		// error occurred
		this.outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
