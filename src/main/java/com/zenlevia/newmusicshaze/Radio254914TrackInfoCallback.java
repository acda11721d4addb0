/*
 * Shows looked-up details for an item in dialog 2 after removing dialog 3; the title and
 * description come from the item itself.
 */
package com.zenlevia.newmusicshaze;

final class Radio254914TrackInfoCallback implements InfoCallback
{
	final Radio254914 radio;
	final AudioItem item;
	
	Radio254914TrackInfoCallback(Radio254914 theRadio, AudioItem theItem)
	{
		radio = theRadio;
		item = theItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.trackInfoTitle = item.title;
		// Null details leave artist, album and year empty, and the dialog still opens with the
		// item's title.
		if (details != null)
		{
			radio.trackInfoArtist = details.artist;
			radio.trackInfoAlbum = details.album;
			radio.trackInfoYear = details.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.clearPendingItem();
		// The fields are all set before clearPendingItem and showDialog so the dialog shows the new
		// track.
		radio.showDialog(2);
	}
}
