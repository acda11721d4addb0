/*
 * Receives track lookups for one AudioItem: metadata goes to radio.showTrackInfo, while errors
 * only keep the returned html when ioStatus is -3 or -1.
 */
package com.zenlevia.newmusicshaze;

class TrackInfoLoadCallback implements ArtTask.TrackCallback {
    Radio254915 radio;
    AudioItem item;

    TrackInfoLoadCallback(Radio254915 musicRadio, AudioItem audioItem) {
        radio = musicRadio;
        item = audioItem;
    }

    @Override
    public void onMetadata(StreamMetadata data) {
        radio.showTrackInfo(item, data);
    }

    @Override
    public void onError(String html, int ioStatus) {
        // Any other error status is dropped, and lastBadHtml keeps its previous value.
        if (ioStatus == -3
                || ioStatus == -1) {
            radio.lastBadHtml = html;
        }
    }
}
