/*
 * Runnable that opens the track-info dialog from the AudioItem alone: it closes dialog 3, drops
 * the pending request, fills the screen's trackInfo fields from the item's title and description
 * and opens dialog 2.
 */
package com.privator.five_lights;

final class Audio535282_ShowTrackInfoRunnable implements Runnable {
	final Audio535282 audio;
	final AudioItem item;

	Audio535282_ShowTrackInfoRunnable(Audio535282 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This path has no TrackInfo, so artist, album and year are always blank.
		audio.removeDialog(3);
		audio.pendingTask = null;
		// Unlike the InfoListener path, the pending item is cleared before the fields are set.
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		String trackInfoArtist = "";
		audio.trackInfoArtist = trackInfoArtist;
		String trackInfoAlbum = "";
		audio.trackInfoAlbum = trackInfoAlbum;
		String trackInfoYear = "";
		audio.trackInfoYear = trackInfoYear;
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Starts the info text at its top rather than where the last track left it.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
