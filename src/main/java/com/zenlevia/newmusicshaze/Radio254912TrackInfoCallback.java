/*
 * Fills the radio's track-info fields for one audio item, using blank artist, album and year when
 * the details are null. It then clears the task and pending item, removes dialog 3 and shows
 * dialog 2.
 */
package com.zenlevia.newmusicshaze;

final class Radio254912TrackInfoCallback implements InfoCallback {

	final Radio254912 radio;
	final AudioItem audioItem;
	
	Radio254912TrackInfoCallback(Radio254912 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		// Title and description always come from the item itself, not from the looked-up details.
		radio.trackInfoTitle = audioItem.title;
		if (trackDetails != null) {
			radio.trackInfoArtist = trackDetails.artist;
			radio.trackInfoAlbum = trackDetails.album;
			radio.trackInfoYear = trackDetails.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.clearPendingItem();
		radio.showDialog(2);
	}
	
}
