package com.zenlevia.newmusicshaze;

final class Radio254919MetadataCallback implements ArtTask.TrackCallback {

    final Radio254919 radio;
    final AudioItem item;

    Radio254919MetadataCallback(final Radio254919 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        // Passes the captured item along with the metadata to showTrackInfoDelayed.
        radio.showTrackInfoDelayed(this.item, streamMetadata);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 record the html in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
