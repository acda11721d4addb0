package com.zenlevia.newmusicshaze;

/**
 * Fallback that shows only the item's own title and description. Unlike
 * Radio254912TrackInfoCallback, it clears the pending item before filling the fields and setting
 * showingTrackInfo.
 */
final class Radio254912TrackInfoFallback implements Runnable {

	final Radio254912 radio;
	final AudioItem audioItem;

	Radio254912TrackInfoFallback(Radio254912 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.clearPendingItem();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
