/*
 * Failure outcome of a track-info request, run against the Audio535282 screen it holds; unlike the
 * success paths it leaves pendingTask and pendingItem as they are.
 */
package com.privator.five_lights;

import android.widget.Toast;

final class Audio535282_ShowTrackInfoErrorRunnable implements Runnable {
	final Audio535282 audio;

	Audio535282_ShowTrackInfoErrorRunnable(Audio535282 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// This dismisses dialog 3 and shows a long toast in place of track info.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
