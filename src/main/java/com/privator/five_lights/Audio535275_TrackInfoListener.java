/*
 * Callback that receives a TrackInfo for one AudioItem on behalf of an Audio535275 instance and
 * turns it into the activity's track info fields. Title and description always come from the bound
 * item, while artist, album and year come from the TrackInfo. loadTask is cleared at the start,
 * but gettingTrackInfo only just before dialog 2 is shown, and showingTrackInfo is set to true
 * first.
 */
package com.privator.five_lights;

final class Audio535275_TrackInfoListener implements InfoListener {
	/**
	 * A null trackInfo blanks artist, album and year so values from an earlier track are not
	 * shown. Shoutcast is always cleared, and dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Audio535275_TrackInfoListener.this.outer.removeDialog(3);
		Audio535275_TrackInfoListener.this.outer.loadTask = null;
		Audio535275_TrackInfoListener.this.outer.trackInfoTitle = Audio535275_TrackInfoListener.this.item.title;
		if (trackInfo != null) {
			Audio535275_TrackInfoListener.this.outer.trackInfoArtist = trackInfo.artist;
			Audio535275_TrackInfoListener.this.outer.trackInfoAlbum = trackInfo.album;
			Audio535275_TrackInfoListener.this.outer.trackInfoYear = trackInfo.year;
		} else {
			Audio535275_TrackInfoListener.this.outer.trackInfoArtist = "";
			Audio535275_TrackInfoListener.this.outer.trackInfoAlbum = "";
			Audio535275_TrackInfoListener.this.outer.trackInfoYear = "";
		}
		Audio535275_TrackInfoListener.this.outer.trackInfoShoutcast = "";
		Audio535275_TrackInfoListener.this.outer.trackInfoDescription = Audio535275_TrackInfoListener.this.item.description;
		// The scroll position is reset to 0 for the new content.
		Audio535275_TrackInfoListener.this.outer.trackInfoScrollY = 0;
		Audio535275_TrackInfoListener.this.outer.showingTrackInfo = true;
		// Cleared only after every field is written, right before showDialog.
		Audio535275_TrackInfoListener.this.outer.gettingTrackInfo = null;
		Audio535275_TrackInfoListener.this.outer.showDialog(2);
	}
	
	Audio535275_TrackInfoListener(Audio535275 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	private final Audio535275 outer;
	private final AudioItem item;
}
