/*
 * Passes stream metadata for one audio item to the radio screen, and keeps the returned HTML on
 * the radio only for error codes -3 and -1.
 */
package com.zenlevia.newmusicshaze;

final class Radio254912MetadataCallback implements ArtTask.TrackCallback {

	final Radio254912 radio;
	final AudioItem audioItem;

	Radio254912MetadataCallback(Radio254912 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		radio.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String html, int responseCode) {
		switch (responseCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
	
}
