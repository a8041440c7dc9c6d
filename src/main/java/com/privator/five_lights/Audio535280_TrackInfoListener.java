package com.privator.five_lights;

final class Audio535280_TrackInfoListener
implements InfoListener
{
	Audio535280_TrackInfoListener(Audio535280 paramAudio535280, AudioItem paramAudioItem)
	{
		owner$ = paramAudio535280;
		item$3 = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		owner$.removeDialog(3);
		owner$.pendingTask = null;
		owner$.trackInfoTitle = item$3.title;
		// With no track info, artist, album and year become empty strings rather than null.
		if (paramTrackInfo != null)
		{
			owner$.trackInfoArtist = paramTrackInfo.artist;
			owner$.trackInfoAlbum = paramTrackInfo.album;
			owner$.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			owner$.trackInfoArtist = "";
			owner$.trackInfoAlbum = "";
			owner$.trackInfoYear = "";
		}
		// Cleared so that Shoutcast text from an earlier lookup is not shown with this track.
		owner$.trackInfoShoutcast = "";
		owner$.trackInfoDescription = item$3.description;
		owner$.trackInfoScrollY = 0;
		owner$.showingTrackInfo = true;
		owner$.pendingItem = null;
		owner$.showDialog(2);
	}

	final Audio535280 owner$;  // outer instance, Audio535280.this
	final AudioItem item$3;
}
