/*
 * A Runnable holding one Audio535270 activity. Unlike the success runnable, it leaves every track
 * info field, the load task reference and showingTrackInfo untouched; only the dialog and a long
 * toast change.
 */
package com.privator.five_lights;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio535270_ShowTrackInfoErrorRunnable implements Runnable {
	
	final Audio535270 outer;
	
	Audio535270_ShowTrackInfoErrorRunnable(final Audio535270 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// error occurred
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
