/*
 * Passes the outcome of an HtmlInfoTask for one AudioItem back to an Audio535275 instance: a load
 * goes to onTrackInfoLoaded with the bound item, and selected errors store the html argument in
 * lastTrackUrl.
 */
package com.privator.five_lights;

// receives the result of loading an item's track data
final class Audio535275_TrackInfoLoadListener implements HtmlInfoTask.LoadListener {
	private final AudioItem item;
	
	Audio535275_TrackInfoLoadListener(Audio535275 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastMetadata trackData) {
		// The item is the one bound at construction; the metadata is forwarded unchanged.
		Audio535275_TrackInfoLoadListener.this.outer.onTrackInfoLoaded(this.item, trackData);
	}

	/**
	 * Only status codes -3 and -1 keep the stream URL, in the activity's lastTrackUrl. All other
	 * errors are ignored here.
	 */
	@Override
	public final void onError(String html, int error) {
		boolean HandleHTMLProblem = (error == -3) || (error == -1);
		if (HandleHTMLProblem) {
			Audio535275_TrackInfoLoadListener.this.outer.lastTrackUrl = html;
		}
	}

	private final Audio535275 outer;
}
