package com.zenlevia.newmusicshaze;

final class Radio254919TrackInfoFallback implements Runnable {

    final Radio254919 radio;
    final AudioItem item;

    Radio254919TrackInfoFallback(final Radio254919 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as the details callback with no details, except that clearPendingItem runs before
        // the text fields are filled.
        radio.removeDialog(3);
        Radio254919.clearTrackInfoTask(radio);
        Radio254919.clearPendingItem(radio);
        radio.titleText = this.item.title;
        radio.artistText = "";
        radio.albumText = "";
        radio.yearText = "";
        radio.shoutcastText = "";
        radio.descriptionText = this.item.description;
        Radio254919.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
