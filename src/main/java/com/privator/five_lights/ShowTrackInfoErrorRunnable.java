package com.privator.five_lights;

import android.widget.Toast;

/**
 * Tells the user that the track info couldn't be fetched.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio535283 audio;
	
	ShowTrackInfoErrorRunnable(Audio535283 activity) {
		this.audio = activity;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Toast needs a Looper thread, so this must run on the UI thread.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
