package com.privator.five_lights;

final class Audio535280_TrackInfoLoadListener
implements HtmlInfoTask.LoadListener
{
	Audio535280_TrackInfoLoadListener(Audio535280 paramAudio535280, AudioItem paramAudioItem)
	{
		owner$ = paramAudio535280;
		item$3 = paramAudioItem;
	}

	@Override
	public final void onLoaded(ShoutcastMetadata paramShoutcastMetadata)
	{
		owner$.showTrackInfoDialog(item$3, paramShoutcastMetadata);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only codes -3 and -1 record the offending HTML on the owner; all other error codes are
		// ignored.
		if ((paramInt == -3) || (paramInt == -1)) {
			owner$.lastBadHtml = paramString;
		}
	}

	final Audio535280 owner$;  // outer instance, Audio535280.this
	final AudioItem item$3;
}
