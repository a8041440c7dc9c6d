package com.privator.five_lights;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio535272_ShowTrackInfoErrorRunnable implements Runnable {
	
	final Audio535272 outer;
	
	Audio535272_ShowTrackInfoErrorRunnable(final Audio535272 outer) {
		super();
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// error occurred
		this.outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
