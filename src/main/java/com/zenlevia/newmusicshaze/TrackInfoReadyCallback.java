/*
 * Fills radio's track-info fields from the lookup result and the AudioItem, then dismisses dialog
 * 3 and shows dialog 2. Title and description always come from the item; artist, album and year
 * come from details when present.
 */
package com.zenlevia.newmusicshaze;

class TrackInfoReadyCallback implements InfoCallback {
    Radio254915 radio;
    AudioItem item;

    TrackInfoReadyCallback(Radio254915 musicRadio, AudioItem audioItem) {
        radio = musicRadio;
        item = audioItem;
    }

    @Override
    public void onTrackDetails(TrackDetails details) {
        radio.removeDialog(3);
        Radio254915.clearTrackInfoTask(radio);

        radio.trackInfoTitle = item.title;

        if (details != null) {
            radio.trackInfoArtist = details.artist;
            radio.trackInfoAlbum = details.album;
            radio.trackInfoYear = details.year;

        } else {
            // A null result still opens the info dialog, with these three fields blank instead of
            // left from an earlier track.
            radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio254915.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // The pending item is cleared only after the fields are filled, just before the dialog
        // opens.
        Radio254915.clearPendingItem(radio);
        radio.showDialog(2);
    }
}
