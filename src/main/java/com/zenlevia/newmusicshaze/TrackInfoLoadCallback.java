package com.zenlevia.newmusicshaze;

class TrackInfoLoadCallback implements StreamMetadataLoader.TrackCallback {
    Radio254915 radio;
    AudioItem item;

    TrackInfoLoadCallback(Radio254915 musicRadio, AudioItem audioItem) {
        radio = musicRadio;
        item = audioItem;
    }

    @Override
    public void onMetadataLoaded(StreamMetadata data) {
        radio.showTrackInfo(item, data);
    }

    @Override
    public void onLoadFailed(String html, int ioStatus) {
        // Only these two codes keep the returned HTML in lastBadHtml. Any other failure is
        // ignored.
        if (ioStatus == -3
                || ioStatus == -1) {
            radio.lastBadHtml = html;
        }
    }
}
