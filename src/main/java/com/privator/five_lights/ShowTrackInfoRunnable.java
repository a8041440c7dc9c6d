package com.privator.five_lights;

/**
 * Shows the track info dialog for an AudioItem without fetched info,
 *  using only its title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item; 
	final Audio535283 audio;
	
	ShowTrackInfoRunnable(Audio535283 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackLoadTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// Everything except the item's title and description is cleared, since no fetched info is
		// available.
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
