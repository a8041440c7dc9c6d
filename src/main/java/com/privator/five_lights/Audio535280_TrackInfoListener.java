/*
 * InfoListener tied to one AudioItem of an Audio535280 screen. On the lookup result it removes
 * dialog 3 and clears pendingTask. It fills the title and description from the item and the
 * artist, album and year from the TrackInfo. Then it clears pendingItem and opens dialog 2 at
 * scroll offset 0.
 */
package com.privator.five_lights;

final class Audio535280_TrackInfoListener
implements InfoListener
{
	Audio535280_TrackInfoListener(Audio535280 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// With no track info, artist, album and year become empty strings rather than null.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Cleared so that Shoutcast text from an earlier lookup is not shown with this track.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}

	final Audio535280 audio;  // the screen that created this
	final AudioItem item;
}
