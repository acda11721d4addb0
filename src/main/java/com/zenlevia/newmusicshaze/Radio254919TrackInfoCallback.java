/*
 * Fills the radio screen's track-info fields once a tag lookup reports an item's details, then
 * shows dialog 2 in place of dialog 3.
 */
package com.zenlevia.newmusicshaze;

final class Radio254919TrackInfoCallback implements InfoCallback {

    final Radio254919 radio;
    final AudioItem item;

    Radio254919TrackInfoCallback(final Radio254919 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        radio.removeDialog(3);
        Radio254919.clearTrackInfoTask(radio);
        radio.titleText = this.item.title;
        // Null details leave artist, album and year blank rather than null, so the dialog shows
        // empty text.
        if (trackDetails != null) {
            radio.artistText = trackDetails.artist;
            radio.albumText = trackDetails.album;
            radio.yearText = trackDetails.year;
        } else {
            radio.artistText = "";
            radio.albumText = "";
            radio.yearText = "";
        }
        // The Shoutcast text is always cleared, since tag details carry no stream data.
        radio.shoutcastText = "";
        radio.descriptionText = this.item.description;
        Radio254919.resetTrackInfoScroll(radio);
        // The flag is set before clearPendingItem and showDialog(2) run.
        radio.showingTrackInfo = true;
        Radio254919.clearPendingItem(radio);
        radio.showDialog(2);
    }
}
