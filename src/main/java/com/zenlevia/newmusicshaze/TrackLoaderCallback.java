/*
 * Forwards stream metadata for the item to showTrackInfo; on error, the HTML is kept on the radio
 * only for codes -3 and -1, and other codes are dropped.
 */
package com.zenlevia.newmusicshaze;

final class TrackLoaderCallback implements ArtTask.TrackCallback
{
	final Radio254914 radio;
	final AudioItem item;
	
	TrackLoaderCallback(Radio254914 theRadio, AudioItem theItem)
	{
		radio = theRadio;
		item = theItem;
	}

	@Override
	public final void onMetadata(StreamMetadata info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String badHtml, int error)
	{
		if ((error == -3) || (error == -1))
		{
			radio.lastBadHtml = badHtml;
		}
	}
}
