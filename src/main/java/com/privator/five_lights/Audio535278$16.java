package com.privator.five_lights;

final class Audio535278$16 implements TrackLoadCallbacks.Listener {
    final Audio535278    outer;
    final AudioItem       item;
    
    Audio535278$16(Audio535278 outerArg, AudioItem itemArg) {
        outer = outerArg;
        item = itemArg;
    }

	@Override
	public final void onTrackLoaded(TrackData trackData) {
		outer.showTrackInfoMetadata(item, trackData);
	}

	@Override
	public final void onLoadError(String loadedHtml, int code) {
		// Only codes -3 and -1 keep the returned HTML. Other error codes are ignored.
		if ((code == -3) || (code == -1))
		{
			outer.lastBadHtml = loadedHtml;
		}
	}
}
