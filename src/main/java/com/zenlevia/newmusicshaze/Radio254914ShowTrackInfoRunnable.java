/*
 * Fills Radio254914's track-info fields from the item's title and description alone, blanking the
 * rest, then swaps dialog 3 for dialog 2 after clearing the pending task and item.
 */
package com.zenlevia.newmusicshaze;

final class Radio254914ShowTrackInfoRunnable implements Runnable
{
	final Radio254914 radio;
	final AudioItem item;
	
	Radio254914ShowTrackInfoRunnable(Radio254914 theRadio, AudioItem item)
	{
		super();
		radio = theRadio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.clearPendingItem();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
