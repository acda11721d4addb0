/*
 * Shows track info built only from the AudioItem on radio: it dismisses dialog 3, clears the
 * pending track-info task and item, fills title and description, blanks artist, album, year and
 * shoutcast, resets the scroll and shows dialog 2.
 */
package com.zenlevia.newmusicshaze;

class Radio254915ShowTrackInfoRunnable implements Runnable {
    Radio254915 radio;
    AudioItem item;

    Radio254915ShowTrackInfoRunnable(Radio254915 musicRadio, AudioItem audioItem) {
        radio = musicRadio;
        item = audioItem;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Radio254915.clearTrackInfoTask(radio);
        Radio254915.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio254915.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
