package com.privator.five_lights;

/**
 * Receives the result of fetching track info for an {@link AudioItem}.
 */
final class TrackInfoLoadListener implements HtmlInfoTask.LoadListener {
	final AudioItem item; 
	final Audio535283 audio;

	TrackInfoLoadListener(Audio535283 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	/**
	 * Shows the fetched track info for the item.
	 */
	@Override
	public final void onLoaded(ShoutcastMetadata info) {audio.showTrackInfo(item, info);
	}

	/**
	 * Remembers the offending html for error codes -3 and -1.
	 * 
	 * @param html The offending html
	 * @param error The error code
	 */
	@Override
	public final void onError(String html, int error) {
		// Only codes -3 and -1 keep the html on the activity, replacing any earlier value; other
		// errors are ignored.
		if (error == -3 || 
				error == -1) 
		{
			audio.lastBadHtml = html;
		}
	}
}
