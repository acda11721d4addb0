/*
 * Fills the radio's track-info fields from the AudioItem alone. It first removes dialog 3 and
 * clears the pending task and item, then shows dialog 2 with only the title and description set.
 */
package com.zenlevia.newmusicshaze;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio254911 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio254911 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.clearPendingItem();
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that values from an earlier track do
        // not appear in the dialog.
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
