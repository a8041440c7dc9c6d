/*
 * InfoListener bound to one item of an Audio535278 screen. When the lookup reports, it removes
 * dialog 3 and clears the pending task and item. It then fills the track-info fields from the item
 * and the TrackInfo and opens dialog 2.
 */
package com.privator.five_lights;

final class Audio535278_TrackInfoListener implements InfoListener {
    final Audio535278    outer;
    final AudioItem       item;
    
    Audio535278_TrackInfoListener(Audio535278 outerArg, AudioItem itemArg) {
        outer = outerArg;
        item = itemArg;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	// Dialog 3 is removed before dialog 2 is shown, on success and on failure alike.
    	outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
    	// A null trackInfo leaves only the item's own title and description, and the three detail
    	// fields become empty strings rather than null.
    	if (trackInfo != null) {
    		outer.trackInfoArtist = trackInfo.artist;
    		outer.trackInfoAlbum = trackInfo.album;
    		outer.trackInfoYear = trackInfo.year;
    	}
    	else {
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    	}
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	// All fields are assigned before the scroll offset is reset.
    	outer.trackInfoScrollY = 0;
    	outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
