/*
 * Error path of the Audio535275 track info request; it keeps only the activity reference, which
 * run uses for removeDialog and as the Context of the toast.
 */
package com.privator.five_lights;

import android.widget.Toast;

final class Audio535275_ShowTrackInfoErrorRunnable implements Runnable {
	/**
	 * Closes dialog 3 and shows a toast. The track info fields are left unchanged.
	 */
	@Override
	public final void run() {
		Audio535275_ShowTrackInfoErrorRunnable.this.outer.removeDialog(3);
		Toast.makeText(Audio535275_ShowTrackInfoErrorRunnable.this.outer,
		    R.string.unable_to_get_track_info,
		    Toast.LENGTH_LONG).show();
	}

	Audio535275_ShowTrackInfoErrorRunnable(Audio535275 activity) {
		this.outer = activity;
	}

	/**
	 * Set once in the constructor and used for both calls in run.
	 */
	private final Audio535275 outer;
}
