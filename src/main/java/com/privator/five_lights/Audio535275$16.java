package com.privator.five_lights;

// receives the result of loading an item's track data
final class Audio535275$16 implements TrackLoadCallbacks.Listener {
	private final AudioItem item;
	
	Audio535275$16(Audio535275 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDataLoaded(TrackData trackData) {
		Audio535275.access$2900(Audio535275$16.this.outer, this.item, trackData);
	}

	/**
	 * Only status codes -3 and -1 keep the response body, in the activity's lastBadHtml. All other
	 * errors are ignored here.
	 */
	@Override
	public final void onLoadError(String httpResponseBody, int statusCode) {
		boolean HandleHTMLProblem = (statusCode == -3) || (statusCode == -1);
		if (HandleHTMLProblem) {
			Audio535275$16.this.outer.lastBadHtml = httpResponseBody;
		}
	}

	private final Audio535275 outer;
}
