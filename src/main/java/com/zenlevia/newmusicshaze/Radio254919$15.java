package com.zenlevia.newmusicshaze;

final class Radio254919$15 implements ArtTask.TrackCallback {

    final Radio254919 this$0;
    final AudioItem item;

    Radio254919$15(final Radio254919 radio254919, final AudioItem item) {
        this.this$0 = radio254919;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        // Passes the captured item along with the metadata to showTrackInfoDelayed.
        this$0.showTrackInfoDelayed(this.item, streamMetadata);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 record the string in lastBadHtml; other codes are ignored.
        if (n == -3 || n == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
