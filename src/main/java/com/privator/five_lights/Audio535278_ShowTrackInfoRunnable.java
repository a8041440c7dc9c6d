/*
 * Runnable that moves an Audio535278 screen from dialog 3 to dialog 2 for one item. It clears the
 * pending task and item, copies only the item's title and description, blanks every other text
 * field and resets the scroll offset to 0.
 */
package com.privator.five_lights;

final class Audio535278_ShowTrackInfoRunnable implements Runnable {
    final Audio535278    outer;
    final AudioItem       item;
    
    Audio535278_ShowTrackInfoRunnable(Audio535278 outerArg, AudioItem itemArg) {
        outer = outerArg;
        item = itemArg;
    }

    @Override
    public final void run() {
    	outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.trackInfoScrollY = 0;
    	outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
