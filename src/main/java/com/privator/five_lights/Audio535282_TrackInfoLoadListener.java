/*
 * Listener for one item's Shoutcast metadata load: success hands the item and metadata to
 * showTrackInfo, and some errors keep the returned HTML in lastBadHtml.
 */
package com.privator.five_lights;

final class Audio535282_TrackInfoLoadListener implements HtmlInfoTask.LoadListener {
	final Audio535282 audio;
	final AudioItem item;

	Audio535282_TrackInfoLoadListener(Audio535282 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final ShoutcastMetadata shoutcastMetadata) {
		audio.showTrackInfo(item, shoutcastMetadata);
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the HTML. Every other error is ignored.
		if (error == -3 || error == -1) {
			audio.lastBadHtml = html;
		}
	}
}
