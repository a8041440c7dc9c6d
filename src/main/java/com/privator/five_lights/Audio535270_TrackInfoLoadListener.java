/*
 * Forwards HtmlInfoTask results for a single AudioItem to the Audio535270 activity. onLoaded
 * passes the item captured at construction, together with the metadata, to onTrackInfoReceived;
 * onError never touches dialogs or track fields and can only write lastFetchedHtml.
 */
package com.privator.five_lights;

/**
 * Receives the Shoutcast metadata fetch result for one item and hands it to the activity.
 */
final class Audio535270_TrackInfoLoadListener implements HtmlInfoTask.LoadListener {
	
	final AudioItem item;
	
	final Audio535270 outer;
	
	Audio535270_TrackInfoLoadListener(final Audio535270 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final ShoutcastMetadata shoutcastMetadata) {
		this.outer.onTrackInfoReceived(this.item, shoutcastMetadata);
	}

	@Override
	public final void onError(final String html, final int error) {
		// Only result codes -3 and -1 overwrite lastFetchedHtml. Any other code keeps the previous
		// URL.
		if (error == -3 || error == -1) {
			// remember the stream URL for these result codes
			this.outer.lastFetchedHtml = html;
		}
	}
}
