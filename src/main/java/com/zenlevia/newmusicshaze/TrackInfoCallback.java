/*
 * Handles the result of a track-details lookup for one AudioItem. It removes dialog 3, clears the
 * task and the pending item, and fills the radio's track-info fields, taking the title and
 * description from the item. Then it shows dialog 2.
 */
package com.zenlevia.newmusicshaze;

final class TrackInfoCallback implements InfoCallback {
    final Radio254911 radio;
    final AudioItem item;

    TrackInfoCallback(Radio254911 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year in place of
        // values left from an earlier track.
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
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.clearPendingItem();
        radio.showDialog(2);
    }
}
