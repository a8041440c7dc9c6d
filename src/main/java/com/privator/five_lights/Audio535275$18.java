package com.privator.five_lights;

final class Audio535275$18 implements Runnable {
	Audio535275$18(Audio535275 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	/**
	 * Shows the track info dialog with only the item's title and description. Every other field is
	 * blanked, as when no track info is returned.
	 */
	@Override
	public final void run() {
		Audio535275$18.this.outer.removeDialog(3);
		Audio535275$18.this.outer.loadTask = null;
		Audio535275$18.this.outer.gettingTrackInfo = null;
		
		Audio535275$18.this.outer.trackInfoTitle = Audio535275$18.this.item.title;
		Audio535275$18.this.outer.trackInfoArtist = "";
		Audio535275$18.this.outer.trackInfoAlbum = "";
		Audio535275$18.this.outer.trackInfoYear = "";
		Audio535275$18.this.outer.trackInfoShoutcast = "";
		Audio535275$18.this.outer.trackInfoDescription = Audio535275$18.this.item.description;
		Audio535275$18.this.outer.trackInfoScrollY = 0;
		
		Audio535275$18.this.outer.showingTrackInfo = true;
		Audio535275$18.this.outer.showDialog(2);
	}

	private final Audio535275 outer;
	private final AudioItem item;
}
