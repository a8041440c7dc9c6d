/*
 * Fallback display for an Audio535275 track info request: it captures the activity and one
 * AudioItem. When run, it drops the activity's loadTask and gettingTrackInfo references, fills the
 * track info fields and shows dialog 2. Unlike Audio535275_TrackInfoListener it needs no
 * TrackInfo.
 */
package com.privator.five_lights;

final class Audio535275_ShowTrackInfoRunnable implements Runnable {
	Audio535275_ShowTrackInfoRunnable(Audio535275 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	/**
	 * Shows the track info dialog with only the item's title and description. Every other field is
	 * blanked, as when no track info is returned.
	 */
	@Override
	public final void run() {
		// Dialog 3 is closed before dialog 2 is opened below.
		Audio535275_ShowTrackInfoRunnable.this.outer.removeDialog(3);
		// Both request references are cleared first, so the activity holds no reference to the
		// finished task or its item.
		Audio535275_ShowTrackInfoRunnable.this.outer.loadTask = null;
		Audio535275_ShowTrackInfoRunnable.this.outer.gettingTrackInfo = null;
		
		Audio535275_ShowTrackInfoRunnable.this.outer.trackInfoTitle = Audio535275_ShowTrackInfoRunnable.this.item.title;
		Audio535275_ShowTrackInfoRunnable.this.outer.trackInfoArtist = "";
		Audio535275_ShowTrackInfoRunnable.this.outer.trackInfoAlbum = "";
		Audio535275_ShowTrackInfoRunnable.this.outer.trackInfoYear = "";
		Audio535275_ShowTrackInfoRunnable.this.outer.trackInfoShoutcast = "";
		Audio535275_ShowTrackInfoRunnable.this.outer.trackInfoDescription = Audio535275_ShowTrackInfoRunnable.this.item.description;
		// The scroll position is reset to 0 for the new content.
		Audio535275_ShowTrackInfoRunnable.this.outer.trackInfoScrollY = 0;
		
		Audio535275_ShowTrackInfoRunnable.this.outer.showingTrackInfo = true;
		Audio535275_ShowTrackInfoRunnable.this.outer.showDialog(2);
	}

	private final Audio535275 outer;
	private final AudioItem item;
}
