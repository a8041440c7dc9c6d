package com.privator.five_lights;

/**
 * Shows the track info dialog for an AudioItem once its info has been fetched.
 */
final class TrackInfoListener implements InfoListener {
	final Audio535283 audio;
	final AudioItem item;
	
	TrackInfoListener(Audio535283 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Fills in the track info fields, with empty ones if no info was found.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.trackLoadTask = null;
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
