package com.privator.five_lights;

/**
 * Fills the track info fields for the item and shows dialog 2 once lookup finishes.
 */
final class Audio535270$17 implements InfoListener {
	
	final AudioItem item;
	
	final Audio535270 outer;
	
	Audio535270$17(final Audio535270 this$0, final AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 is shown.
		this.outer.removeDialog(3);
		Audio535270.access$4500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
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
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio535270.access$4300(this.outer);
		this.outer.showingTrackInfo = true;
		Audio535270.access$4700(this.outer);
		this.outer.showDialog(2);
	}
}
