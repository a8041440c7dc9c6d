/*
 * Relays an HtmlInfoTask result for one captured item to an Audio535278 screen. Loaded metadata
 * goes to showTrackInfoMetadata together with that item, and some errors record the returned
 * string in lastBadHtml.
 */
package com.privator.five_lights;

final class Audio535278_TrackInfoLoadListener implements HtmlInfoTask.LoadListener {
    final Audio535278    outer;
    final AudioItem       item;
    
    Audio535278_TrackInfoLoadListener(Audio535278 outerArg, AudioItem itemArg) {
        outer = outerArg;
        item = itemArg;
    }

	@Override
	public final void onLoaded(ShoutcastMetadata trackData) {
		outer.showTrackInfoMetadata(item, trackData);
	}

	@Override
	public final void onError(String loadedHtml, int code) {
		// Only codes -3 and -1 keep the failed URL. Other error codes are ignored.
		if ((code == -3) || (code == -1))
		{
			outer.lastBadHtml = loadedHtml;
		}
	}
}
