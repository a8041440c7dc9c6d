/*
 * HtmlInfoTask callback bound to one item of an Audio535280 screen. Loaded metadata is passed with
 * that item to showTrackInfoDialog, and the error path may save the returned string in
 * lastBadHtml.
 */
package com.privator.five_lights;

final class Audio535280_TrackInfoLoadListener
implements HtmlInfoTask.LoadListener
{
	Audio535280_TrackInfoLoadListener(Audio535280 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastMetadata info)
	{
		audio.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String html, int error)
	{
		// Only codes -3 and -1 record the offending HTML on the owner; all other error codes are
		// ignored.
		if ((error == -3) || (error == -1)) {
			audio.lastBadHtml = html;
		}
	}

	final Audio535280 audio;  // the screen that created this
	final AudioItem item;
}
