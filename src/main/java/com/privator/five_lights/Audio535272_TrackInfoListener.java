/*
 * Callback that takes the result of a track-info lookup and writes it, with the item's title and
 * description, into the outer object's track-info fields before opening dialog 2. Unlike the plain
 * runnable, it fills artist, album and year from the TrackInfo when one is delivered.
 */
package com.privator.five_lights;

/**
 * Fills the track info fields for the item and shows dialog 2 once lookup finishes.
 */
final class Audio535272_TrackInfoListener implements InfoListener {
	
	final AudioItem item;
	
	final Audio535272 outer;
	
	Audio535272_TrackInfoListener(final Audio535272 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.infoLoadTask = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null result means no data: the three detail fields become empty strings rather than
		// null.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			// no track info available, leave the details empty
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Shoutcast stays empty in both branches.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// trackInfoItem is cleared only after every field is written, just before dialog 2 opens.
		this.outer.trackInfoItem = null;
		this.outer.showDialog(2);
	}
}
