/*
 * Listener for one AudioItem's track-info result: it closes dialog 3, drops the pending task,
 * fills the screen's trackInfo fields from the item and the received TrackInfo, resets the scroll,
 * marks info as showing and opens dialog 2.
 */
package com.privator.five_lights;

final class Audio535282_TrackInfoListener implements InfoListener {
	final Audio535282 audio;
	final AudioItem item;

	Audio535282_TrackInfoListener(Audio535282 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year instead of keeping the previous track's
		// values.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast text is always cleared on this path.
		audio.trackInfoShoutcast = "";
		// Title and description come from the item, never from trackInfo.
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// The info fields are all set before showDialog(2).
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
