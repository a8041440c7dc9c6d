package com.privator.five_lights;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and Shoutcast
 * fields are cleared.
 */
final class Audio535270$18 implements Runnable {
	
	final AudioItem item;
	
	final Audio535270 outer;
	
	Audio535270$18(final Audio535270 this$0, final AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio535270.access$4500(this.outer);
		Audio535270.access$4700(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio535270.access$4300(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
