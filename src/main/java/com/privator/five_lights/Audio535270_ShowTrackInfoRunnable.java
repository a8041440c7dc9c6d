/*
 * Holds one Audio535270 activity and one AudioItem and, when run, puts the activity in the state a
 * finished lookup leaves: dialog 3 removed, infoLoadTask and trackInfoItem cleared, the scroll
 * offset reset to 0, and showingTrackInfo raised before dialog 2 is requested.
 */
package com.privator.five_lights;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and Shoutcast
 * fields are cleared.
 */
final class Audio535270_ShowTrackInfoRunnable implements Runnable {
	
	final AudioItem item;
	
	final Audio535270 outer;
	
	Audio535270_ShowTrackInfoRunnable(final Audio535270 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.infoLoadTask = null;
		this.outer.trackInfoItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
