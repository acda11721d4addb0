/*
 * Passes each metadata result for its item to the radio's showTrackInfo. On error it keeps the
 * HTML in lastBadHtml only when micType is -3 or -1, and ignores other codes.
 */
package com.zenlevia.newmusicshaze;

/**
 * Receives the metadata of a stream for an AudioItem.
 */
final class TrackCallbackListener implements ArtTask.TrackCallback {
    final Radio254911 radio;
    final AudioItem item;

    TrackCallbackListener(Radio254911 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        radio.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String html, int micType) {
        if ((micType == -3) || (micType == -1)) {
            radio.lastBadHtml = html;
        }
    }
}
